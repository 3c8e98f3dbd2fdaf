/*
 * Shared helpers for web page tests: build() creates a Robolectric ActivityController and sets
 * Activity's mReferrer on the new instance before any lifecycle step runs. request() and error()
 * return fixed WebResourceRequest and WebResourceError objects to pass to WebViewClient callbacks.
 */
package com.transsion.magazineservice.wallpaper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;

import java.util.Collections;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** What the web page tests share: starting a page as Android does, and the WebView's requests. */
public final class WebPages {
    private WebPages() {
    }

    /** Builds the page for intent with the referrer that Android records for its starter's package. */
    public static <T extends Activity> ActivityController<T> build(Class<T> type, Intent intent, String referrer) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        // This is set before create, so code in onCreate that reads the referrer already gets it.
        ReflectionHelpers.setField(Activity.class, controller.get(), "mReferrer", referrer);
        return controller;
    }

    public static WebResourceRequest request(String url, boolean mainFrame) {
        // Always a GET with a user gesture, no headers and no redirect; only the URL and the
        // main-frame flag change.
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                return mainFrame;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return true;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }

    public static WebResourceError error(int code) {
        return new WebResourceError() {
            @Override
            public int getErrorCode() {
                return code;
            }

            @Override
            public CharSequence getDescription() {
                // The description is "error " followed by the code, for example "error -2" for a
                // code of -2.
                return "error " + code;
            }
        };
    }
}
