/*
 * Registers the connector with Mule as Api Query Adapter, with GraphqladapterConfiguration as its
 * config and mule-extension as its XML prefix.
 */
package com.garletia.apiquery.adapter.internal;

import org.mule.runtime.extension.api.annotation.Configurations;
import org.mule.runtime.extension.api.annotation.Extension;
import org.mule.runtime.extension.api.annotation.dsl.xml.Xml;

@Xml(prefix = "mule-extension")
@Extension(name = "Api Query Adapter")
@Configurations(GraphqladapterConfiguration.class)
public class GraphqladapterExtension {
}
