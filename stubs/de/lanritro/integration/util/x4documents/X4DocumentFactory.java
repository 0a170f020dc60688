/* Stand-in for the integration server and its SDK, which can't be had here: only what the adapters and the runner call. */
package de.lanritro.integration.util.x4documents;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.dom4j.Document;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public final class X4DocumentFactory {
    private X4DocumentFactory() {
    }

    /** Serializes the document as UTF-8 XML. */
    public static X4Document createX4Document(Document document) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            new XMLWriter(out, new OutputFormat(null, false, StandardCharsets.UTF_8.name())).write(document);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new X4Document(out.toByteArray(), StandardCharsets.UTF_8.name(), "text/xml");
    }

    public static X4Document createX4Document(String text, String encoding, String mimeType) {
        return new X4Document(text.getBytes(Charset.forName(encoding)), encoding, mimeType);
    }

    public static X4Document createX4Document(byte[] content, String encoding, String mimeType) {
        return new X4Document(content, encoding, mimeType);
    }
}
