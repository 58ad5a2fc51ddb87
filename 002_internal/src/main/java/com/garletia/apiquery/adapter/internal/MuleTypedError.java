/*
 * Minimal ErrorType that tags errors with a namespace and identifier and prints as
 * "NAMESPACE:IDENTIFIER". execute uses it as CUSTOM:MEMORY_EXCEEDED.
 */
package com.garletia.apiquery.adapter.internal;

import org.mule.runtime.api.message.ErrorType;

public class MuleTypedError implements ErrorType {
    private final String identifier;
    private final String namespace;
    private final String asString;
    private final MuleTypedError parentTypedError;

    public MuleTypedError(String namespace, String identifier) {
        this.identifier = identifier;
        this.namespace = namespace;
        this.asString = String.format("%s:%s", namespace, identifier);
        // The two-argument form gives every error the parent MULE:ANY, whose own parent is null,
        // ending the chain.
        this.parentTypedError = new MuleTypedError("MULE", "ANY", null);
    }

    /**
     * The three-argument form takes the parent as given, and a null parent makes this error a
     * root.
     */
    public MuleTypedError(String namespace, String identifier, MuleTypedError parentTypedError) {
        this.identifier = identifier;
        this.namespace = namespace;
        this.asString = String.format("%s:%s", namespace, identifier);
        this.parentTypedError = parentTypedError;
    }

    @Override
    public String getIdentifier() {
        return identifier;
    }

    @Override
    public String getNamespace() {
        return namespace;
    }

    @Override
    public MuleTypedError getParentErrorType() {
        return parentTypedError;
    }

    @Override
    public String toString() {
        return asString;
    }
}
