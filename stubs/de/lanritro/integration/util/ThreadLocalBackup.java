/* Stand-in for the integration server and its SDK, which can't be had here: only what the adapters and the runner call. */
package de.lanritro.integration.util;

import de.lanritro.integration.adapter.core.ProcessContext;
import de.lanritro.integration.adapter.core.ProcessContext.EngineContext;

/** Takes the current thread's engine context when made, so that it can be put back after a child process ran here. */
public class ThreadLocalBackup {
    private final EngineContext engineContext = ProcessContext.getEngineContext();

    public void restoreBackup() {
        ProcessContext.setEngineContext(this.engineContext);
    }
}
