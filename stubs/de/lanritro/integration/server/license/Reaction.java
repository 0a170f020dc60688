/* Stand-in for the integration server and its SDK, which can't be had here: only what the adapters and the runner call. */
package de.lanritro.integration.server.license;

/** What the server does when an adapter's licence check fails. */
public enum Reaction {
    /** Log the violation and run the adapter all the same. */
    Log
}
