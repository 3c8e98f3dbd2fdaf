package com.transsion.brandstyle;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.view.Window;

/**
 * Stand-in for the maker's theme library: the base of the app's plain (non-fragment) screens.
 * It gives light screens dark status-bar icons and lets the screen lay out its content below the
 * status bar (setContentPaddingTop), on plain Android.
 */
public class BaseThemeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        if (forceLight()) {
            View decor = window.getDecorView();
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        setContentPaddingTop(window);
    }

    /** Whether the screen stays light whatever the system's dark mode. */
    protected boolean forceLight() {
        return false;
    }

    /** Called once the window exists, to keep the content clear of the status bar. */
    protected void setContentPaddingTop(Window window) {
        window.getDecorView().setFitsSystemWindows(true);
    }

    public boolean isScreenOn() {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        return powerManager == null || powerManager.isInteractive();
    }
}
