// Stand-in for the Mule runtime API: the error of a request that can not be served as asked.
package org.mule.runtime.soap.api.exception;

public class BadRequestException extends RuntimeException {

    public BadRequestException(String message) {
        super(message);
    }
}
