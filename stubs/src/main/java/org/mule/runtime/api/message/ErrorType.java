// Stand-in for the Mule runtime API: the type of an error that a flow can handle.
package org.mule.runtime.api.message;

public interface ErrorType {

    String getIdentifier();

    String getNamespace();

    ErrorType getParentErrorType();
}
