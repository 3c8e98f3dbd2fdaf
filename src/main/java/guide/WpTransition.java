package guide;

import android.view.View;
import android.widget.RelativeLayout;

import app.lockscreen.magazine.MagazineViewHolder;

import anim.Interpolators;

/**
 * Focus mode of the wallpaper screen: only the picture shows, while the page's texts, their
 * shadows and the top bar fade out. The mode is kept across pages, so a page that settles later
 * gets the same look.
 */
public class WpTransition {
    private static final long DURATION_MS = 300;
    private boolean focusMode;

    public WpTransition() {
    }

    public void toggleFocusMode(MagazineViewHolder holder, RelativeLayout topBar, View topShadow) {
        focusMode = !focusMode;
        applyFocusMode(holder, topBar, topShadow);
    }

    /** Shows the holder and the bars as the current mode wants them. */
    public void applyFocusMode(MagazineViewHolder holder, RelativeLayout topBar, View topShadow) {
        if (holder != null) {
            fade(holder.magazineContainer);
            fade(holder.shadowView);
            fade(holder.fullscreenShadow);
        }
        fade(topBar);
        fade(topShadow);
    }

    /**
     * Hidden views end INVISIBLE so their buttons take no taps; only views hidden that way are
     * made visible again, so a view that another part of the screen set GONE stays gone.
     */
    private void fade(View view) {
        if (view == null) {
            return;
        }
        view.animate().cancel();
        if (focusMode) {
            view.animate().alpha(0f).setDuration(DURATION_MS).setInterpolator(Interpolators.DEFAULT)
                    .withEndAction(() -> {
                        if (focusMode && view.getVisibility() == View.VISIBLE) {
                            view.setVisibility(View.INVISIBLE);
                        }
                    }).start();
        } else {
            if (view.getVisibility() == View.INVISIBLE) {
                view.setVisibility(View.VISIBLE);
            }
            view.animate().alpha(1f).setDuration(DURATION_MS).setInterpolator(Interpolators.DEFAULT).start();
        }
    }
}
