/* Stand-in for the integration server and its SDK, which can't be had here: only what the adapters and the runner call. */
package de.lanritro.integration.server.api;

import de.lanritro.integration.util.x4documents.X4Document;

/** What a process that ran hands back: its output (null where it has none), status and process ID. */
public class Result {
    private final X4Document result;
    private final int numStatus;
    private final long pid;

    public Result(X4Document result, int numStatus, long pid) {
        this.result = result;
        this.numStatus = numStatus;
        this.pid = pid;
    }

    public Object getResult() {
        return this.result;
    }

    public X4Document getResultAsX4Document() {
        return this.result;
    }

    public int getNumStatus() {
        return this.numStatus;
    }

    public long getPid() {
        return this.pid;
    }
}
