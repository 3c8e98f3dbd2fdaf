package com.transsion.brandstyle;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;

import androidx.fragment.app.FragmentActivity;

/**
 * Stand-in for the maker's theme library: the base of the app's fragment screens. What a launch
 * or a new intent asks for runs once the screen is resumed, through
 * handleActionOnCreateOrOnNewIntent, then handlePendingActionOnResume runs on every resume.
 */
public class BaseActivity extends FragmentActivity {
    private boolean actionPending;
    private boolean pendingFromNewIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionPending = true;
        pendingFromNewIntent = false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        actionPending = true;
        pendingFromNewIntent = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (actionPending) {
            actionPending = false;
            handleActionOnCreateOrOnNewIntent(pendingFromNewIntent);
        }
        handlePendingActionOnResume();
    }

    /** The launch's own work: after onCreate (false) or a new intent (true), once resumed. */
    public void handleActionOnCreateOrOnNewIntent(boolean isNewIntent) {
    }

    /** Work for every resume. */
    public void handlePendingActionOnResume() {
    }

    public boolean isScreenOn() {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        return powerManager == null || powerManager.isInteractive();
    }
}
