package dialog;

import android.app.AlertDialog;
import android.content.Context;

/** A dialog with a title, a message and buttons (see CommonDialog). */
public class MessageDialog extends AlertDialog {
    public MessageDialog(Context context) {
        super(context);
    }

    public void setMessage(String message) {
        super.setMessage(message);
    }
}
