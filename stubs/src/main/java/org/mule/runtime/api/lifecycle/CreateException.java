// Stand-in for the Mule runtime API: a part that could not be created.
package org.mule.runtime.api.lifecycle;

public class CreateException extends Exception {

    public CreateException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
