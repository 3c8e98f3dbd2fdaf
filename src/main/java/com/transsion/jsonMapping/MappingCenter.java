/*
 * Turns the stored mapping config into requests and sends their results back. getMappingConfigMap
 * parses the per-scene config only when its text has changed. requestAll walks the sources, holds
 * back each one whose interval has not passed, fetches a token first when the source has a token
 * request but no kept values, and then sends the list request. Every request passes through
 * filled, which fills the templates, and then send, which picks the transport by requestType.
 * ForwardingCallback wraps the caller's callback so the token and list steps can save values or
 * stamp a success time before passing results on.
 */
package com.transsion.jsonMapping;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.transsion.jsonMapping.bean.MappingConfigBean;
import com.transsion.jsonMapping.bean.ResponseBean;
import com.transsion.jsonMapping.bean.SourceKey;
import com.transsion.jsonMapping.bean.SysConfigBean;
import com.transsion.jsonMapping.utils.MappingLog;
import com.transsion.jsonMapping.utils.Utils;
import com.transsion.jsonMapping.work.RequestRuleWork;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.mapping.MappingConfigManager;
import app.mapping.RequestNetUtil;
import prefs.PreferenceStore;

/**
 * The app's mapping part: the config that names the wallpaper sources, each source's rules, and
 * the requests those rules describe.
 *
 * <p>The config (MappingConfigManager stores it per scene) is a JSON array, one object per
 * source: {"source", "request": request, "rules": {...}} ("pushId" and "insiderVersion" in the
 * first). A request is {"requestUrl", "requestType": GET|POST|POST_FORM, "requestHeader": {..},
 * "requestStr": body template (text or JSON), "responseStr": reply mapping (text or JSON)}. The
 * rules hold the source's settings (request_interval in hours between list requests,
 * source_interval: its wallpapers per round of the interleaved list, sourceType, totalMaxPv, ...) and
 * further requests: "token" (its reply mapping names the values kept for the source, e.g.
 * {"fields": {"token": "data.token"}}), "channel_select", "channel_select_post".
 *
 * <p>Templates: {name} in a URL, header or body is replaced by the custom map's value for
 * source+name or name, else the value kept for the source (token), else a device value (gaid,
 * lang, country, timeZone, brand, model, versionCode, versionName, mappingVersion, currentTime,
 * source), else "".
 *
 * <p>Reply mapping: {"list": dotted path to the item array or object (empty: the reply itself),
 * "fields": {target: dotted path in an item}}; without "fields" an item is taken whole.
 */
public class MappingCenter {
    /** attachedKey of a source's main (list) request. */
    public static final int KEY_MAIN = -999;
    /** attachedKey of a token fetched before the list request. */
    public static final int KEY_TOKEN = -998;
    /** attachedKey of a token refreshed on request (refreshCode). */
    public static final int KEY_TOKEN_REFRESH = -997;
    /** attachedKey of a rule's request (requestRules). */
    public static final int KEY_RULE = -996;
    /** onFail types. */
    public static final int TYPE_BLOCKED = 100;
    public static final int TYPE_EMPTY = 101;
    /**
     * send reports a list request with no address under this type.
     */
    public static final int TYPE_FAIL = 102;

    /**
     * Returned by getVersionCode; it is separate from the app versionCode given to the
     * constructor.
     */
    private static final int SDK_VERSION_CODE = 22000;
    /**
     * Preference key of the scene, which is the package given to requestConfig; the scene picks
     * which stored config and plugin config are read.
     */
    private static final String KEY_SCENE = "mapping_config_scene";
    /**
     * Prefix of the preference that holds a source's kept values as one JSON object of strings,
     * followed by the source name.
     */
    private static final String KEY_VALUES = "mapping_values_";
    /**
     * SharedPreferences file of the list-request success times, keyed channel + source +
     * "_request_success_time".
     */
    private static final String SUCCESS_TIME_PREFS = "gplink_sp_file_name";
    /**
     * Matches {name} where name starts with a letter and continues with letters, digits or
     * underscores; {1x} and {a-b} stay in the text as written.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{([A-Za-z][A-Za-z0-9_]*)\\}");

    /**
     * versionCode, versionName and mappingVersion also answer the placeholders of the same names
     * in deviceValue.
     */
    private final int versionCode;
    private final String versionName;
    /**
     * Part of each success-time key, so the same source under another channel keeps its own
     * interval.
     */
    private final String channel;
    private final int mappingVersion;
    /**
     * Checked for every source in requestAll and before each rule or token request, so nothing is
     * sent while it is set.
     */
    private final boolean blocked;
    private final MappingConfigManager configManager;
    /**
     * Read by requestRules without the lock; volatile makes a change from another thread visible
     * there.
     */
    private volatile boolean networkEnhanceEnabled;

    /**
     * The raw config text that configMap was last built from; when the stored text differs, the
     * config is parsed again.
     */
    private String parsedRaw;
    /**
     * Insertion order is config order, and requestAll follows it when sending.
     */
    private LinkedHashMap<SourceKey, MappingConfigBean> configMap = new LinkedHashMap<>();
    /**
     * Maps each source to its rules as JSON text, "{}" when the config item has no rules.
     */
    private Map<String, String> rulesBySource = new HashMap<>();

    public interface ConfigCallback {
        void onPreRequest(String requestJson);

        void onSuccessFirst(String config);

        void onSuccess(String config);

        void onSuccessNoChange(String config);

        void onClearDatas();

        void onFail(int code, int status, String msg, String cachedConfig, String requestJson);
    }

    public interface PluginCallback {
        void onChanged(String pluginConfig, String scene);
    }

    /**
     * The list step listens on onSuccess and the token step on onAttachedRequestSuccess; send
     * itself reports a missing address through onFail for KEY_MAIN and through
     * onAttachedRequestFail for every other key.
     */
    public abstract static class MappingCallback {
        public abstract void onPreRequest(String sysConfig, int key, String source);

        public abstract void onSuccess(SysConfigBean sysConfig, MappingConfigBean mappingConfig, ResponseBean response,
                                       String transparent, Map params);

        public abstract void onFail(String errorCode, String source, int type, String message, String transparent, Map params);

        public abstract void onAttachedRequestSuccess(int key, SysConfigBean sysConfig, MappingConfigBean mappingConfig,
                                                      ResponseBean response, String transparent, Map params);

        public abstract void onAttachedRequestFail(int key, SysConfigBean sysConfig, MappingConfigBean mappingConfig,
                                                   ResponseBean response, String transparent, Map params);

        /**
         * Not abstract: a no-op unless overridden, and ForwardingCallback passes it on.
         */
        public void onFail(SysConfigBean sysConfig, MappingConfigBean mappingConfig,
                           ResponseBean response, Map params) {
        }
    }

    /**
     * @param blocked true when this app's versions are not served: every request then fails
     *                with TYPE_BLOCKED.
     */
    public MappingCenter(int versionCode, String versionName, String channel, int mappingVersion, String configUrl,
                         boolean blocked) {
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.channel = channel;
        this.mappingVersion = mappingVersion;
        this.blocked = blocked;
        // This class only reads what the manager stores per scene, through getMappingConfigMap and
        // getPluginConfig.
        this.configManager = new MappingConfigManager(versionCode, versionName, mappingVersion, configUrl);
    }

    public static int getVersionCode() {
        return SDK_VERSION_CODE;
    }

    /** When set, rule requests wait in WorkManager (RequestRuleWork) for a network. */
    public void setNetworkEnhanceEnabled(boolean enabled) {
        networkEnhanceEnabled = enabled;
    }

    private static String scene() {
        // Before the first requestConfig the scene is "", so the config keys are read without a
        // suffix.
        return PreferenceStore.getInstance().getString(KEY_SCENE, "");
    }

    // ---- config ----

    public void requestConfig(String requestSource, String pkg, String modelType, ConfigCallback callback,
                              PluginCallback pluginCallback) {
        // Stored before the request is made, so the config readers switch to this package's keys
        // even if the request fails.
        PreferenceStore.getInstance().putString(KEY_SCENE, pkg);
        // Wraps the caller's callback only to add the removal in onClearDatas; every other call
        // passes through unchanged.
        configManager.requestConfig(requestSource, pkg, channel, modelType, new ConfigCallback() {
            @Override
            public void onPreRequest(String requestJson) {
                callback.onPreRequest(requestJson);
            }

            @Override
            public void onSuccessFirst(String config) {
                callback.onSuccessFirst(config);
            }

            @Override
            public void onSuccess(String config) {
                callback.onSuccess(config);
            }

            @Override
            public void onSuccessNoChange(String config) {
                callback.onSuccessNoChange(config);
            }

            @Override
            public void onClearDatas() {
                // The server has no source for this device any more: forget the stored config.
                PreferenceStore.getInstance().remove("appTsOnlineConfig" + pkg);
                // The config is removed before the caller hears, so a getMappingConfigMap inside
                // its onClearDatas already parses to no sources.
                callback.onClearDatas();
            }

            @Override
            public void onFail(int code, int status, String msg, String cachedConfig, String requestJson) {
                callback.onFail(code, status, msg, cachedConfig, requestJson);
            }
        }, pluginCallback);
    }

    public String getPluginConfig() {
        // This key has an underscore before the scene; the config key appTsOnlineConfig has none.
        return PreferenceStore.getInstance().getString("appTsOnlinePluginConfig_" + scene(), "");
    }

    /** The configured sources in config order, each with its list request. */
    public synchronized Map<SourceKey, MappingConfigBean> getMappingConfigMap() {
        // Read on every call; parsing happens only when the text has changed since the last parse.
        String raw = PreferenceStore.getInstance().getString("appTsOnlineConfig" + scene(), "");
        // parsedRaw starts null and configMap starts empty, so a config that is absent gives no
        // sources either way.
        if (!TextUtils.equals(raw, parsedRaw)) {
            parseConfig(raw);
            parsedRaw = raw;
        }
        // Callers cannot change the map; a later parse replaces configMap, and a view handed out
        // earlier keeps showing the old contents.
        return Collections.unmodifiableMap(configMap);
    }

    /** The source's rules as JSON text, "" when the source is not configured. */
    public String getMappingRules(String source) {
        // Called for its side effect: it parses again if the stored config changed, so
        // rulesBySource is up to date.
        getMappingConfigMap();
        // The lock is taken again because parseConfig replaces rulesBySource under the same lock.
        synchronized (this) {
            String rules = rulesBySource.get(source);
            return rules == null ? "" : rules;
        }
    }

    /**
     * Builds new maps and swaps both in at the end, so the two always come from the same config
     * text.
     */
    private void parseConfig(String raw) {
        LinkedHashMap<SourceKey, MappingConfigBean> map = new LinkedHashMap<>();
        Map<String, String> rules = new HashMap<>();
        if (!TextUtils.isEmpty(raw)) {
            try {
                JSONArray array = JSON.parseArray(raw);
                for (int i = 0; i < array.size(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    String source = item.getString("source");
                    // An item without a source name is skipped instead of failing the whole
                    // config.
                    if (TextUtils.isEmpty(source)) {
                        continue;
                    }
                    // A missing request still gives a bean with only the source set; send then
                    // fails it for lack of an address.
                    MappingConfigBean bean = toBean(item.getJSONObject("request"), source);
                    map.put(new SourceKey(source), bean);
                    JSONObject r = item.getJSONObject("rules");
                    rules.put(source, r == null ? "{}" : r.toJSONString());
                }
            } catch (RuntimeException e) {
                MappingLog.e("MappingCenter parseConfig " + e);
            }
        }
        configMap = map;
        rulesBySource = rules;
    }

    private static MappingConfigBean toBean(JSONObject request, String source) {
        MappingConfigBean bean = new MappingConfigBean();
        bean.setRequestSource(source);
        if (request == null) {
            return bean;
        }
        bean.setRequestUrl(request.getString("requestUrl"));
        bean.setRequestType(request.getString("requestType"));
        // A template may be given as text or as JSON; textOf turns JSON into its text, so both
        // kinds reach getRequestJsonStr the same way.
        bean.setRequestStr(textOf(request.get("requestStr")));
        bean.setResponseStr(textOf(request.get("responseStr")));
        JSONObject header = request.getJSONObject("requestHeader");
        if (header != null) {
            Map<String, String> headers = new LinkedHashMap<>();
            // Header values become text, so {"n": 1} is sent as "1".
            header.forEach((k, v) -> headers.put(k, String.valueOf(v)));
            bean.setRequestHeader(headers);
        }
        return bean;
    }

    private static String textOf(Object value) {
        if (value == null) {
            return null;
        }
        // An object such as {"a":"{gaid}"} becomes the text {"a":"{gaid}"}, ready for its
        // placeholders to be filled.
        return value instanceof String ? (String) value : JSON.toJSONString(value);
    }

    // ---- templates and reply mapping ----

    public String getRequestJsonStr(String template, String source, Map custom) {
        // A null template stays null, so an absent body or URL is not turned into "".
        if (template == null) {
            return null;
        }
        // Kept values are read from preferences on every call, and filled calls this for the URL,
        // the body and each header.
        Map<String, String> kept = loadValues(source);
        Matcher m = PLACEHOLDER.matcher(template);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String name = m.group(1);
            // Lookup order for source "s1" and name "token": custom "s1token", then custom
            // "token", then the kept token of s1, then deviceValue, else "".
            Object value = custom == null ? null : custom.get(source + name);
            if (value == null && custom != null) {
                value = custom.get(name);
            }
            if (value == null) {
                value = kept.get(name);
            }
            if (value == null) {
                value = deviceValue(name, source);
            }
            // quoteReplacement makes a $ or \ in a value literal text instead of a group
            // reference.
            m.appendReplacement(out, Matcher.quoteReplacement(value == null ? "" : String.valueOf(value)));
        }
        // Copies the text after the last placeholder; a template with no placeholder comes back
        // unchanged.
        m.appendTail(out);
        return out.toString();
    }

    private String deviceValue(String name, String source) {
        switch (name) {
            case "gaid": return Utils.getGAID();
            case "lang": return Utils.getLanguage();
            case "country": return Utils.getCountryCode();
            case "timeZone": return Utils.getTimeZone();
            case "brand": return android.os.Build.BRAND;
            case "model": return android.os.Build.MODEL;
            case "versionCode": return String.valueOf(versionCode);
            case "versionName": return versionName;
            case "mappingVersion": return String.valueOf(mappingVersion);
            // Read once per placeholder, so two {currentTime} in one template can differ.
            case "currentTime": return String.valueOf(System.currentTimeMillis());
            case "source": return source;
            // Unknown names give null, which getRequestJsonStr writes as "".
            default: return null;
        }
    }

    /** The items of a reply under bean's reply mapping; null when the reply is no JSON. */
    public List<Map<String, Object>> getParseMapping(String response, MappingConfigBean bean, String scene) {
        Object root;
        try {
            // OrderedField keeps the reply's key order, so items taken whole keep their keys in
            // reply order.
            root = JSON.parse(response, Feature.OrderedField);
        } catch (RuntimeException e) {
            MappingLog.e("getParseMapping " + scene + ": reply is no JSON " + e);
            return null;
        }
        // A reply that parses to null gives null, the same as a reply that is not JSON.
        if (root == null) {
            return null;
        }
        JSONObject mapping = null;
        // Without a reply mapping, the whole reply is the list node and each item is taken whole.
        if (bean != null && !TextUtils.isEmpty(bean.getResponseStr())) {
            try {
                // A mapping that cannot be parsed fails the whole call instead of falling back to
                // the raw reply.
                mapping = JSON.parseObject(bean.getResponseStr(), Feature.OrderedField);
            } catch (RuntimeException e) {
                MappingLog.e("getParseMapping " + scene + ": bad mapping " + bean.getResponseStr());
                return null;
            }
        }
        // A mapping with no "list" key gives the reply root, because path returns the node for an
        // empty path.
        Object node = mapping == null ? root : path(root, mapping.getString("list"));
        List<Object> items = new ArrayList<>();
        // An array gives one item per element and any other node one item; a path that leads
        // nowhere gives an empty list, not null.
        if (node instanceof JSONArray) {
            items.addAll((JSONArray) node);
        } else if (node != null) {
            items.add(node);
        }
        JSONObject fields = mapping == null ? null : mapping.getJSONObject("fields");
        List<Map<String, Object>> result = new ArrayList<>();
        for (Object item : items) {
            Map<String, Object> out = new LinkedHashMap<>();
            if (fields == null) {
                // Without fields only object items carry data; an array or scalar item becomes an
                // empty map but is still counted.
                if (item instanceof JSONObject) {
                    out.putAll((JSONObject) item);
                }
            } else {
                for (Map.Entry<String, Object> f : fields.entrySet()) {
                    // The field {"token": "data.token"} on the item {"data":{"token":"x"}} puts
                    // token=x; a path that finds nothing leaves the key out.
                    Object value = path(item, String.valueOf(f.getValue()));
                    if (value != null) {
                        out.put(f.getKey(), value);
                    }
                }
            }
            // Every item adds an entry, even an empty map, so the list length equals the item
            // count.
            result.add(out);
        }
        return result;
    }

    /**
     * Each dotted step reads an object key or an array index: "items.0.id" takes the id of the
     * first element, and an index past the end or a step into a scalar gives null.
     */
    private static Object path(Object node, String path) {
        if (TextUtils.isEmpty(path)) {
            return node;
        }
        for (String part : path.split("\\.")) {
            if (node instanceof JSONObject) {
                node = ((JSONObject) node).get(part);
            } else if (node instanceof JSONArray && part.matches("\\d+")) {
                JSONArray array = (JSONArray) node;
                int index = Integer.parseInt(part);
                node = index < array.size() ? array.get(index) : null;
            } else {
                return null;
            }
        }
        return node;
    }

    /**
     * A kept text that cannot be parsed is logged and counts as no values.
     */
    private static Map<String, String> loadValues(String source) {
        Map<String, String> values = new HashMap<>();
        String raw = PreferenceStore.getInstance().getString(KEY_VALUES + source, "");
        if (!TextUtils.isEmpty(raw)) {
            try {
                JSON.parseObject(raw).forEach((k, v) -> values.put(k, String.valueOf(v)));
            } catch (RuntimeException e) {
                MappingLog.e("loadValues " + source + " " + e);
            }
        }
        return values;
    }

    /**
     * Merges into what is already kept, so a reply that maps fewer fields leaves older values in
     * place; values are stored as text, so the number 5 is kept as "5".
     */
    private static void saveValues(String source, Map<String, Object> values) {
        Map<String, String> all = loadValues(source);
        values.forEach((k, v) -> all.put(k, String.valueOf(v)));
        PreferenceStore.getInstance().putString(KEY_VALUES + source, JSON.toJSONString(all));
    }

    private MappingConfigBean filled(MappingConfigBean bean, String source, Map custom) {
        MappingConfigBean out = new MappingConfigBean();
        // A bean without a source takes the requested one; the templates are filled with the
        // requested source either way.
        out.setRequestSource(bean.getRequestSource() == null ? source : bean.getRequestSource());
        out.setRequestType(bean.getRequestType());
        out.setResponseStr(bean.getResponseStr());
        // Works on a copy, so the parsed config bean keeps its placeholders for the next request.
        out.setRequestUrl(getRequestJsonStr(bean.getRequestUrl(), source, custom));
        out.setRequestStr(getRequestJsonStr(bean.getRequestStr(), source, custom));
        if (bean.getRequestHeader() != null) {
            Map<String, String> headers = new LinkedHashMap<>();
            bean.getRequestHeader().forEach((k, v) -> headers.put(k, getRequestJsonStr(v, source, custom)));
            out.setRequestHeader(headers);
        }
        return out;
    }

    private void send(MappingConfigBean bean, MappingCallback callback, String scene, int key, SysConfigBean sys,
                      Map custom) {
        Context context = MappingSdk.getContext();
        String pkg = context.getPackageName();
        String source = bean.getRequestSource();
        // The type is compared in upper case in the root locale, so "post" is sent as a POST; an
        // absent or unknown type is sent as a GET.
        String type = bean.getRequestType() == null ? "GET" : bean.getRequestType().toUpperCase(java.util.Locale.ROOT);
        // A null body becomes "" for the two POST forms; the GET branch sends no body.
        String body = bean.getRequestStr() == null ? "" : bean.getRequestStr();
        if (TextUtils.isEmpty(bean.getRequestUrl())) {
            // RequestNetUtil answers nothing for a POST without address: fail it here.
            ResponseBean empty = new ResponseBean(null, source, 0, scene, pkg);
            // The list step reports through onFail with TYPE_FAIL; token and rule steps get
            // onAttachedRequestFail with a ResponseBean that holds no reply.
            if (key == KEY_MAIN) {
                callback.onFail("0", source, TYPE_FAIL, "no request address", null, custom);
            } else {
                callback.onAttachedRequestFail(key, sys, bean, empty, null, custom);
            }
            return;
        }
        switch (type) {
            case "POST":
                RequestNetUtil.sendPostRequest(context, pkg, bean.getRequestUrl(), body, bean.getRequestHeader(),
                        callback, source, scene, key, sys, bean, null, custom);
                break;
            // POST_FORM goes through sendPostRequestAlt with the same arguments as a plain POST.
            case "POST_FORM":
                RequestNetUtil.sendPostRequestAlt(context, pkg, bean.getRequestUrl(), body, bean.getRequestHeader(),
                        callback, source, scene, key, sys, bean, null, custom);
                break;
            default:
                RequestNetUtil.sendGetRequest(context, pkg, bean.getRequestUrl(), bean.getRequestHeader(),
                        callback, source, scene, key, sys, bean, null, custom);
        }
    }

    // ---- list requests ----

    /** Each configured source whose request interval (rules request_interval, hours, default 1) has passed. */
    public void request(String requestSource, MappingCallback callback, Map custom) {
        requestAll(requestSource, callback, custom, false);
    }

    /** Each configured source, now. */
    public void requestNow(String requestSource, MappingCallback callback, Map custom) {
        requestAll(requestSource, callback, custom, true);
    }

    private SharedPreferences successTimes() {
        // Opened on each use; Android keeps one preferences object per file name.
        return MappingSdk.getContext().getSharedPreferences(SUCCESS_TIME_PREFS, Context.MODE_PRIVATE);
    }

    private void requestAll(String scene, MappingCallback callback, Map custom, boolean now) {
        for (Map.Entry<SourceKey, MappingConfigBean> entry : getMappingConfigMap().entrySet()) {
            String source = entry.getKey().getSource();
            // While blocked, each source is reported separately rather than as one failure for the
            // whole call.
            if (blocked) {
                callback.onFail("0", source, TYPE_BLOCKED, "mapping version not served", null, custom);
                continue;
            }
            JSONObject rules = JSON.parseObject(getMappingRules(source));
            // A request_interval of 6 gives 21,600,000 ms; without the key the interval is one
            // hour, and a value of 0 makes the source due every time.
            long intervalMs = (rules == null || !rules.containsKey("request_interval") ? 1 : rules.getIntValue("request_interval")) * 3_600_000L;
            long last = successTimes().getLong(channel + source + "_request_success_time", 0L);
            // abs also treats a success time in the future, such as after the clock was set back,
            // as recent until the gap reaches the interval.
            if (!now && Math.abs(System.currentTimeMillis() - last) < intervalMs) {
                // A source held back by its interval is reported as TYPE_BLOCKED too, with its own
                // message.
                callback.onFail("0", source, TYPE_BLOCKED, "source interval not passed", null, custom);
                continue;
            }
            // sourceType defaults to 0, and the whole rules text goes into the SysConfigBean.
            SysConfigBean sys = new SysConfigBean(source, rules == null ? 0 : rules.getIntValue("sourceType"),
                    rules == null ? "{}" : rules.toJSONString());
            MappingConfigBean token = tokenBean(source);
            // A token is fetched only when no values are kept yet; later list requests reuse the
            // kept values until refreshCode replaces them.
            if (token != null && loadValues(source).isEmpty()) {
                callback.onPreRequest(sys.toString(), KEY_TOKEN, source);
                // The list request follows the token reply whether that reply succeeded or failed.
                fetchToken(token, source, scene, KEY_TOKEN, sys, custom, callback,
                        () -> requestMain(entry.getValue(), source, scene, sys, custom, callback));
            } else {
                requestMain(entry.getValue(), source, scene, sys, custom, callback);
            }
        }
    }

    private void requestMain(MappingConfigBean bean, String source, String scene, SysConfigBean sys, Map custom,
                             MappingCallback callback) {
        // For the list step onPreRequest carries the SysConfigBean text, while refreshCode passes
        // its tag there.
        callback.onPreRequest(sys.toString(), KEY_MAIN, source);
        send(filled(bean, source, custom), new ForwardingCallback(callback) {
            @Override
            public void onSuccess(SysConfigBean sysConfig, MappingConfigBean mappingConfig,
                                  ResponseBean response, String transparent, Map params) {
                // Only a success stamps the time, so a failed source stays due on the next call;
                // the stamp is written before the caller hears.
                successTimes().edit().putLong(channel + source + "_request_success_time", System.currentTimeMillis()).apply();
                super.onSuccess(sysConfig, mappingConfig, response, transparent, params);
            }
        }, scene, KEY_MAIN, sys, custom);
    }

    private MappingConfigBean tokenBean(String source) {
        JSONObject rules = JSON.parseObject(getMappingRules(source));
        // The token request sits inside the source's rules, in the same shape as a list request.
        JSONObject token = rules == null ? null : rules.getJSONObject("token");
        return token == null ? null : toBean(token, source);
    }

    /** Sends the token request, keeps the values its reply maps to, then runs next (if any). */
    private void fetchToken(MappingConfigBean token, String source, String scene, int key, SysConfigBean sys, Map custom,
                            MappingCallback callback, Runnable next) {
        send(filled(token, source, custom), new ForwardingCallback(callback) {
            @Override
            public void onAttachedRequestSuccess(int key, SysConfigBean sysConfig, MappingConfigBean mappingConfig,
                                                 ResponseBean response, String transparent, Map params) {
                // The reply is read through the token request's own reply mapping, and only the
                // first item's values are kept.
                List<Map<String, Object>> values = getParseMapping(response.getResponse(), mappingConfig, scene);
                // A reply that is not JSON, has no item, or has an item with no mapped field
                // counts as a failure, and nothing is saved.
                if (values == null || values.isEmpty() || values.get(0).isEmpty()) {
                    super.onAttachedRequestFail(key, sysConfig, mappingConfig, response, transparent, params);
                } else {
                    saveValues(source, values.get(0));
                    super.onAttachedRequestSuccess(key, sysConfig, mappingConfig, response, transparent, params);
                }
                // next runs only after the caller has heard the token result.
                if (next != null) {
                    next.run();
                }
            }

            @Override
            public void onAttachedRequestFail(int key, SysConfigBean sysConfig, MappingConfigBean mappingConfig,
                                              ResponseBean response, String transparent, Map params) {
                super.onAttachedRequestFail(key, sysConfig, mappingConfig, response, transparent, params);
                if (next != null) {
                    next.run();
                }
            }
        }, scene, key, sys, custom);
    }

    // ---- rule requests ----

    /** Sends a rule's request (channels, beacons); answers with the attached-request callbacks. */
    public void requestRules(String tag, MappingConfigBean bean, MappingCallback callback, String transparent) {
        // When enqueue returns false, meaning nothing was queued, the request is sent at once
        // instead.
        if (networkEnhanceEnabled && RequestRuleWork.enqueue(MappingSdk.getContext(), tag, bean, callback)) {
            return;
        }
        executeRules(tag, bean, callback);
    }

    /** requestRules without WorkManager (RequestRuleWork runs this). */
    public void executeRules(String tag, MappingConfigBean bean, MappingCallback callback) {
        String source = bean.getRequestSource();
        if (blocked) {
            // A blocked rule request fails at once with a null sysConfig and a ResponseBean that
            // holds no reply.
            callback.onAttachedRequestFail(KEY_RULE, null, bean,
                    new ResponseBean(null, source, 0, tag, MappingSdk.getContext().getPackageName()), null, null);
            return;
        }
        // No custom map is passed, so the rule's placeholders are filled from kept and device
        // values only.
        send(filled(bean, source, null), callback, tag, KEY_RULE, null, null);
    }

    /** Fetches the source's token again (its rules' "token" request) and keeps it. */
    public void refreshCode(String tag, String source, MappingCallback callback, String transparent) {
        MappingConfigBean token = tokenBean(source);
        // A source without a token request fails at once with KEY_TOKEN_REFRESH and a null bean.
        if (token == null || blocked) {
            callback.onAttachedRequestFail(KEY_TOKEN_REFRESH, null, token,
                    new ResponseBean(null, source, 0, tag, MappingSdk.getContext().getPackageName()), null, null);
            return;
        }
        callback.onPreRequest(tag, KEY_TOKEN_REFRESH, source);
        // No next step follows: only the kept values change, and with custom null the token
        // request is filled from kept and device values.
        fetchToken(token, source, tag, KEY_TOKEN_REFRESH, null, null, callback, null);
    }

    /** Passes every call on to the wrapped callback. */
    private static class ForwardingCallback extends MappingCallback {
        /**
         * Subclasses override one step and call super to pass it on; each method forwards, so any
         * call that is not overridden goes straight to target.
         */
        private final MappingCallback target;

        ForwardingCallback(MappingCallback target) {
            this.target = target;
        }

        @Override
        public void onPreRequest(String sysConfig, int key, String source) {
            target.onPreRequest(sysConfig, key, source);
        }

        @Override
        public void onSuccess(SysConfigBean sysConfig, MappingConfigBean mappingConfig,
                              ResponseBean response, String transparent, Map params) {
            target.onSuccess(sysConfig, mappingConfig, response, transparent, params);
        }

        @Override
        public void onFail(String errorCode, String source, int type, String message, String transparent, Map params) {
            target.onFail(errorCode, source, type, message, transparent, params);
        }

        @Override
        public void onAttachedRequestSuccess(int key, SysConfigBean sysConfig, MappingConfigBean mappingConfig,
                                             ResponseBean response, String transparent, Map params) {
            target.onAttachedRequestSuccess(key, sysConfig, mappingConfig, response, transparent, params);
        }

        @Override
        public void onAttachedRequestFail(int key, SysConfigBean sysConfig, MappingConfigBean mappingConfig,
                                          ResponseBean response, String transparent, Map params) {
            target.onAttachedRequestFail(key, sysConfig, mappingConfig, response, transparent, params);
        }

        @Override
        public void onFail(SysConfigBean sysConfig, MappingConfigBean mappingConfig,
                           ResponseBean response, Map params) {
            // The four-argument onFail is forwarded as well, instead of stopping at the base
            // class's no-op.
            target.onFail(sysConfig, mappingConfig, response, params);
        }
    }
}
