/*
 * Forwards two touch signals to an optional GuideHelper: the start of each touch gesture and the
 * start of each user drag. With no helper set, it acts as a plain RecyclerView.
 */
package com.transsion.magazineservice.wallpaper.view.recycler;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

import guide.GuideHelper;

/** The wallpaper pager: tells the screen's hints when the user touches or drags it. */
public class MRecycleView extends RecyclerView {
    private GuideHelper guideHelper;

    public MRecycleView(Context context) {
        super(context);
    }

    public MRecycleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MRecycleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setGuideAnimatorWrapper(GuideHelper guideHelper) {
        this.guideHelper = guideHelper;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // getActionMasked strips the pointer index, so only the first finger's ACTION_DOWN counts;
        // the helper hears it before the list handles the event.
        if (guideHelper != null && ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            guideHelper.onUserTouch();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        // Only DRAGGING counts, so a fling settling or a scroll started from code (SETTLING)
        // reports no swipe.
        if (guideHelper != null && state == SCROLL_STATE_DRAGGING) {
            guideHelper.onUserSwipe();
        }
    }
}
