/*
 * Declares how gateway settings are read: the rebuilt data graph text, optional keystore and
 * truststore bytes, per-source secrets, the environment type, the master org id, and optional
 * store passwords and types.
 */
package com.garletia.apiquery.adapter.internal.loader;

import java.util.Map;
import java.util.Optional;

public interface GatewayPropertiesLoader {
  String rebuildDataGraph();
  Optional<byte[]> rebuildKeyStore();
  Optional<byte[]> rebuildTrustStore();
  Map<String, String> retrieveSecrets(String sourceId);
  String getEnvType();
  Optional<String> getKeyStorePassword();
  Optional<String> getKeyStoreType();
  String getMasterOrgId();
  Optional<String> getTrustStorePassword();
  Optional<String> getTrustStoreType();
}
