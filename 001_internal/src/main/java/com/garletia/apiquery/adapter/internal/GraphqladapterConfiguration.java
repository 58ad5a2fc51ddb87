/*
 * Holds the three connector parameters that describe the API to load: the spec location, its
 * format and its vendor. GraphqladapterOperations passes them to the engine, and the public
 * setters let code build a configuration directly as well as through Mule.
 */
package com.garletia.apiquery.adapter.internal;

import org.mule.runtime.extension.api.annotation.Operations;
import org.mule.runtime.extension.api.annotation.param.Parameter;

@Operations(GraphqladapterOperations.class)
public class GraphqladapterConfiguration {

    @Parameter
    private String apiSpec;

    @Parameter
    private String apiFormat;

    @Parameter
    private String apiVendor;

    String getApiSpec() {
        return this.apiSpec;
    }

    String getApiFormat() {
        return this.apiFormat;
    }

    String getApiVendor() {
        return this.apiVendor;
    }

    public void setApiVendor(String apiVendor) {
        this.apiVendor = apiVendor;
    }

    public void setApiFormat(String apiFormat) {
        this.apiFormat = apiFormat;
    }

    public void setApiSpec(String apiSpec) {
        this.apiSpec = apiSpec;
    }
}
