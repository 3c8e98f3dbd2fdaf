package webpage;

/**
 * The state of an article page's load and whether its result was reported. An error stays
 * recorded (hasError) until the next load or clear, also when a success follows it; the reported
 * mark stays until the next load (reset), so one load is reported once.
 */
public class LoadStateManager {
    /** Whether the page reports its load results at all. */
    public enum Flag {
        TRUE,
        FALSE
    }

    public enum State {
        NULL,
        LOADING,
        SUCCESS,
        ERROR
    }

    private final Flag flag;
    private State state;
    private boolean tracked;
    private boolean error;
    private int errorCode;

    public LoadStateManager(Flag flag, State state) {
        this.flag = flag;
        this.state = state;
    }

    /** A new load starts. */
    public void reset() {
        tracked = false;
        clear();
    }

    public void setState(State state) {
        this.state = state;
        if (state == State.ERROR) {
            error = true;
        }
    }

    /** The WebView's error code of the failed load (WebViewClient.ERROR_*). */
    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    /** Forgets the load's state and error, keeping the reported mark. */
    public void clear() {
        state = State.NULL;
        error = false;
        errorCode = 0;
    }

    public boolean hasTracked() {
        return tracked;
    }

    public boolean shouldTrack() {
        return flag == Flag.TRUE && !tracked;
    }

    public boolean hasError() {
        return error;
    }

    public State getState() {
        return state;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void markTracked() {
        tracked = true;
    }

    public void release() {
        reset();
    }

    @Override
    public String toString() {
        return "LoadState{" + state + (error ? ", error " + errorCode : "") + (tracked ? ", tracked" : "") + "}";
    }
}
