package de.lanritro.integration.adapter;

import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.server.AdapterRunner;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/** A repository for the stand-in server in a test's folder, and one adapter step run in it through AdapterRunner. */
public final class TestRepository {
    public static final String PROPERTY = "x4.xstore.repositoryPath";
    /** A process whose output is the text of its input, not XML. */
    public static final String TEXT_XSL = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
            + "<xsl:output method=\"text\"/><xsl:template match=\"/\"><xsl:value-of select=\".\"/></xsl:template></xsl:stylesheet>";

    private TestRepository() {
    }

    /** Gives alice the example's upper.xsl and the files named, each followed by its content, and points the server here. */
    public static Path create(Path folder, String... namesAndContents) throws IOException {
        Path alice = Files.createDirectories(folder.resolve("alice"));
        // The path is relative, so it resolves against the working directory. Files.copy fails if
        // upper.xsl already exists, so create can run only once per folder; a pair named upper.xsl
        // still overwrites it on the next line.
        Files.copy(Path.of("example/repository/alice/upper.xsl"), alice.resolve("upper.xsl"));
        // The arguments come in name, content pairs. An odd count throws
        // ArrayIndexOutOfBoundsException at i + 1.
        for (int i = 0; i < namesAndContents.length; i += 2) {
            Files.writeString(alice.resolve(namesAndContents[i]), namesAndContents[i + 1]);
        }
        System.setProperty(PROPERTY, folder.toString());
        return alice;
    }

    /** Runs the adapter as the user, with parameters written id=value, and returns its output as text, or null. */
    public static String run(String user, Class<?> adapter, String input, Status status, String... parameters)
            throws Exception {
        Map<String, String> map = new HashMap<>();
        for (String parameter : parameters) {
            // Each parameter is split at its first '=', so a value may itself contain '='. A
            // parameter without '=' throws StringIndexOutOfBoundsException. A repeated id keeps
            // its last value.
            map.put(parameter.substring(0, parameter.indexOf('=')), parameter.substring(parameter.indexOf('=') + 1));
        }
        X4Document output = AdapterRunner.run(user, adapter.getName(),
                X4DocumentFactory.createX4Document(input, "UTF-8", "text/xml"), map, status);
        return output == null ? null : new String(output.getAsByteArray(), "UTF-8");
    }
}
