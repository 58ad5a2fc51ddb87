package com.garletia.apiquery.adapter.internal;

import com.garletia.apiquery.graphql.GraphQLService;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CompletionStage;

import org.mule.runtime.api.exception.TypedException;
import org.mule.runtime.core.api.functional.Either;
import org.mule.runtime.extension.api.annotation.metadata.OutputResolver;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.Content;
import org.mule.runtime.extension.api.annotation.param.MediaType;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.mule.runtime.extension.api.runtime.process.CompletionCallback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.compat.java8.OptionConverters;

/**
 * Operations complete asynchronously. Each one completes its CompletionCallback once, with a
 * result or an error, including errors thrown before the engine call starts.
 */
public class ApiQueryAdapterOperations  {

  /**
   * Attribute key that exposes the response cache-control value. It is present only when the
   * engine returns one.
   */
  public static final String CACHE_CONTROL_VAR = "cacheControl";

  /**
   * This operation provides a definition with an output as a text.
   *
   * @param config the API query config information
   * @param sourceKey The sourceKey specifies which API Source (In case multiple ones are defined) to use for this operation.
   * @param requestId This property helps recognize which specific transaction is being processed.
   * @param correlationId This property helps recognize which specific call is being processed.
   * @param headers Http headers to pass to backend services.
   * @param queryParams Request query parameters present.
   * @param callback Receives the definition result or the error
   */
  @MediaType("text/plain")
  public void definition(@Config ApiQueryAdapterConfiguration config, @Content(primary=true) @Optional String sourceKey, String requestId,
                        String correlationId, Map<String, String> headers, Map<String, String> queryParams,
                        CompletionCallback<String, Void> callback)
  {
    // Synchronous failures, such as a null runtime or an unknown sourceKey, are routed to the
    // callback instead of propagating.
    try {
      LOGGER.debug("About to execute DEFINITION operation");
      executeAsyncDefinition(
              config.getRuntime().definition(sourceKey, headers, queryParams, requestId, correlationId), callback);
    } catch (Exception e) {
      LOGGER.error("Unknown error on DEFINITION operation: {}", e.getMessage());
      callback.error(e);
    }
  }

  /**
   * This operation executes a GraphQL query and outputs the result as a Java Object.
   *
   * @param config the API query config information
   * @param query The GraphQL query to be executed.
   * @param sourceKey The sourceKey specifies which API Source (In case multiple ones are defined) to use for this operation.
   * @param requestId This property helps recognize which specific transaction is being processed.
   * @param correlationId This property helps recognize which specific call is being processed.
   * @param operation Operation name in case text includes multiple ones.
   * @param variables Input values for the GraphQL variables.
   * @param headers Http headers to pass to backend services.
   * @param queryParams Request query parameters present.
   * @param extensions Internal extensions parameters.
   * @param callback Receives the execute result or the error
   */
  @OutputResolver(output = JsonOutputStaticTypeResolver.class)
  public void execute(@Config ApiQueryAdapterConfiguration config, @Optional String query, @Optional String sourceKey, String requestId,
                      String correlationId, @Optional String operation, Map<String, Object> variables, Map<String, String> headers, Map<String, String> queryParams,
                      Map<String, Object> extensions, CompletionCallback<Map<String,Object>, Map<String,String>> callback)
  {
    try {
      // Checked before the query reaches the engine. When inbound checks are disabled this never
      // rejects.
      if (notEnoughMemory(config)) {
        LOGGER.error("The memory threshold was: " + config.getMemoryThreshold());
        LOGGER.error("isEnableMemoryCheckForInboundRequests: " + config.isEnableMemoryCheckForInboundRequests());
        LOGGER.error("isEnableMemoryCheckForOutboundRequests: " + config.isEnableMemoryCheckForOutboundRequests());
        LOGGER.error("The request was discarded due to memory threshold exceeded.");
        // Thrown inside the try, so the catch below hands this TypedException to the callback and
        // the flow sees error type CUSTOM:MEMORY_EXCEEDED.
        throw new TypedException(
                new MemoryExceededException("The server is processing too many requests."),
                new MuleTypedError("CUSTOM", "MEMORY_EXCEEDED"));
      } else {
        CompletionStage<GraphQLService.GraphQLServiceResult> execution = config.getRuntime().execute(
                query, operation, sourceKey,
                variables, headers, queryParams,
                requestId, correlationId, extensions);
        executeAsync(execution, callback);
      }
    } catch (Exception e) {
      LOGGER.error("Unknown error on EXECUTE operation: {}", e.getMessage());
      callback.error(e);
    }
  }

  private void executeAsync(CompletionStage<GraphQLService.GraphQLServiceResult> execution
          , CompletionCallback<Map<String,Object>, Map<String,String>> callback) {
      // handle turns a failed stage into Either.left, so thenAccept runs for both outcomes and the
      // callback is not left pending.
      execution.handle((r, ex) -> {
                if (ex == null) {
                  return Either.right(r);
                } else {
                  return Either.left(ex);
                }
              }
      ).thenAccept( resultEither -> {
        // Also catches failures while building the result and reports them as errors.
        try {
          if (resultEither.isRight()) {
            GraphQLService.GraphQLServiceResult graphQlResult = (GraphQLService.GraphQLServiceResult) resultEither.getRight();
            //converting variant cacheControl value to attribute for Mule, it is nullable
            Map<String, String> responseHeaders = OptionConverters.toJava(graphQlResult.resultingCacheControl())
                            .map(value -> Collections.singletonMap(CACHE_CONTROL_VAR, value))
                            .orElse(Collections.emptyMap());

            // An absent cache-control value yields an empty attribute map, never null.
            callback.success(success(graphQlResult.specificationValue(), responseHeaders));
          } else {
            callback.error((Throwable) resultEither.getLeft());
          }
        } catch (Throwable e) {
          callback.error(e);
        }
      });
  }

  private void executeAsyncDefinition(CompletionStage<String> execution, CompletionCallback<String, Void> callback) {
    execution.handle((r, ex) -> {
              if (ex == null) {
                return Either.right(r);
              } else {
                return Either.left(ex);
              }
            }
    ).thenAccept(result -> {
            if (result.isRight()) {
              callback.success(successDefinition((String) result.getRight()));
            }
            else {
              callback.error((Throwable) result.getLeft());
            }
    });
  }

  private static Result<Map<String,Object>, Map<String,String>> success(Map<String,Object> val, Map<String,String> attributes ){
    return Result.<Map<String,Object>, Map<String,String>>builder()
            .output(val)
            .attributes(attributes)
            .build();
  }

  private static Result<String, Void> successDefinition(String val){
    return Result.<String, Void>builder()
            .output(val)
            .build();
  }

  private static final Logger LOGGER = LoggerFactory.getLogger(ApiQueryAdapterOperations.class);

  /**
   * Applies the inbound rule using the JVM-backed memory provider.
   */
  private boolean notEnoughMemory(ApiQueryAdapterConfiguration config) {
    return !MemoryPressureChecker.allowInboundRequests(config, MemoryPressureChecker.getDefaultMemoryProvider());
  }
}
