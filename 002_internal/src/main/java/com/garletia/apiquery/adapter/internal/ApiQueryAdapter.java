package com.garletia.apiquery.adapter.internal;

import org.mule.runtime.extension.api.annotation.Configurations;
import org.mule.runtime.extension.api.annotation.Extension;
import org.mule.runtime.extension.api.annotation.dsl.xml.Xml;

/**
 * Define el nombre y prefijo con el que vamos a levantar la funcionalidad de API Query
 */

@Extension(name = "Api Query Adapter")
@Xml(prefix = "aq-mule-extension")
@Configurations(ApiQueryAdapterConfiguration.class)
public class ApiQueryAdapter {

}
