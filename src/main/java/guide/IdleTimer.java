package guide;

import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.view.WindowManager;

import log.Logger;

/**
 * Keeps the window's screen on while the user is busy with it and lets it go to sleep after a
 * given time without input: start arms it, reset (on input) re-arms it, stop lets the screen
 * follow the system timeout again.
 */
public class IdleTimer {
    private final Window window;
    private final int timeoutMs;
    private final String tag;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable idleRunner = this::onIdle;
    private boolean started;

    public IdleTimer(Window window, int timeoutMs, String tag) {
        this.window = window;
        this.timeoutMs = timeoutMs;
        this.tag = tag;
    }

    public void start() {
        started = true;
        arm();
    }

    /** Input arrived: the idle time counts again from now. No effect while stopped. */
    public void reset() {
        if (started) {
            arm();
        }
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(idleRunner);
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void arm() {
        handler.removeCallbacks(idleRunner);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        handler.postDelayed(idleRunner, timeoutMs);
    }

    private void onIdle() {
        Logger.debug(tag, "idle for " + timeoutMs + " ms, screen may sleep");
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
