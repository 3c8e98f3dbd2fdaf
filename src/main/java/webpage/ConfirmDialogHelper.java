package webpage;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;

/**
 * Asks the keyguard to let the user unlock before leaving the lockscreen for another app or
 * page; goes on at once when the device is not locked.
 */
public final class ConfirmDialogHelper {
    public interface Callback {
        void onConfirm();

        void onCancel();
    }

    private ConfirmDialogHelper() {
    }

    public static void show(Activity activity, Callback callback) {
        KeyguardManager keyguard = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguard == null || !keyguard.isKeyguardLocked()) {
            callback.onConfirm();
            return;
        }
        keyguard.requestDismissKeyguard(activity, new KeyguardManager.KeyguardDismissCallback() {
            @Override
            public void onDismissSucceeded() {
                callback.onConfirm();
            }

            @Override
            public void onDismissCancelled() {
                callback.onCancel();
            }

            @Override
            public void onDismissError() {
                callback.onCancel();
            }
        });
    }

    public static void confirm(Activity activity, Callback callback) {
        show(activity, callback);
    }
}
