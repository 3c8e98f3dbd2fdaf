package switches;

import app.AppContextHolder;
import app.lockscreen.util.SwitchUtil;
import kotlin.Pair;
import prefs.PreferenceStore;

/** (magazine service on, lockscreen carousel on), as the sync reports them. */
public final class SwitchStates {
    private SwitchStates() {
    }

    public static Pair<Boolean, Boolean> getStates() {
        return new Pair<>(PreferenceStore.isMgzSceneOpen(), SwitchUtil.isLSCarouselEnabled(AppContextHolder.getContext()));
    }
}
