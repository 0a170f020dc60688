/* Stand-in for the integration server and its SDK, which can't be had here: only what the adapters and the runner call. */
package de.lanritro.integration.util.config;

/** The server's settings, read here from the Java system properties of the same names. */
public final class X4ConfigFactory {
    private static final X4ConfigFactory INSTANCE = new X4ConfigFactory();

    private X4ConfigFactory() {
    }

    public static X4ConfigFactory get() {
        return INSTANCE;
    }

    /** @return the setting's value, or null where it isn't set */
    public String getValue(String key) {
        return System.getProperty(key);
    }
}
