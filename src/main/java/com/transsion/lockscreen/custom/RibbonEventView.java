package com.transsion.lockscreen.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.FrameLayout;

import res.Ids;

/**
 * The ribbon's touch layer, laid by the plug-in over the ribbon in the host's container. Its
 * ribbon_control part is the widget's; taps are not taken while the ribbon moves.
 */
public class RibbonEventView extends FrameLayout {
    private static final long MOVE_MS = 300;

    /** Told when a touch goes down on the ribbon and when it ends. */
    public interface OnDownCancelListener {
        void onDown();

        void onCancel();
    }

    private OnDownCancelListener onDownCancelListener;
    private ViewGroup container;
    private boolean moving;

    public RibbonEventView(Context context) {
        this(context, null);
    }

    public RibbonEventView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnDownCancelListener(OnDownCancelListener listener) {
        onDownCancelListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (onDownCancelListener != null) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                onDownCancelListener.onDown();
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                onDownCancelListener.onCancel();
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /** The host's view that holds the ribbon: once laid out, the ribbon is never lifted out
     * of it. */
    public void bindContainer(ViewGroup container) {
        this.container = container;
    }

    /**
     * Lifts the ribbon y pixels above its place, at most to the container's top. lowBattery: the
     * host's low-battery tip shows below, whose room y already holds.
     */
    public void animateToY(boolean animate, int y, boolean lowBattery) {
        int room = container == null ? 0 : container.getHeight() - getHeight();
        moving = animate;
        moveTo(this, animate, room > 0 ? Math.min(y, room) : y).withEndAction(() -> moving = false).start();
    }

    /** While the ribbon moves, its touch layer (the control view) is in the way of taps. */
    public boolean isControlViewShown() {
        return moving;
    }

    public void setWidgetShown(boolean shown) {
        View control = findViewById(Ids.ribbon_control);
        if (control != null) {
            control.setVisibility(shown ? VISIBLE : GONE);
        }
    }

    /** The animation that lifts the view y pixels, not started. */
    static ViewPropertyAnimator moveTo(View view, boolean animate, int y) {
        return view.animate().translationY(-y).setDuration(animate ? MOVE_MS : 0);
    }
}
