package com.garletia.apiquery.adapter.internal.http;

import com.garletia.apiquery.adapter.internal.MemoryExceededException;
import com.garletia.apiquery.adapter.internal.MuleTypedError;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Semaphore;
import java.util.function.Supplier;

import org.mule.runtime.api.exception.TypedException;

public class ThrottlingFactory {

  private ThrottlingFactory() {}

  /**
   * At most maxConnections outbound requests run at once (at least one); a request waits for a free
   * place. A request is refused with CUSTOM:MEMORY_EXCEEDED when allow gives false.
   */
  public static Throttling outboundRequestsThrottling(int maxConnections, Supplier<Boolean> allow) {
    return new Throttling(new Semaphore(Math.max(1, maxConnections)), allow);
  }

  public static class Throttling {

    private final Semaphore places;
    private final Supplier<Boolean> allow;

    private Throttling(Semaphore places, Supplier<Boolean> allow) {
      this.places = places;
      this.allow = allow;
    }

    /**
     * Starts the request once it is allowed and has a place, which it holds until it completes.
     */
    public <T> CompletionStage<T> run(Supplier<CompletionStage<T>> request) {
      if (!allow.get()) {
        return CompletableFuture.failedFuture(new TypedException(
            new MemoryExceededException("The server is processing too many requests."),
            new MuleTypedError("CUSTOM", "MEMORY_EXCEEDED")));
      }
      places.acquireUninterruptibly();
      try {
        return request.get().whenComplete((result, error) -> places.release());
      } catch (RuntimeException e) {
        places.release();
        throw e;
      }
    }
  }
}
