/*
 * Both factory methods return a fresh CommonDialog for the context; create is only another name
 * for createBuilder.
 */
package dialog;

import android.content.Context;

/** Starts the app's message dialogs. */
public final class DialogBuilder {
    private DialogBuilder() {
    }

    public static CommonDialog createBuilder(Context context) {
        return new CommonDialog(context);
    }

    public static CommonDialog create(Context context) {
        return createBuilder(context);
    }
}
