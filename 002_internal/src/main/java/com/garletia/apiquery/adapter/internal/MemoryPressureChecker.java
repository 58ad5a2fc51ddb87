/*
 * Decides whether memory allows another request by comparing free memory with a threshold fraction
 * of total memory. Both figures are read through a MemoryProvider, and the default provider reads
 * the JVM Runtime.
 */
package com.garletia.apiquery.adapter.internal;

public class MemoryPressureChecker {

    private MemoryPressureChecker() {}

    public static boolean allow(final float memoryThreshold, final MemoryProvider provider) {
        // Passes when free exceeds (1 - threshold) of total. For example, with total 1000 MB and
        // threshold 0.8, 1000 - 800 = 200, so free must be above 200 MB.
        return (provider.totalMemory() - memoryThreshold * provider.totalMemory()) < provider.freeMemory();
    }

    public static boolean allowInboundRequests(final ApiQueryAdapterConfiguration config, final MemoryProvider provider) {
        return !config.isEnableMemoryCheckForInboundRequests() || allow(config.getMemoryThreshold(), provider);
    }

    public static boolean allowOutboundRequests(final ApiQueryAdapterConfiguration config, final MemoryProvider provider) {
        return allow(config.getMemoryThreshold(), provider);
    }

    public static MemoryProvider getDefaultMemoryProvider() {
        return DefaultMemoryProvider.INSTANCE;
    }

    private static class DefaultMemoryProvider implements MemoryProvider {

        @Override
        public long freeMemory() {
            // Heap still obtainable: maximum heap minus memory in use, where in-use is allocated
            // minus free-within-allocated.
            return Runtime.getRuntime().maxMemory()
                    - (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
        }

        @Override
        public long totalMemory() {
            return Runtime.getRuntime().maxMemory();
        }

        private static final MemoryProvider INSTANCE = new DefaultMemoryProvider();
    }
}
