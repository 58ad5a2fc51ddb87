/*
 * Exposes the connector's operations, each of which reports through a completion callback rather
 * than a return value. One static engine is shared by all of them: graphqlLoadConfig or
 * graphqlLoadFromZip must run first to build it from a spec, vendor and format, and
 * graphqlIsConfigured reports whether that has happened. graphqlExecute, graphqlEvaluate and
 * graphqlDefinition hand the engine's asynchronous result to executeAsync, which turns it into a
 * callback success or error.
 */
package com.garletia.apiquery.adapter.internal;

import amf.internal.environment.Environment;

import com.garletia.apiquery.GraphQLEngine;
import com.garletia.apiquery.adapter.internal.engine.libconfig.LibConfigBuilder;
import com.garletia.apiquery.adapter.internal.engine.specification.GraphqladapterConfigurationBuilder;
import com.garletia.apiquery.adapter.internal.utils.Paths;
import com.garletia.apiquery.adapter.internal.utils.Zip;

import java.io.File;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletionStage;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.json.JSONObject;
import org.mule.runtime.core.api.functional.Either;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.Content;
import org.mule.runtime.extension.api.annotation.param.MediaType;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.mule.runtime.extension.api.runtime.process.CompletionCallback;

public class GraphqladapterOperations {

    /**
     * Static, so one engine is shared across all instances and calls; each load replaces it, and
     * it stays null until a load succeeds.
     */
    static GraphQLEngine engine = null;

    @MediaType(value = "application/json", strict = true)
    public void graphqlExecute(@Content(primary = true) String graphQLQuery,
            Map<String, String> headers,
            Map<String, String> queryParams,
            CompletionCallback<String, Void> callback) {

        try {
            // If no load has run, engine is null and the resulting NullPointerException reaches
            // callback.error here; failures inside the returned future are handled by executeAsync
            // instead.
            executeAsync(engine.executeJvm(graphQLQuery, queryParams, headers), callback);
        } catch (Exception e) {
            callback.error(e);
        }
    }

    @MediaType(value = "application/json", strict = true)
    public void graphqlEvaluate(@Content(primary = true) String graphQLQuery,
            CompletionCallback<String, Void> callback) {

        try {
            executeAsync(engine.evaluateJvm(graphQLQuery), callback);
        } catch (Exception e) {
            callback.error(e);
        }
    }

    @MediaType(value = "application/json", strict = true)
    public void graphqlLoadConfig(@Config GraphqladapterConfiguration config,
            CompletionCallback<String, Void> callback) {
        try {
            // Spec, vendor and format come straight from the configured parameters, and
            // LibConfigBuilder rereads config.properties on every load.
            engine = new GraphQLEngine(config.getApiSpec(),
                    config.getApiVendor(),
                    config.getApiFormat(),
                    Environment.apply(),
                    LibConfigBuilder.create());
            // The output is the fixed string configured, not anything the engine returns.
            callback.success(Result.<String, Void>builder().output("configured").build());
        } catch (Exception e) {
            callback.error(e);
        }
    }

    @MediaType(value = "application/json")
    public void graphqlLoadFromZip(
            String apiSpec, CompletionCallback<String, Void> callback) {

        try {
            // Any earlier extraction is deleted first so files from a previous zip cannot mix with
            // this one.
            File projectDir = new File(Paths.projectPath);
            if (projectDir.exists()) {
                FileUtils.deleteDirectory(projectDir);
            }
            // mkdirs returns false when the directory cannot be created, which leads to the error
            // branch below rather than an exception.
            if (projectDir.mkdirs()) {
                Zip zip = new Zip(apiSpec);
                zip.extractAll(Paths.projectPath);
                String exchangeFile = FileUtils.readFileToString(
                        new File(Paths.projectPath + "exchange.json"), "UTF-8");
                // exchange.json must hold string fields main, the spec's path inside the archive,
                // and classifier; getString throws if either is missing.
                JSONObject exchangeObj = new JSONObject(exchangeFile);
                String mainFileName = exchangeObj.getString("main");
                String mainFile = FileUtils.readFileToString(new File(
                        Paths.projectPath + mainFileName), "UTF-8");
                String classifier = exchangeObj.getString("classifier");

                // The main file's extension picks the OAS parser, e.g. api.yaml gives yaml.
                String extension = FilenameUtils.getExtension(mainFileName);
                GraphqladapterConfiguration config = GraphqladapterConfigurationBuilder.create(
                        classifier, extension, mainFile);
                config.setApiSpec("file://" + Paths.projectPath + mainFileName);

                engine = new GraphQLEngine(config.getApiSpec(),
                        config.getApiVendor(),
                        config.getApiFormat(),
                        Environment.apply(),
                        LibConfigBuilder.create());
                callback.success(Result.<String, Void>builder().output("configured").build());
            } else {
                callback.error(new InternalError("Project Directory not found"));
            }
        } catch (Exception e) {
            callback.error(e);
        }
    }

    @MediaType(value = "application/json")
    public void graphqlIsConfigured(CompletionCallback<String, Void> callback) {

        // Only shows that some load has succeeded, not which spec is loaded.
        boolean isConfig = engine != null;
        Result<String, Void> result = Result.<String, Void>builder().output(
                String.valueOf(isConfig)).build();
        callback.success(result);

    }

    @MediaType(value = "text/plain")
    public void graphqlDefinition(CompletionCallback<String, Void> callback) {

        try {
            executeAsync(engine.definition(), callback);
        } catch (Exception e) {
            callback.error(e);
        }
    }

    /**
     * Utility method that asynchronously process the execution
     * and correctly handle errors and successes for both asynchronous and error scenarios
     */
    private void executeAsync(CompletionStage<Optional<String>> execution,
            CompletionCallback<String, Void> callback) {
        // handle runs on both success and failure, folding either outcome into an Either so the
        // next stage never sees an exceptional completion.
        execution.handle((r, ex) -> {
            if (ex != null) {
                return Either.<Throwable, Optional<String>>left(ex);
            }
            return Either.<Throwable, Optional<String>>right(r);
        }).thenAccept(optionalResult -> {
            if (optionalResult.isLeft()) {
                callback.error(optionalResult.getLeft());
            } else {
                if (optionalResult.getRight().isPresent()) {
                    Result<String, Void> output = Result.<String, Void>builder().output(optionalResult.getRight().get()).build();
                    callback.success(output);
                } else {
                    // An empty Optional still counts as success and is reported as the literal
                    // text null.
                    Result<String, Void> output = Result.<String, Void>builder().output("null").build();
                    callback.success(output);
                }
            }
        });
    }

}
