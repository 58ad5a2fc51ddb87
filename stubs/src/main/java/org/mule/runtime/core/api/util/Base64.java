// Stand-in for the Mule runtime API: Base64 decoding.
package org.mule.runtime.core.api.util;

public class Base64 {

    private Base64() {
    }

    public static byte[] decode(String source) {
        return java.util.Base64.getMimeDecoder().decode(source);
    }
}
