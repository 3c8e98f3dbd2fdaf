package com.transsion.webviewlibrary.cache;

import java.util.Objects;

/**
 * Stands in for the web view library's preload entry: a page address and the key its cached copy
 * is stored under.
 */
public class PreloadData {
    private final String url;
    private final String key;

    public PreloadData(String url, String key) {
        this.url = url;
        this.key = key;
    }

    public String getUrl() {
        return url;
    }

    public String getKey() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PreloadData)) {
            return false;
        }
        PreloadData that = (PreloadData) o;
        return Objects.equals(url, that.url) && Objects.equals(key, that.key);
    }

    @Override
    public int hashCode() {
        return Objects.hash(url, key);
    }

    @Override
    public String toString() {
        return "PreloadData{" + url + " key=" + key + "}";
    }
}
