// Stand-in for the GraphQL engine library's commons: checks the signature of the DataGraph properties.
package com.garletia.apiquery.commons.security;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Map;
import java.util.stream.Collectors;

public class DataGraphPropertiesSigner {

    private final String prefix;

    public DataGraphPropertiesSigner(String prefix) {
        this.prefix = prefix;
    }

    /**
     * True only when properties[prefix + "_PROPERTIES_SIGNATURE"] is a Base64 SHA256withRSA signature,
     * valid for publicKey (Base64 of an X.509 RSA public key), over the lines "key=value\n" of every
     * property whose key starts with the prefix, the signature aside, sorted by key.
     */
    public boolean verifySignatureForDataGraphProperties(String publicKey, Map<String, String> properties) {
        String signatureKey = prefix + "_PROPERTIES_SIGNATURE";
        try {
            String signed = properties.keySet().stream()
                    .filter(key -> key.startsWith(prefix) && !key.equals(signatureKey))
                    .sorted()
                    .map(key -> key + "=" + properties.get(key) + "\n")
                    .collect(Collectors.joining());
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey))));
            signature.update(signed.getBytes(StandardCharsets.UTF_8));
            return signature.verify(Base64.getDecoder().decode(properties.get(signatureKey)));
        } catch (Exception e) {
            return false;
        }
    }
}
