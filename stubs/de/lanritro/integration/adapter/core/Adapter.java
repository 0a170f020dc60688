/* Stand-in for the integration server and its SDK, which can't be had here: only what the adapters and the runner call. */
package de.lanritro.integration.adapter.core;

import de.lanritro.x4.server.project.ProjectExplorer;

/** An adapter that the server runs as a step of a process. */
public interface Adapter {
    /** The server calls this one; adapters written for the older interface override the two-argument form. */
    default void init(Status status, long actionId, ProjectExplorer projectExplorer) throws AdapterException {
        init(status, actionId);
    }

    default void init(Status status, long actionId) throws AdapterException {
    }

    Object getConfigurationBean();

    void cleanup() throws AdapterException;
}
