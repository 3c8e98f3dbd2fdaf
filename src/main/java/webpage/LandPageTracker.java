package webpage;

import tracking.EventTracker;

/** Reports how an article page (the land page of a wallpaper) loaded. */
public final class LandPageTracker {
    private LandPageTracker() {
    }

    /** errorCode: the WebView's error code of a failed load (WebViewClient.ERROR_*), 0 otherwise. */
    public static void track(boolean success, String source, String wpId, int errorCode) {
        EventTracker.trackWithParams(2508, "magazine_land_page", "result", success ? "success" : "fail",
                "source", source, "wp_id", wpId, "error_code", String.valueOf(errorCode));
    }
}
