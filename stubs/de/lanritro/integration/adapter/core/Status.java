/* Stand-in for the integration server and its SDK, which can't be had here: only what the adapters and the runner call. */
package de.lanritro.integration.adapter.core;

/** The status of an adapter step: 1 is success, -1 an error. */
public class Status {
    private int status = 1;

    public void setStatus(int status) {
        this.status = status;
    }

    public void setError() {
        this.status = -1;
    }

    public int getStatus() {
        return this.status;
    }
}
