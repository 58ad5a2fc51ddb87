// The host's part, in place of the Mule runtime: Example <extension class> <params.json>, then one
// operation a line on standard input: <operation> <json object of parameters by name>.
package example;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.mule.runtime.api.exception.TypedException;
import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.metadata.resolving.OutputStaticTypeResolver;
import org.mule.runtime.api.notification.NotificationDispatcher;
import org.mule.runtime.extension.api.annotation.Configurations;
import org.mule.runtime.extension.api.annotation.Operations;
import org.mule.runtime.extension.api.annotation.metadata.OutputResolver;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.mule.runtime.extension.api.runtime.process.CompletionCallback;
import org.mule.runtime.http.api.HttpService;

public class Example {

    private static final ObjectMapper JSON = new ObjectMapper();

    /** What the host injects into @Inject fields, by the field's type. */
    private static final Map<Class<?>, Object> SERVICES = Map.of(
            HttpService.class, new HttpService(),
            NotificationDispatcher.class, (NotificationDispatcher) notification -> System.out.println(
                    "notification " + notification.getAction() + ": " + text(notification.getData())));

    public static void main(String[] args) throws Exception {
        Class<?> configClass = Class.forName(args[0]).getAnnotation(Configurations.class).value()[0];
        Object config;
        try {
            config = configure(configClass, JSON.readTree(new File(args[1])));
        } catch (Exception e) {
            print(e);
            System.exit(1);
            return;
        }
        Object operations = configClass.getAnnotation(Operations.class).value()[0].getConstructor().newInstance();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (!line.isBlank()) {
                run(operations, config, line.trim());
            }
        }
        System.exit(0);
    }

    /** Sets the @Parameter fields from params, injects the services and initialises. */
    private static Object configure(Class<?> configClass, JsonNode params) throws Exception {
        Object config = configClass.getConstructor().newInstance();
        for (Field field : configClass.getDeclaredFields()) {
            field.setAccessible(true);
            if (field.isAnnotationPresent(org.mule.runtime.extension.api.annotation.param.Parameter.class)
                    && params.has(field.getName())) {
                field.set(config, JSON.convertValue(params.get(field.getName()), field.getType()));
            } else if (field.isAnnotationPresent(Inject.class)) {
                field.set(config, SERVICES.get(field.getType()));
            }
        }
        if (config instanceof Initialisable) {
            ((Initialisable) config).initialise();
        }
        return config;
    }

    /** Calls the operation that the line names and waits for its callback. */
    private static void run(Object operations, Object config, String line) throws Exception {
        String[] words = line.split("\\s+", 2);
        JsonNode params = JSON.readTree(words.length > 1 ? words[1] : "{}");
        Method method = Arrays.stream(operations.getClass().getMethods())
                .filter(m -> m.getName().equals(words[0])).findFirst().orElse(null);
        if (method == null) {
            System.out.println("error: no operation " + words[0]);
            return;
        }
        CompletableFuture<Void> done = new CompletableFuture<>();
        Object[] arguments = new Object[method.getParameterCount()];
        for (int i = 0; i < arguments.length; i++) {
            Parameter parameter = method.getParameters()[i];
            if (parameter.isAnnotationPresent(Config.class)) {
                arguments[i] = config;
            } else if (parameter.getType() == CompletionCallback.class) {
                arguments[i] = callback(done);
            } else if (params.has(parameter.getName())) {
                arguments[i] = JSON.convertValue(params.get(parameter.getName()),
                        JSON.constructType(parameter.getParameterizedType()));
            }
        }
        System.out.println("> " + words[0]);
        if (method.isAnnotationPresent(OutputResolver.class)) {
            System.out.println("output type: " + ((OutputStaticTypeResolver) method.getAnnotation(OutputResolver.class)
                    .output().getConstructor().newInstance()).getStaticMetadata());
        }
        try {
            method.invoke(operations, arguments);
            done.get(60, TimeUnit.SECONDS);
        } catch (InvocationTargetException e) {
            print(e.getCause());
        }
    }

    private static CompletionCallback<Object, Object> callback(CompletableFuture<Void> done) {
        return new CompletionCallback<Object, Object>() {
            @Override
            public void success(Result<Object, Object> result) {
                System.out.println(text(result.getOutput()));
                if (result.getAttributes() != null) {
                    System.out.println("attributes: " + text(result.getAttributes()));
                }
                done.complete(null);
            }

            @Override
            public void error(Throwable e) {
                print(e);
                done.complete(null);
            }
        };
    }

    private static String text(Object value) {
        try {
            return value instanceof String ? (String) value : JSON.writeValueAsString(value);
        } catch (Exception e) {
            return String.valueOf(value);
        }
    }

    private static void print(Throwable e) {
        while (e instanceof CompletionException && e.getCause() != null) {
            e = e.getCause();
        }
        String type = e instanceof TypedException ? ((TypedException) e).getErrorType() + " " : "";
        System.out.println("error: " + type + e.getClass().getName() + ": " + e.getMessage());
    }
}
