package callback;

/** The welcome page tells its host that the user went through it. */
public interface WelcomeCallback {
    void onWelcomeDone();
}
