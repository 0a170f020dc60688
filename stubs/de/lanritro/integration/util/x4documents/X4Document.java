/* Stand-in for the integration server and its SDK, which can't be had here: only what the adapters and the runner call. */
package de.lanritro.integration.util.x4documents;

import de.lanritro.integration.util.X4XMLReaderFactory;

import java.io.ByteArrayInputStream;

import org.dom4j.Document;
import org.dom4j.DocumentException;

/** A document as the server hands it between steps: its bytes, their encoding and their MIME type. */
public class X4Document {
    private final byte[] content;
    private final String encoding;
    private final String mimeType;

    X4Document(byte[] content, String encoding, String mimeType) {
        this.content = content;
        this.encoding = encoding;
        this.mimeType = mimeType;
    }

    /** @throws DocumentException where the bytes aren't XML */
    public Document getAsDocument() throws DocumentException {
        return X4XMLReaderFactory.createSAXReader().read(new ByteArrayInputStream(this.content));
    }

    public byte[] getAsByteArray() {
        return this.content;
    }

    public String getEncoding() {
        return this.encoding;
    }

    public String getMimeType() {
        return this.mimeType;
    }
}
