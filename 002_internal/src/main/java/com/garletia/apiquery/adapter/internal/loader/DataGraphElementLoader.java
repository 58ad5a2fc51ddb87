/*
 * Declares the operations of a data graph element loader: loading a list of engine data entries,
 * returning a default HTTP client, and building an HTTP client configuration chosen by truststore
 * and keystore flags.
 */
package com.garletia.apiquery.adapter.internal.loader;

import com.garletia.apiquery.adapter.internal.EngineData;

import java.io.IOException;
import java.util.List;

import org.mule.runtime.api.lifecycle.CreateException;
import org.mule.runtime.http.api.client.HttpClient;
import org.mule.runtime.http.api.client.HttpClientConfiguration;

public interface DataGraphElementLoader {
  List<EngineData> loadProperties();
  HttpClient getDefaultClient();
  HttpClientConfiguration getHttpClientConfiguration(boolean withTruststore, boolean withKeystore) throws IOException, CreateException;
}
