package com.transsion.magazineservice.wallpaper;

import android.content.Intent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import opener.AppOpener;
import webpage.ConfirmDialogHelper;

/**
 * The page for a link that leaves the lockscreen (IntentLauncher.startWebActivityFromSysUi: a
 * TWA page, or a deep link that is not http): once the keyguard is dismissed it opens the first of
 * the deep links that an app handles (with twa also a web link, in the browser), else the article
 * address, and closes; when none opens it shows the article itself. A cancelled unlock closes it.
 */
public class UnlockActivity extends ExploreActivity {

    @Override
    public void initWebView(FrameLayout webContainer) {
        if (addWebView(webContainer)) {
            webContainer.post(this::openOutside);
        }
    }

    private void openOutside() {
        Intent intent = getIntent();
        boolean twa = intent.getBooleanExtra("twa", false);
        List<String> links = new ArrayList<>();
        List<String> deepLinks = intent.getStringArrayListExtra("deepLinks");
        if (deepLinks != null) {
            links.addAll(deepLinks);
        }
        links.add(getCurrentUrl());
        ConfirmDialogHelper.show(this, new ConfirmDialogHelper.Callback() {
            @Override
            public void onConfirm() {
                if (AppOpener.openUrls(UnlockActivity.this, twa, links, null, webView)) {
                    finish();
                } else {
                    startLoading();
                }
            }

            @Override
            public void onCancel() {
                finish();
            }
        });
    }
}
