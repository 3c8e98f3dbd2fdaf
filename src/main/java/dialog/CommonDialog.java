/*
 * Collects dialog settings through chained setters and turns them into an AlertDialog in create. A
 * zero id means no title or no button, and the message is made tappable once the dialog shows.
 * Each create builds a new dialog from the current settings, so one builder can make several
 * dialogs.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

/**
 * Builds the app's message dialog: a title, a message and up to two buttons. A dialog with a
 * title is a MessageDialog; one with only a message is a TipDialog. Either can change its text
 * later with setMessage.
 */
public class CommonDialog {
    private final Context context;
    /**
     * Zero means unset; Android resource ids are never 0.
     */
    private int titleId;
    private CharSequence message;
    /**
     * Both default to true, so back and outside taps dismiss the dialog unless turned off.
     */
    private boolean cancelable = true;
    private boolean canceledOnTouchOutside = true;
    private int positiveId;
    private DialogInterface.OnClickListener positiveListener;
    private int negativeId;
    private DialogInterface.OnClickListener negativeListener;

    public CommonDialog(Context context) {
        this.context = context;
    }

    public CommonDialog setTitle(int titleId) {
        this.titleId = titleId;
        return this;
    }

    public CommonDialog setMessage(CharSequence message) {
        this.message = message;
        return this;
    }

    public CommonDialog setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public CommonDialog setCanceledOnTouchOutside(boolean cancel) {
        this.canceledOnTouchOutside = cancel;
        return this;
    }

    public CommonDialog setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
        this.positiveId = textId;
        this.positiveListener = listener;
        return this;
    }

    public CommonDialog setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
        this.negativeId = textId;
        this.negativeListener = listener;
        return this;
    }

    public Dialog create() {
        // The title id alone picks the subclass; setMessage is then called on it as a plain
        // AlertDialog.
        android.app.AlertDialog dialog = titleId != 0 ? new MessageDialog(context) : new TipDialog(context);
        if (titleId != 0) {
            dialog.setTitle(titleId);
        }
        dialog.setMessage(message);
        if (positiveId != 0) {
            // getText keeps any styling in the string resource, such as a link span.
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getText(positiveId), positiveListener);
        }
        if (negativeId != 0) {
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(negativeId), negativeListener);
        }
        // a link in the message (the privacy terms) opens when tapped
        dialog.setOnShowListener(d -> {
            // The message view exists only once the dialog is shown, which is why the lookup sits
            // in the show listener and not in create.
            TextView text = dialog.findViewById(android.R.id.message);
            if (text != null) {
                text.setMovementMethod(LinkMovementMethod.getInstance());
            }
        });
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        return dialog;
    }

    /**
     * Builds and shows in one step and returns the dialog, so the caller can dismiss it or change
     * its text later.
     */
    public Dialog show() {
        Dialog dialog = create();
        dialog.show();
        return dialog;
    }
}
