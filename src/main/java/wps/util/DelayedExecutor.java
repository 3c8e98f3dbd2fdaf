package wps.util;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Runs tasks on another executor, now or after a delay (timed on the main looper), and knows which
 * of them have not started yet: a task counts as queued from execute, or from executeDelayed, until
 * it starts. After shutdown it takes no more tasks and drops those not started.
 */
public class DelayedExecutor implements Executor {
    private final Executor executor;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Runnable> queued = new ArrayList<>();
    private final Map<Runnable, Runnable> delayed = new HashMap<>();
    private boolean shutdown;

    public DelayedExecutor(Executor executor) {
        this.executor = executor;
    }

    @Override
    public void execute(Runnable task) {
        synchronized (this) {
            if (shutdown) {
                return;
            }
            queued.add(task);
        }
        executor.execute(() -> runQueued(task));
    }

    private void runQueued(Runnable task) {
        synchronized (this) {
            if (!queued.remove(task)) {
                return;
            }
        }
        task.run();
    }

    /** A task already waiting for its delay waits again from now. */
    public void executeDelayed(long delayMs, Runnable task) {
        Runnable fire = () -> {
            synchronized (this) {
                delayed.remove(task);
            }
            execute(task);
        };
        synchronized (this) {
            if (shutdown) {
                return;
            }
            Runnable old = delayed.put(task, fire);
            if (old != null) {
                handler.removeCallbacks(old);
            }
        }
        handler.postDelayed(fire, delayMs);
    }

    public synchronized boolean isQueued(Runnable task) {
        return queued.contains(task) || delayed.containsKey(task);
    }

    public synchronized void cancel(Runnable task) {
        queued.removeIf(queuedTask -> queuedTask == task);
        Runnable fire = delayed.remove(task);
        if (fire != null) {
            handler.removeCallbacks(fire);
        }
    }

    public synchronized void shutdown() {
        shutdown = true;
        queued.clear();
        for (Runnable fire : delayed.values()) {
            handler.removeCallbacks(fire);
        }
        delayed.clear();
    }
}
