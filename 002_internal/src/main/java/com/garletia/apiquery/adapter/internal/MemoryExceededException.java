/*
 * Wrapped in a TypedException tagged CUSTOM:MEMORY_EXCEEDED when execute rejects a request.
 */
package com.garletia.apiquery.adapter.internal;

public class MemoryExceededException extends Exception {
    public MemoryExceededException(String message) {
        super(message);
    }
}
