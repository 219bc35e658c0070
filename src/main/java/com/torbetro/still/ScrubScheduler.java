/*
 * Delays each seek until at least 32 ms after the previous one and sends only the newest target.
 * While a dispatch is queued, submit just overwrites latest. dispatch clears pending, records the
 * send time and passes latest to seek.
 */
package com.torbetro.still;

import java.util.function.IntConsumer;
import java.util.function.LongSupplier;

// Coalesces scrub requests so that seeks go out at most once every 32 ms.
final class ScrubScheduler {
    interface Queue {
        void post(Runnable command, long delayMs);

        void remove(Runnable command);
    }

    final Queue queue;
    final LongSupplier clock;
    final IntConsumer seek;
    /**
     * One stored Runnable, so cancel removes the same instance that submit posted.
     */
    final Runnable dispatch = this::dispatch;
    int latest;
    /**
     * Starting far in the past lets the first submit go out with no delay.
     */
    long lastSent = -1000;
    boolean pending;

    ScrubScheduler(Queue queue, LongSupplier clock, IntConsumer seek) {
        this.queue = queue;
        this.clock = clock;
        this.seek = seek;
    }

    void submit(int target) {
        latest = target;
        if (pending) return;
        pending = true;
        // A seek sent 10 ms ago gives a delay of 22 ms; one sent 40 ms ago gives 0.
        long delay = Math.max(0, 32 - (clock.getAsLong() - lastSent));
        queue.post(dispatch, delay);
    }

    void dispatch() {
        pending = false;
        lastSent = clock.getAsLong();
        seek.accept(latest);
    }

    void cancel() {
        queue.remove(dispatch);
        pending = false;
    }
}
