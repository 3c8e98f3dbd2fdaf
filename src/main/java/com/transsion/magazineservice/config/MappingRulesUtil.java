/*
 * Fetches a mapping source's rules string from the mapping center and parses it. When the source
 * or the rules are empty, or the JSON is invalid, it returns an empty JSONObject instead of null,
 * so callers' optString calls give empty strings for missing keys.
 */
package com.transsion.magazineservice.config;

import android.text.TextUtils;

import com.transsion.magazineservice.creative.OnlineSyncManager;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class MappingRulesUtil {

    public static JSONObject parseMappingRules(String mappingSource) {
        JSONObject rules = new JSONObject();
        if (!TextUtils.isEmpty(mappingSource)) {
            String mappingRules = OnlineSyncManager.getMappingCenter().getMappingRules(mappingSource);
            if (!TextUtils.isEmpty(mappingRules)) {
                try {
                    rules = new JSONObject(mappingRules);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return rules;
    }
}
