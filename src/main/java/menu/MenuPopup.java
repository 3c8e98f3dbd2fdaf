/*
 * Builds a new popup from layout_menu_popup on each show, labels the like entry from the
 * wallpaper's tmpLikeState, and places the popup by window coordinates against the anchor. Callers
 * set parent and anchor through the chained setters before show; until both are set and the parent
 * is attached to a window, show does nothing. A tap on either entry closes the popup before the
 * listener runs. dismiss may be called whether or not the popup is showing.
 */
package menu;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.transsion.lockscreen.common.bean.MgzWallpaper;
import com.transsion.magazineservice.hios.R;

/**
 * The menu of a wallpaper page: like (or unlike) and hide. It opens above the page's menu button
 * inside the screen's layout; a choice closes it and is handed to the listener with that button.
 */
public class MenuPopup {

    public interface OnItemClickListener {
        /** itemId: R.id.like or R.id.hide. */
        void onItemClick(ImageView anchor, int itemId);
    }

    private final Context context;
    private final MgzWallpaper wallpaper;
    private final OnItemClickListener listener;
    /**
     * parent supplies the window the popup shows in; anchor is the button the popup is placed
     * against and is handed back to the listener.
     */
    private View parent;
    private View anchor;
    private PopupWindow popup;

    public MenuPopup(Context context, MgzWallpaper wallpaper, OnItemClickListener listener) {
        this.context = context;
        this.wallpaper = wallpaper;
        this.listener = listener;
    }

    public MenuPopup setParent(View parent) {
        this.parent = parent;
        return this;
    }

    public MenuPopup setAnchor(View anchor) {
        this.anchor = anchor;
        return this;
    }

    public void show() {
        // Without a window token the parent is not attached, and showAtLocation on it would fail.
        if (parent == null || anchor == null || parent.getWindowToken() == null) {
            return;
        }
        View content = LayoutInflater.from(context).inflate(R.layout.layout_menu_popup, null);
        TextView like = content.findViewById(R.id.like);
        // tmpLikeState is read only here, so a change made while the popup is open shows only at
        // the next show.
        like.setText(wallpaper.tmpLikeState ? R.string.wp_menu_unlike : R.string.wp_menu_like);
        like.setSelected(wallpaper.tmpLikeState);
        like.setOnClickListener(v -> onItemClick(R.id.like));
        content.findViewById(R.id.hide).setOnClickListener(v -> onItemClick(R.id.hide));

        // The popup is made focusable and, with a transparent background and outside touches
        // enabled, a tap outside it or back closes it.
        popup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(0));
        popup.setOutsideTouchable(true);
        // Measuring with unspecified specs gives the content's natural size, which the placement
        // below needs.
        content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int[] location = new int[2];
        anchor.getLocationInWindow(location);
        // above the button, its end edge lined up with the button's
        int x = Math.max(0, location[0] + anchor.getWidth() - content.getMeasuredWidth());
        // With an anchor at (900, 1500), 100 wide, and content 300 by 200, x = 900 + 100 - 300 =
        // 700 and y = 1300. The clamps keep the popup from starting past the window's left or top
        // edge.
        int y = Math.max(0, location[1] - content.getMeasuredHeight());
        popup.showAtLocation(parent, Gravity.NO_GRAVITY, x, y);
    }

    public void dismiss() {
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }
        // The popup is cleared either way, so the next show builds a fresh one.
        popup = null;
    }

    private void onItemClick(int itemId) {
        dismiss();
        // An anchor that is not an ImageView reaches the listener as null.
        listener.onItemClick(anchor instanceof ImageView ? (ImageView) anchor : null, itemId);
    }
}
