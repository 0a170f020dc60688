/* Stand-in for the integration server and its SDK, which can't be had here: only what the adapters and the runner call. */
package de.lanritro.integration.util;

public class Tupel2<A, B> {
    private final A first;
    private final B second;

    Tupel2(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public A getFirst() {
        return this.first;
    }

    public B getSecond() {
        return this.second;
    }
}
