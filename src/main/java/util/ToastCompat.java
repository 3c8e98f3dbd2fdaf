package util;

import android.content.Context;
import android.widget.Toast;

import com.transsion.magazineservice.wallpaper.ThreadPools;

/**
 * A toast shown for a given number of milliseconds; Toast itself knows only its short (2 s) and
 * long (3.5 s) lengths, so the longer one that covers the time is shown and cancelled when the
 * time is up.
 */
public final class ToastCompat {
    private final Toast toast;
    private final int durationMs;

    private ToastCompat(Toast toast, int durationMs) {
        this.toast = toast;
        this.durationMs = durationMs;
    }

    public static ToastCompat makeText(Context context, CharSequence text, int durationMs) {
        int length = durationMs > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
        return new ToastCompat(Toast.makeText(context, text, length), durationMs);
    }

    public void show() {
        toast.show();
        ThreadPools.mainHandler.postDelayed(toast::cancel, durationMs);
    }
}
