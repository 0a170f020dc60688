/* Stand-in for the integration server and its SDK, which can't be had here: only what the adapters and the runner call. */
package de.lanritro.integration.util;

import org.dom4j.io.SAXReader;

public final class X4XMLReaderFactory {
    private X4XMLReaderFactory() {
    }

    public static SAXReader createSAXReader() {
        return new SAXReader();
    }
}
