package dialog;

import android.app.AlertDialog;
import android.content.Context;

/** A dialog with only a message and its buttons (see CommonDialog). */
public class TipDialog extends AlertDialog {
    public TipDialog(Context context) {
        super(context);
    }

    public void setMessage(String message) {
        super.setMessage(message);
    }
}
