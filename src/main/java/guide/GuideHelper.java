package guide;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.transsion.magazineservice.hios.R;
import com.transsion.magazineservice.wallpaper.view.recycler.MRecycleView;

import anim.Interpolators;
import log.Logger;
import prefs.PreferenceStore;

/**
 * The hints of the wallpaper screen, each shown until the user has done what it points at:
 * the swipe hint (the pages nudge sideways until the user swipes once) and the read-more hint
 * (after a swipe, the page's read-more button pulses until an article is opened). A finished
 * hint is kept in the preferences and never shown again.
 */
public class GuideHelper {
    private static final String TAG = "GuideHelper";
    public static final int GUIDE_SWIPE = 1;
    public static final int GUIDE_READ_MORE = 3;
    private static final String KEY_DONE = "mgz_guide_done_";

    private final Activity activity;
    private MRecycleView recyclerView;
    private ValueAnimator animator;
    private View animatedView;
    private boolean active = true;
    private boolean visible = true;

    public GuideHelper(Activity activity) {
        this.activity = activity;
    }

    /** Uses this pager from now on and shows the swipe hint on it if it is still due. */
    public void attachTo(MRecycleView view) {
        if (view == null) {
            return;
        }
        recyclerView = view;
        showGuide(GUIDE_SWIPE);
    }

    public void showGuide(int guide) {
        if (!active || !visible || recyclerView == null || isRunning() || isDone(guide) || activity.isFinishing()) {
            return;
        }
        View target = guide == GUIDE_SWIPE ? recyclerView : findReadMoreButton();
        if (target == null || target.getWidth() == 0) {
            return;
        }
        Logger.debug(TAG, "showGuide " + guide);
        animatedView = target;
        if (guide == GUIDE_SWIPE) {
            float offset = -target.getWidth() / 6f;
            animator = ValueAnimator.ofFloat(0f, offset, 0f, offset, 0f).setDuration(1600);
            animator.addUpdateListener(a -> target.setTranslationX((float) a.getAnimatedValue()));
        } else {
            animator = ValueAnimator.ofFloat(1f, 1.12f, 1f, 1.12f, 1f).setDuration(1200);
            animator.addUpdateListener(a -> {
                target.setScaleX((float) a.getAnimatedValue());
                target.setScaleY((float) a.getAnimatedValue());
            });
        }
        animator.setInterpolator(Interpolators.DEFAULT);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                resetView();
            }
        });
        animator.start();
    }

    /** The user did what the hint asks: it stops and is not shown again. */
    public void completeGuide(int guide) {
        if (!isDone(guide)) {
            PreferenceStore.getInstance().putBoolean(KEY_DONE + guide, true);
        }
        stopAnimation();
    }

    public boolean isRunning() {
        return animator != null && animator.isRunning();
    }

    /** Stops a running hint and lets go of the pager (attachTo takes it again). */
    public void release() {
        stopAnimation();
        recyclerView = null;
    }

    public void setActive(boolean active) {
        this.active = active;
        if (!active) {
            stopAnimation();
        }
    }

    public void setVisibleState(boolean visible) {
        this.visible = visible;
        if (!visible) {
            stopAnimation();
        }
    }

    /** The pager was touched: a running hint gives way to the user. */
    public void onUserTouch() {
        stopAnimation();
    }

    /** The user dragged the pager: the swipe hint has done its job. */
    public void onUserSwipe() {
        completeGuide(GUIDE_SWIPE);
    }

    private boolean isDone(int guide) {
        return PreferenceStore.getInstance().getBoolean(KEY_DONE + guide, false);
    }

    private void stopAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        resetView();
    }

    private void resetView() {
        if (animatedView != null) {
            animatedView.setTranslationX(0f);
            animatedView.setScaleX(1f);
            animatedView.setScaleY(1f);
            animatedView = null;
        }
    }

    /** The read-more button of the page that fills the pager, if it shows one. */
    private View findReadMoreButton() {
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        if (!(manager instanceof LinearLayoutManager)) {
            return null;
        }
        int position = ((LinearLayoutManager) manager).findFirstCompletelyVisibleItemPosition();
        View page = position == RecyclerView.NO_POSITION ? null : manager.findViewByPosition(position);
        View button = page == null ? null : page.findViewById(R.id.tv_discover);
        return button != null && button.getVisibility() == View.VISIBLE ? button : null;
    }
}
