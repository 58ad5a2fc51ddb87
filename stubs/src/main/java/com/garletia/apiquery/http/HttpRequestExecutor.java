// Stand-in for the GraphQL engine library: how the engine sends its own requests, such as the
// client-credentials token requests.
package com.garletia.apiquery.http;

import java.util.concurrent.CompletionStage;

public interface HttpRequestExecutor {

    CompletionStage<HTTPResponse> execute(HTTPRequest request);
}
