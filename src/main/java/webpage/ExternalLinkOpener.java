package webpage;

import android.app.Activity;

import java.util.Collections;

import opener.AppOpener;

/** Opens a web page outside the app: in the app that handles its address, or in the browser. */
public final class ExternalLinkOpener {
    private ExternalLinkOpener() {
    }

    /** finish: the activity closes once the page opened outside. */
    public static void open(Activity activity, boolean finish, String url) {
        if (AppOpener.openUrls(activity, true, Collections.singletonList(url), null, null) && finish) {
            activity.finish();
        }
    }
}
