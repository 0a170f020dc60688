/* Stand-in for the integration server and its SDK, which can't be had here: only what the adapters and the runner call. */
package de.lanritro.integration.adapter.core;

/** The engine context of the process that the current thread runs; threads started from it inherit it. */
public final class ProcessContext {
    private static final InheritableThreadLocal<EngineContext> ENGINE_CONTEXT = new InheritableThreadLocal<>();

    private ProcessContext() {
    }

    public static EngineContext getEngineContext() {
        return ENGINE_CONTEXT.get();
    }

    /** For the server's own use, when it runs a process on this thread. */
    public static void setEngineContext(EngineContext engineContext) {
        ENGINE_CONTEXT.set(engineContext);
    }

    public static final class EngineContext {
        private final String userId;

        public EngineContext(String userId) {
            this.userId = userId;
        }

        public String getUserId() {
            return this.userId;
        }
    }
}
