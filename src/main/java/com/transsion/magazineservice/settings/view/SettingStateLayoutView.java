package com.transsion.magazineservice.settings.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import s2.a_2;

import t2.b_2;

public class SettingStateLayoutView extends RelativeLayout {

    private b_2 mCallback;
    private a_2.a_3 mAodOb;

    public SettingStateLayoutView(Context context) {
        super(context);
    }

    public SettingStateLayoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SettingStateLayoutView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SettingStateLayoutView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Forwards each screen state change to the callback; nothing happens after releaseCallback
     * until a new one is set.
     */
    @Override
    public void onScreenStateChanged(int screenState) {
        super.onScreenStateChanged(screenState);

        if (mCallback != null) {
            mCallback.a(screenState);
        }
    }

    public void releaseCallback() {
        mCallback = null;
        if (mAodOb != null) {
            a_2.b(this, mAodOb);
        }
    }

    /**
     * a_2.a is called only on the first call while mAodOb is null; later calls just replace
     * mCallback.
     */
    public void setScreenStateCallback(b_2 callback) {
        mCallback = callback;
        if (mAodOb == null) {
            mAodOb = a_2.a(this, callback);
        }
    }
}
