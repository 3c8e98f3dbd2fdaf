package com.transsion.magazineservice.config.bean;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.transsion.jsonMapping.MappingCenter;
import com.transsion.jsonMapping.bean.MappingConfigBean;
import com.transsion.jsonMapping.bean.ResponseBean;
import com.transsion.jsonMapping.bean.SourceKey;
import com.transsion.jsonMapping.bean.SysConfigBean;
import com.transsion.lockscreen.wps.online.bean.OnlineWp;
import com.transsion.magazineservice.creative.OnlineSyncManager;

import fileutil.FileUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A source's list reply as wallpapers: the items its reply mapping yields, as OnlineWp fields,
 * with the source, its type, its share of the interleaved list (rules source_interval) and (when
 * the reply has none) the image's md5 name filled in. Items
 * without id or image are dropped.
 */
public class ResponseBeanWrapper {
    private final SysConfigBean sysConfig;
    private final ResponseBean response;

    public ResponseBeanWrapper(SysConfigBean sysConfig, ResponseBean response) {
        this.sysConfig = sysConfig;
        this.response = response;
    }

    public int getSourceType() {
        return sysConfig.getSourceType();
    }

    public List<OnlineWp> getOnlineWpList() {
        String source = response.getRequestSource();
        MappingCenter center = OnlineSyncManager.getMappingCenter();
        MappingConfigBean bean = center.getMappingConfigMap().get(new SourceKey(source));
        List<Map<String, Object>> items = center.getParseMapping(response.getResponse(), bean, response.getScene());
        JSONObject rules = JSON.parseObject(sysConfig.getRules());
        // how many of this source's wallpapers a round of the interleaved list takes
        int sourceInterval = rules == null || !rules.containsKey("source_interval") ? 1 : rules.getIntValue("source_interval");
        List<OnlineWp> wps = new ArrayList<>();
        if (items == null) {
            return wps;
        }
        for (Map<String, Object> item : items) {
            OnlineWp wp = new JSONObject(item).toJavaObject(OnlineWp.class);
            if (TextUtils.isEmpty(wp.magazine_id) || TextUtils.isEmpty(wp.img_url)) {
                continue;
            }
            wp.source = source;
            wp.sourceType = getSourceType();
            if (wp.sourceInterval <= 0) {
                wp.sourceInterval = sourceInterval;
            }
            if (TextUtils.isEmpty(wp.img_md5)) {
                wp.img_md5 = FileUtil.md5(wp.img_url);
            }
            wps.add(wp);
        }
        return wps;
    }
}
