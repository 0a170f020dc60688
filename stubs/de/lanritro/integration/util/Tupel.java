/* Stand-in for the integration server and its SDK, which can't be had here: only what the adapters and the runner call. */
package de.lanritro.integration.util;

public final class Tupel {
    private Tupel() {
    }

    public static <A, B> Tupel2<A, B> of(A first, B second) {
        return new Tupel2<>(first, second);
    }
}
