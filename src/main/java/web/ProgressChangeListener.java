package web;

/** Told the loading progress (0 to 100) of a WebView made by wps.util.UrlUtils.createWebView. */
public interface ProgressChangeListener {
    void onProgressChanged(int newProgress);
}
