/* Stand-in for the integration server and its SDK, which can't be had here: only what the adapters and the runner call. */
package de.lanritro.integration.adapter.annotations;

public @interface AdapterDescription {
    String displayName();

    String category();

    String description();

    Class<?> configurationBeanClass();

    String version();
}
