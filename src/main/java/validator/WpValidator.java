package validator;

import com.transsion.lockscreen.wps.online.bean.OnlineWp;

import java.util.List;

/** Decides whether a cached wallpaper must go (see CreativeUtil's checks). */
@FunctionalInterface
public interface WpValidator {
    boolean shouldRemove(boolean offlineTimeout, OnlineWp wallpaper, String removeIds, List<String> removeConfigIds);
}
