package ribbon;

import android.os.Bundle;

/** Hands the lockscreen's events (a shown wallpaper's pv, an article to preload) to the app. */
public interface RibbonController {
    /** id: "id_wp_pv" or "id_preload_html"; data: the event's meta_key_* values. */
    void report(String id, Bundle data);
}
