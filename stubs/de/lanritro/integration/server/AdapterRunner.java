/* Stand-in for the integration server and its SDK, which can't be had here: the server's part in running one adapter step. */
package de.lanritro.integration.server;

import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.annotations.AdapterParameter;
import de.lanritro.integration.adapter.annotations.AdapterParameterIdOverride;
import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.ProcessContext;
import de.lanritro.integration.adapter.core.ProcessContext.EngineContext;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;
import de.lanritro.x4.server.project.ProjectExplorer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs one adapter step as the server would:
 * AdapterRunner &lt;user&gt; &lt;adapter class&gt; &lt;input file&gt; [&lt;parameter id&gt;=&lt;value&gt; ...]
 */
public final class AdapterRunner {
    private static final Logger LOGGER = LoggerFactory.getLogger(AdapterRunner.class);

    static {
        // The server's own URL protocols, so that x4db:// and xstore:// URLs can be made; they open no connection.
        URL.setURLStreamHandlerFactory(protocol -> !"x4db".equals(protocol) && !"xstore".equals(protocol) ? null
                : new URLStreamHandler() {
                    @Override
                    protected URLConnection openConnection(URL url) throws IOException {
                        throw new IOException("No connection to " + url);
                    }
                });
    }

    private AdapterRunner() {
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> parameters = new HashMap<>();
        for (int i = 3; i < args.length; i++) {
            String[] parameter = args[i].split("=", 2);
            parameters.put(parameter[0], parameter[1]);
        }
        X4Document input = X4DocumentFactory.createX4Document(Files.readAllBytes(Path.of(args[2])),
                StandardCharsets.UTF_8.name(), "text/xml");
        Status status = new Status();
        X4Document output = run(args[0], args[1], input, parameters, status);
        if (output != null) {
            System.out.println(new String(output.getAsByteArray(), StandardCharsets.UTF_8));
        }
        System.out.println("Status: " + status.getStatus());
    }

    /** Runs the adapter as the user on the input, with the parameters given by their IDs, and returns its output. */
    public static X4Document run(String user, String adapterClass, X4Document input, Map<String, String> parameters,
            Status status) throws Exception {
        Class<?> type = Class.forName(adapterClass);
        Adapter adapter = (Adapter) type.getConstructor().newInstance();
        RequiresLicense license = type.getAnnotation(RequiresLicense.class);
        // No licence is installed here, so the check always fails.
        if (license != null && license.violationReaction() == Reaction.Log) {
            LOGGER.warn("No valid licence for {}", adapterClass);
        }
        Object bean = adapter.getConfigurationBean();
        for (Field field : bean.getClass().getDeclaredFields()) {
            AdapterParameter parameter = field.getAnnotation(AdapterParameter.class);
            if (parameter == null) {
                continue;
            }
            AdapterParameterIdOverride idOverride = field.getAnnotation(AdapterParameterIdOverride.class);
            String value = parameters.getOrDefault(idOverride != null ? idOverride.value() : field.getName(),
                    parameter.defaultValue());
            if (!value.isEmpty()) {
                String name = field.getName();
                Method setter = bean.getClass().getMethod(
                        "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1), field.getType());
                setter.invoke(bean, field.getType() == boolean.class ? Boolean.valueOf(value)
                        : field.getType() == int.class ? Integer.valueOf(value) : value);
            }
        }
        ProcessContext.setEngineContext(new EngineContext(user));
        adapter.init(status, 1, new ProjectExplorer());
        Method operation = null;
        for (Method method : type.getMethods()) {
            if (method.isAnnotationPresent(AdapterOperation.class)) {
                operation = method;
            }
        }
        if (operation == null) {
            operation = type.getMethod("execute", X4Document.class);
        }
        X4Document output = (X4Document) operation.invoke(adapter, input);
        adapter.cleanup();
        return output;
    }
}
