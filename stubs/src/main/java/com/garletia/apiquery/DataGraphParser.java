// Stand-in for the GraphQL engine library: reads a DataGraph item's content, {"schema": "<SDL>"}.
package com.garletia.apiquery;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garletia.apiquery.core.datagraph.ModelService;
import com.garletia.apiquery.core.datagraph.model.DataGraph;

import graphql.schema.idl.SchemaParser;

import java.util.concurrent.CompletableFuture;

import scala.compat.java8.FutureConverters;
import scala.concurrent.Future;

public class DataGraphParser {

    private DataGraphParser() {
    }

    /** Fails when the content holds no schema, or one that is not valid SDL. */
    public static Future<DataGraph> parse(ModelService modelService, String content) {
        try {
            JsonNode schema = new ObjectMapper().readTree(content).path("schema");
            if (!schema.isTextual()) {
                throw new IllegalArgumentException("DataGraph content has no schema");
            }
            new SchemaParser().parse(schema.asText());
            return FutureConverters.toScala(CompletableFuture.completedFuture(new DataGraph(schema.asText())));
        } catch (Exception e) {
            return FutureConverters.toScala(CompletableFuture.failedFuture(e));
        }
    }
}
