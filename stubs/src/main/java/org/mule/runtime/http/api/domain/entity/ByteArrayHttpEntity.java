// Stand-in for the Mule runtime API: the body of an HTTP message.
package org.mule.runtime.http.api.domain.entity;

public class ByteArrayHttpEntity {

    private final byte[] bytes;

    public ByteArrayHttpEntity(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
