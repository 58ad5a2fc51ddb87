// Stand-in for the Mule runtime API: an error raised with its error type.
package org.mule.runtime.api.exception;

import org.mule.runtime.api.message.ErrorType;

public class TypedException extends RuntimeException {

    private final ErrorType errorType;

    public TypedException(Throwable cause, ErrorType errorType) {
        super(cause.getMessage(), cause);
        this.errorType = errorType;
    }

    public ErrorType getErrorType() {
        return errorType;
    }
}
