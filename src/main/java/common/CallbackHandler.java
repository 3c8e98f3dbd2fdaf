package common;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.function.BiConsumer;

import lockscreen.magazine.MagazineManager;

/**
 * A main-thread handler that passes each message, with its manager, to one consumer. It holds the
 * manager weakly, so queued messages do not keep a dropped manager alive.
 */
public class CallbackHandler extends Handler {
    private final WeakReference<MagazineManager> owner;
    private final BiConsumer<MagazineManager, Message> consumer;

    public CallbackHandler(MagazineManager owner, BiConsumer<MagazineManager, Message> consumer) {
        super(Looper.getMainLooper());
        this.owner = new WeakReference<>(owner);
        this.consumer = consumer;
    }

    @Override
    public void handleMessage(Message msg) {
        MagazineManager manager = owner.get();
        if (manager != null) {
            consumer.accept(manager, msg);
        }
    }
}
