package receiver;

/** Receives the screen state (View.SCREEN_STATE_ON / SCREEN_STATE_OFF). */
public interface ScreenStateCallback {
    void onScreenState(int screenState);
}
