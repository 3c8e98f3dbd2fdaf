package t2;

/** Receives the screen state (View.SCREEN_STATE_ON / SCREEN_STATE_OFF). */
public interface b_2 {
    void a(int screenState);
}
