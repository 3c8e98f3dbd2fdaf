/*
 * Keeps the magazine channel list and the user's channel selection in PreferenceStore, and syncs
 * both with servers described by each mapping source's rules. A fetch walks the mapping sources
 * until one has a valid channel_select rule, sends that request and stores the parsed channels
 * under mgz_channel_list. The selected subset is stored separately under mgz_channel. Posting the
 * selection uses the first source with a valid channel_select_post rule, puts the selected ids
 * into the request body, and is limited to once per 15 seconds. When slim network enhancement is
 * on, fetch and post are first handed to background workers and run directly only when the
 * worker's enqueue returns false.
 */
package com.transsion.magazineservice.config;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.transsion.jsonMapping.MappingCenter;
import com.transsion.jsonMapping.bean.MappingConfigBean;
import com.transsion.jsonMapping.bean.ResponseBean;
import com.transsion.jsonMapping.bean.SourceKey;
import com.transsion.jsonMapping.bean.SysConfigBean;
import com.transsion.magazineservice.config.bean.ChannelBean;
import com.transsion.magazineservice.config.bean.RulesChannelRequestBean;
import com.transsion.magazineservice.creative.OnlineSyncManager;
import com.transsion.magazineservice.settings.adapter.AdapterChannel;
import com.transsion.magazineservice.work.ChannelRequestWorker;
import com.transsion.magazineservice.work.ChannelSelectedWorker;

import log.Logger;

import org.json.JSONObject;

import prefs.PreferenceStore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ChannelUtil {
    private final static String TAG = "ChannelUtil";
    private static ChannelUtil instance;
    /**
     * Stops channel fetches from overlapping. Every callback clears it, and it counts as stale
     * five minutes after the last request started.
     */
    private boolean requesting = false;
    private long lastRequestTime;
    /**
     * Start time of the last selection post; its initial value of 0 lets the first post through.
     */
    private long lastPostTime = 0;


    /**
     * Builds the post from the first source whose rules hold a valid channel_select_post entry. If
     * no source has one, the bean comes back with only its default fields, and postChannels still
     * passes it to requestRules.
     */
    private MappingConfigBean buildSelectPostBean() {
        MappingConfigBean mappingConfigBean = new MappingConfigBean();
        Map<SourceKey, MappingConfigBean> mappingConfigMap = OnlineSyncManager.getMappingCenter().getMappingConfigMap();
        for (Map.Entry<SourceKey, MappingConfigBean> entry : mappingConfigMap.entrySet()) {
            JSONObject jsonObject = MappingRulesUtil.parseMappingRules(entry.getKey().getSource());
            String channelSelectPost = jsonObject.optString("channel_select_post");
            RulesChannelRequestBean channelRequestBean = null;
            try {
                channelRequestBean = new Gson().fromJson(channelSelectPost, RulesChannelRequestBean.class);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            if (channelRequestBean == null || !channelRequestBean.isValid()) {
                continue;
            }

            mappingConfigBean.setRequestUrl(channelRequestBean.getRequestUrl());
            mappingConfigBean.setRequestType(channelRequestBean.getRequestType());
            mappingConfigBean.setRequestSource(channelRequestBean.getRequestSource());
            mappingConfigBean.setRequestHeader(channelRequestBean.getRequestHeader());
            mappingConfigBean.setResponseStr(channelRequestBean.getResponseStr());
            // The selected id array reaches the request template as mgzSelectChannelId through the
            // custom map.
            Map<String, Object> mapCustom = MgzCustomMap.createSelectChannelParams(buildChannelIdArray());
            String requestJsonStr = OnlineSyncManager.getMappingCenter().getRequestJsonStr(channelRequestBean.getRequestStr(), mappingConfigBean.getRequestSource(), mapCustom);
            mappingConfigBean.setRequestStr(requestJsonStr);
            break;
        }
        return mappingConfigBean;
    }

    /**
     * Turns the stored selection into a bracketed id list; for example, ids 3 and 7 give [3,7],
     * written without quotes. An empty preference or unparseable JSON gives [].
     */
    private String buildChannelIdArray() {
        String selectedJson = PreferenceStore.getInstance().getString("mgz_channel", "");
        StringBuilder postIdArray = new StringBuilder();
        if (!TextUtils.isEmpty(selectedJson)) {
            Gson gson = new Gson();
            List<ChannelBean> list = null;
            try {
                list = gson.fromJson(selectedJson, (new TypeToken<List<ChannelBean>>() {
                }).getType());
            } catch (Throwable e) {
                e.printStackTrace();
            }

            postIdArray.append("[");
            if (list != null) {
                for (ChannelBean channelBean : list) {
                    postIdArray.append(channelBean.getId()).append(",");
                }
                // Drops the trailing comma left by the loop. An empty list appended nothing, so
                // the result stays [].
                if (postIdArray.toString().endsWith(",")) {
                    postIdArray.deleteCharAt(postIdArray.length() - 1);
                }
            }
            postIdArray.append("]");
            Logger.debug(TAG, "setPostIdArray: " + postIdArray.toString());
        }

        // Reached only when the preference was empty, because otherwise the brackets were already
        // written.
        if (TextUtils.isEmpty(postIdArray.toString())) {
            postIdArray.append("[]");
        }
        return postIdArray.toString();
    }

    public static ChannelUtil getInstance() {
        // Creates the single instance lazily under the class lock, so concurrent first calls share
        // one object.
        synchronized (ChannelUtil.class) {
            if (instance == null) {
                instance = new ChannelUtil();
            }
        }
        return instance;
    }

    private void parseAndSaveChannels(MappingConfigBean mappingConfigBean, ResponseBean responseBean) {
        List<ChannelBean> mListChannel = new ArrayList<>();
        // The bean used here is the one handed back by the callback. A null parse result leaves
        // the stored list untouched.
        List<Map<String, Object>> mapList = OnlineSyncManager.getMappingCenter().getParseMapping(responseBean.getResponse(), mappingConfigBean, responseBean.getScene());
        if (mapList == null) {
            return;
        }
        ChannelBean channelBean;
        for (Map<String, Object> subMap : mapList) {
            // Invalid entries are skipped. If none remain, the stored list is removed rather than
            // saved as empty.
            channelBean = new ChannelBean(subMap.entrySet());
            if (!channelBean.isValid()) {
                continue;
            }

            mListChannel.add(channelBean);
        }
        Log.d(TAG, "mListChannel.size(): " + mListChannel.size());
        if (mListChannel.size() > 0) {
            String channelListStr = new Gson().toJson(mListChannel);
            PreferenceStore.getInstance().putString("mgz_channel_list", channelListStr);
        } else {
            PreferenceStore.getInstance().remove("mgz_channel_list");
        }
    }

    private boolean tryRequestChannels(String source) {
        // A request that started more than five minutes ago counts as abandoned, so the flag is
        // cleared even if no callback arrived. Math.abs treats a clock set back by more than five
        // minutes the same way.
        if (Math.abs(System.currentTimeMillis() - lastRequestTime) > 5 * 60 * 1000) {
            requesting = false;
        }
        if (requesting) {
            // Returning true while a request is pending makes requestAllChannels stop, instead of
            // starting a second fetch from another source.
            return true;
        }

        JSONObject jsonObject = MappingRulesUtil.parseMappingRules(source);
        String channelSelectRules = jsonObject.optString("channel_select");
        RulesChannelRequestBean channelRequestBean = null;
        try {
            channelRequestBean = new Gson().fromJson(channelSelectRules, RulesChannelRequestBean.class);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // A source without a valid channel_select rule clears the cached list and returns false,
        // so the caller moves on to the next source.
        if (channelRequestBean == null || !channelRequestBean.isValid()) {
            PreferenceStore.getInstance().remove("mgz_channel_list");
            return false;
        }

        // The flag and timestamp are set before the request is sent, so a call made while it is in
        // flight sees it as pending.
        requesting = true;
        lastRequestTime = System.currentTimeMillis();
        MappingConfigBean configBean = new MappingConfigBean();
        configBean.setRequestUrl(channelRequestBean.getRequestUrl());
        configBean.setRequestType(channelRequestBean.getRequestType());
        configBean.setRequestSource(channelRequestBean.getRequestSource());
        configBean.setRequestHeader(channelRequestBean.getRequestHeader());
        configBean.setResponseStr(channelRequestBean.getResponseStr());
        configBean.setRequestStr(channelRequestBean.getRequestStr());
        // Both success callbacks parse and store the channels. The failure callbacks only clear
        // the flag and keep the previous list.
        OnlineSyncManager.getMappingCenter().requestRules("ChannelUtil", configBean, new MappingCenter.MappingCallback() {
            @Override
            public void onAttachedRequestSuccess(int requestFlag, SysConfigBean mSysBean, MappingConfigBean mappingBean, ResponseBean responseBean, String transparent, Map mapCustom) {
                Log.d(TAG, "requestAndParseChannel onAttachedRequestSuccess");
                requesting = false;
                parseAndSaveChannels(mappingBean, responseBean);
            }

            @Override
            public void onFail(SysConfigBean mSysBean, MappingConfigBean mappingBean, ResponseBean responseBean, Map mapCustom) {
                requesting = false;
            }

            @Override
            public void onAttachedRequestFail(int requestFlag, SysConfigBean mSysBean, MappingConfigBean mappingBean, ResponseBean responseBean, String transparent, Map mapCustom) {
                requesting = false;
            }

            @Override
            public void onPreRequest(String sysConfig, int requestFlag, String source) {
            }

            @Override
            public void onSuccess(SysConfigBean mSysBean, MappingConfigBean mappingBean, ResponseBean responseBean, String transparent, Map mapCustom) {
                Log.d(TAG, "requestAndParseChannel onSuccess");
                requesting = false;
                parseAndSaveChannels(mappingBean, responseBean);
            }

            @Override
            public void onFail(String errorCode, String source, int type, String message, String transparent, Map mapCustom) {
                requesting = false;
            }
        }, null);
        return true;
    }

    /**
     * Stores an empty JSON array, so getSelectedChannels and buildChannelIdArray both see no
     * selection.
     */
    public void resetSelectedChannels() {
        PreferenceStore.getInstance().putString("mgz_channel", "[]");
    }

    /**
     * When the worker's enqueue returns false, the fetch runs right here instead.
     */
    public void fetchChannels() {
        boolean isSlim = PreferenceStore.getInstance().getBoolean("slim_network_enhance_enabled", false);
        if (isSlim) {
            boolean isDealing = ChannelRequestWorker.enqueue();
            if (!isDealing) {
                requestAllChannels();
            }
        } else {
            requestAllChannels();
        }
    }

    /**
     * Sources are tried in the map's iteration order. A source that clears the list and returns
     * false is followed by the next one, which may refill the list.
     */
    public void requestAllChannels() {
        Map<SourceKey, MappingConfigBean> mappingConfigMap = OnlineSyncManager.getMappingCenter().getMappingConfigMap();
        Set<Map.Entry<SourceKey, MappingConfigBean>> entries = mappingConfigMap.entrySet();
        boolean next = false;
        Iterator<Map.Entry<SourceKey, MappingConfigBean>> iterator = entries.iterator();
        // stop at the first source whose channel request was started
        while (!next && iterator.hasNext()) {
            Map.Entry<SourceKey, MappingConfigBean> entry = iterator.next();
            String source = entry.getKey().getSource();
            next = tryRequestChannels(source);
        }
    }

    /**
     * Loads the cached full list, or an empty one if it is missing or unparseable, and marks each
     * item whose id appears in the selection. When the full list holds duplicate ids, only the
     * first match is marked.
     */
    public List getChannelList() {
        List<ChannelBean> channelList = null;
        String channel_list_str = PreferenceStore.getInstance().getString("mgz_channel_list", "");
        //mgz_channel_list
        if (!TextUtils.isEmpty(channel_list_str)) {
            Gson gson = new Gson();
            try {
                channelList = gson.fromJson(channel_list_str, (new TypeToken<List<ChannelBean>>() {
                }).getType());
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        if (channelList == null) {
            channelList = new ArrayList<>();
        }

        List<ChannelBean> selectedChannels = getSelectedChannels();
        for (ChannelBean selectedChannel : selectedChannels) {
            for (ChannelBean channelBean : channelList) {
                if (TextUtils.equals(selectedChannel.getId(), channelBean.getId())) {
                    channelBean.setSelect(true);
                    break;
                }
            }
        }
        return channelList;
    }

    /**
     * Reads the selection with [] as the default and copies it into a new ArrayList, so callers
     * get a list they can change.
     */
    public List getSelectedChannels() {
        String str = PreferenceStore.getInstance().getString("mgz_channel", "[]");
        return new ArrayList<>(JSON.parseArray(JSON.toJSON(str).toString(), ChannelBean.class));
    }

    public void postSelectChannel(String source) {
        Logger.debug(TAG, "channel postSelectChannel");
        boolean isSlim = PreferenceStore.getInstance().getBoolean("slim_network_enhance_enabled", false);
        if (isSlim) {
            boolean isDealing = ChannelSelectedWorker.enqueue(source);
            if (!isDealing) {
                postChannels(source);
            }
        } else {
            postChannels(source);
        }
    }

    public void postChannels(String source) {
        //15秒内，采取忽略
        if (Math.abs(System.currentTimeMillis() - lastPostTime) < 15 * 1000) {
            return;
        }
        // The timestamp is taken before the request, so a failed post still blocks further posts
        // for 15 seconds. Example: posts at 0 s and 20 s go out; a post at 10 s is dropped.
        lastPostTime = System.currentTimeMillis();
        OnlineSyncManager.getMappingCenter().requestRules(source, buildSelectPostBean(), new MappingCenter.MappingCallback() {
            @Override
            public void onPreRequest(String sysConfig, int requestFlag, String source) {
            }

            @Override
            public void onSuccess(SysConfigBean mSysBean, MappingConfigBean mappingBean, ResponseBean responseBean, String transparent, Map mapCustom) {
            }

            @Override
            public void onAttachedRequestSuccess(int requestFlag, SysConfigBean mSysBean, MappingConfigBean mappingBean, ResponseBean responseBean, String transparent, Map mapCustom) {
                Logger.debug(TAG, "channel onAttachedRequestSuccess");
                // Only the attached-request success clears MGZ_NEED_POST_CHANNEL; every other
                // outcome leaves the flag as it was.
                PreferenceStore.getInstance().putBoolean("MGZ_NEED_POST_CHANNEL", false);
            }

            @Override
            public void onAttachedRequestFail(int requestFlag, SysConfigBean mSysBean, MappingConfigBean mappingBean, ResponseBean responseBean, String transparent, Map mapCustom) {
                Logger.debug(TAG, "onAttachedRequestFail");
            }

            @Override
            public void onFail(String errorCode, String source, int type, String message, String transparent, Map mapCustom) {
            }
        }, null);
    }

    /**
     * Saves only the adapter items marked as selected, replacing the whole previous selection.
     */
    public void saveSelectedChannels(AdapterChannel adapterChannel) {
        List<ChannelBean> list = new ArrayList<>();
        List<ChannelBean> listChannel = adapterChannel.getListChannel();
        for (ChannelBean channelBean : listChannel) {
            if (channelBean.isSelect()) {
                list.add(channelBean);
                channelBean.getTitle();
            }
        }
        PreferenceStore.getInstance().putString("mgz_channel", JSON.toJSONString(list));
    }
}
