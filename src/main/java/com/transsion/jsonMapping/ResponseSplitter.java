package com.transsion.jsonMapping;

import androidx.core.util.Pair;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Splits the config reply into its config part (the reply without "plugin") and its plug-in part
 * (the value of "plugin" as JSON text, null when absent). A reply that is no JSON object is all
 * config part.
 */
public final class ResponseSplitter {
    public static final String PLUGIN_KEY = "plugin";

    private ResponseSplitter() {
    }

    public static Pair<String, String> split(String response) {
        if (response == null) {
            return new Pair<>(null, null);
        }
        try {
            JSONObject root = new JSONObject(response);
            Object plugin = root.remove(PLUGIN_KEY);
            String pluginText = plugin == null || plugin == JSONObject.NULL ? null : plugin.toString();
            return new Pair<>(root.toString(), pluginText);
        } catch (JSONException e) {
            return new Pair<>(response, null);
        }
    }
}
