package com.garletia.apiquery.adapter.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garletia.apiquery.adapter.internal.http.ThrottlingFactory;
import com.garletia.apiquery.graphql.RequestContext;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.mule.runtime.api.exception.TypedException;

class RequestLimitsTest {

    private static MemoryProvider memory(long total, long free) {
        return new MemoryProvider() {
            @Override
            public long totalMemory() {
                return total;
            }

            @Override
            public long freeMemory() {
                return free;
            }
        };
    }

    @Test
    void memoryIsAllowedOnlyAboveTheThresholdsHeadroom() {
        assertTrue(MemoryPressureChecker.allow(0.8f, memory(1000, 201)));
        assertFalse(MemoryPressureChecker.allow(0.8f, memory(1000, 200)));
        ApiQueryAdapterConfiguration inboundUnchecked = new ApiQueryAdapterConfiguration();
        assertTrue(MemoryPressureChecker.allowInboundRequests(inboundUnchecked, memory(1000, 0)));
        assertFalse(MemoryPressureChecker.allowOutboundRequests(inboundUnchecked, memory(1000, 0)));
    }

    @Test
    void throttlingRunsAtMostMaxConnectionsAtOnce() throws Exception {
        for (int maxConnections : new int[] {2, 0}) {
            ThrottlingFactory.Throttling throttling = ThrottlingFactory.outboundRequestsThrottling(maxConnections, () -> true);
            int bound = Math.max(1, maxConnections);
            List<CompletableFuture<String>> running = new CopyOnWriteArrayList<>();
            for (int i = 0; i < bound; i++) {
                throttling.run(() -> add(running));
            }
            CompletableFuture<CompletionStage<String>> waiting = CompletableFuture.supplyAsync(() -> throttling.run(() -> add(running)));
            Thread.sleep(200);
            assertEquals(bound, running.size());
            running.get(0).complete("done");
            waiting.get(5, TimeUnit.SECONDS);
            assertEquals(bound + 1, running.size());
        }
    }

    private static CompletionStage<String> add(List<CompletableFuture<String>> running) {
        CompletableFuture<String> request = new CompletableFuture<>();
        running.add(request);
        return request;
    }

    @Test
    void throttlingRefusesWhenMemoryIsShort() throws Exception {
        CompletionStage<String> refused = ThrottlingFactory.outboundRequestsThrottling(1, () -> false)
                .run(() -> CompletableFuture.completedFuture("sent"));
        try {
            refused.toCompletableFuture().get();
        } catch (ExecutionException e) {
            assertEquals("CUSTOM:MEMORY_EXCEEDED", ((TypedException) e.getCause()).getErrorType().toString());
            return;
        }
        throw new AssertionError("not refused");
    }

    @Test
    void tracingComesFromTheHeaderAndTheQueryParameterWins() {
        RequestContext header = GraphQLEngines.buildContext(Map.of("x-tracing", "true", "a", "1"), Map.of(), "r", "c");
        assertTrue(header.isTracing());
        assertEquals(Map.of("a", "1"), header.getHeaders());
        assertFalse(GraphQLEngines.buildContext(Map.of("x-tracing", "true"), Map.of("x-tracing", "false"), "r", "c").isTracing());
        assertTrue(GraphQLEngines.buildContext(Map.of(), Map.of("x-tracing", "TRUE"), "r", "c").isTracing());
        assertFalse(GraphQLEngines.buildContext(Map.of("X-Tracing", "true"), Map.of(), "r", "c").isTracing());
    }
}
