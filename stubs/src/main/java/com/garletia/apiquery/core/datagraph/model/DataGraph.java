// Stand-in for the GraphQL engine library: a DataGraph, held as its schema.
package com.garletia.apiquery.core.datagraph.model;

public class DataGraph {

    private final String schema;

    public DataGraph(String schema) {
        this.schema = schema;
    }

    /** GraphQL SDL whose Query fields carry @source(id, path). */
    public String getSchema() {
        return schema;
    }
}
