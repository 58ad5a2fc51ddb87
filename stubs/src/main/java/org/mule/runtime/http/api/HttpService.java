// Stand-in for the Mule runtime API: the runtime's HTTP service, whose clients run on the JDK's
// java.net.http client.
package org.mule.runtime.http.api;

import org.mule.runtime.http.api.client.HttpClient;
import org.mule.runtime.http.api.client.HttpClientFactory;

public class HttpService {

    public HttpClientFactory getClientFactory() {
        return HttpClient::new;
    }
}
