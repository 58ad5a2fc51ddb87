// Stand-in for the GraphQL engine library: builds a ServiceSource. The stand-in serves no gRPC
// sources, so the gRPC metadata is not read.
package com.garletia.apiquery;

import com.garletia.apiquery.http.HTTPProtocolClient;

import java.io.InputStream;
import java.util.Map;

import scala.Option;
import scala.compat.java8.OptionConverters;

public class ServiceSourceBuilder {

    private ServiceSourceBuilder() {
    }

    public static ServiceSource create(String sourceId, String baseUri, Map<String, String> securityCredentials,
                                       HTTPProtocolClient client, Option<String> sourceName,
                                       Option<InputStream> grpcMetadata) {
        return new ServiceSource(sourceId, OptionConverters.toJava(sourceName).orElse(null), baseUri,
                securityCredentials, client);
    }
}
