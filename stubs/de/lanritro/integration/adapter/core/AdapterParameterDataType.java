/* Stand-in for the integration server and its SDK, which can't be had here: only what the adapters and the runner call. */
package de.lanritro.integration.adapter.core;

public enum AdapterParameterDataType {
    STRING, BOOLEAN, INTEGER
}
