/*
 * Source of the total and free memory figures for MemoryPressureChecker.
 */
package com.garletia.apiquery.adapter.internal;

public interface MemoryProvider {
    long totalMemory();
    long freeMemory();
}
