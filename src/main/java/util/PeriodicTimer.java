/*
 * Runs a self-rescheduling Runnable on the shared work handler. start schedules the first tick;
 * each tick schedules the next one and then calls the listener; stop removes the pending tick. The
 * running and started flags are changed only under the object's lock, and the listener is called
 * outside it.
 */
package util;

import android.os.Handler;

import com.transsion.magazineservice.wallpaper.ThreadPools;

/** Calls its listener after a delay (onStarted), then every interval (onTimer), on the work thread. */
public class PeriodicTimer {

    public interface Listener {
        void onStarted();

        void onTimer();

        void onStopped();
    }

    private final Listener listener;
    private final Handler handler = ThreadPools.getHandler();
    /**
     * The default interval is 60 s; setInterval takes effect from the next tick that is scheduled.
     */
    private long interval = 60_000L;
    private boolean running;
    private boolean started;
    private final Runnable tick = this::onTick;

    public PeriodicTimer(Listener listener) {
        this.listener = listener;
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    public synchronized void start(long delay) {
        // Removing the pending tick first means a restart never leaves two chains running.
        // Resetting started makes the next tick report onStarted again.
        handler.removeCallbacks(tick);
        running = true;
        started = false;
        handler.postDelayed(tick, delay);
    }

    public synchronized void stop() {
        // onStopped fires only for a running timer, so a repeated stop does nothing.
        if (running) {
            running = false;
            handler.removeCallbacks(tick);
            listener.onStopped();
        }
    }

    private void onTick() {
        boolean first;
        synchronized (this) {
            // A tick that was already dequeued when stop ran sees running as false here and ends
            // the chain.
            if (!running) {
                return;
            }
            first = !started;
            started = true;
            // The next tick is scheduled before the listener runs, so the interval is counted from
            // the start of each tick, not from its end.
            handler.postDelayed(tick, interval);
        }
        if (first) {
            listener.onStarted();
        } else {
            listener.onTimer();
        }
    }
}
