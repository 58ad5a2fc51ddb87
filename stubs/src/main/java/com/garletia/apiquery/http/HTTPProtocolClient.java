// Stand-in for the GraphQL engine library: how the engine calls a source over HTTP.
package com.garletia.apiquery.http;

import java.util.concurrent.CompletionStage;

public interface HTTPProtocolClient {

    CompletionStage<HTTPResponse> send(HTTPRequest request);
}
