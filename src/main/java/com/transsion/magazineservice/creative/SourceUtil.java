/*
 * Reads source settings. It joins the names of the mapping center's source keys into one
 * comma-separated string, and it looks up a source's numeric type in the source_type JSON
 * preference.
 */
package com.transsion.magazineservice.creative;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.transsion.jsonMapping.bean.SourceKey;

import log.Logger;

import java.util.Set;

public abstract class SourceUtil {
    private static final String TAG = "SourceUtil";

    /**
     * Null keys and empty names are skipped. Order follows the key set's iteration, and no sources
     * give "".
     */
    public static String getSourceNames() {
        StringBuilder builder = new StringBuilder();
        Set<SourceKey> sourceKeys = OnlineSyncManager.getMappingCenter().getMappingConfigMap().keySet();
        for (SourceKey sourceKey : sourceKeys) {
            if (sourceKey == null) {
                continue;
            }
            String source = sourceKey.getSource();
            if (TextUtils.isEmpty(source)) {
                continue;
            }
            builder.append(source).append(",");
        }
        if (builder.length() > 0) {
            // Drops the trailing comma left by the loop.
            builder.setLength(builder.length() - 1);
        }
        String sources = builder.toString();
        Logger.debug(TAG, "getSourceNames:" + sources);
        return sources;
    }

    /**
     * Returns -1 when the preference is empty or fails to parse. A source missing from valid JSON
     * returns 0, so callers can tell the two cases apart.
     */
    public static int getSourceType(String sourceName) {
        String stJson = prefs.PreferenceStore.getInstance().getString("source_type", "");
        if (!TextUtils.isEmpty(stJson)) {
            try {
                JSONObject object = JSON.parseObject(stJson, Feature.OrderedField);
                return object.getIntValue(sourceName);
            } catch (Exception e) {
            }
        }
        return -1;
    }
}
