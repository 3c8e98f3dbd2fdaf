package state;

import java.util.concurrent.atomic.AtomicInteger;

/** Counts the image downloads in progress; the cleaner waits until none runs (count 0). */
public final class StateTracker {
    private static final StateTracker INSTANCE = new StateTracker();
    private final AtomicInteger count = new AtomicInteger();

    private StateTracker() {
    }

    public static StateTracker getInstance() {
        return INSTANCE;
    }

    public void begin() {
        count.incrementAndGet();
    }

    public void end() {
        count.decrementAndGet();
    }

    public int getCount() {
        return count.get();
    }
}
