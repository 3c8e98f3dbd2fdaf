/*
 * Tests OnlineSyncManager against TestServer: the config request and the handling of each reply
 * status, the wallpaper list fetch with its token header and domain blacklist, the interval and
 * ribbon switch replies, and the widget icon download through WorkManager. A config sync starts
 * with checkWpsConfig and runs off the test thread, so each test polls stored preferences or the
 * mapping center with await. reset in setUp re-creates the manager and mapping center, so every
 * test starts with no stored sources.
 */
package com.transsion.magazineservice.creative;

import static com.transsion.magazineservice.TestServer.answer;
import static com.transsion.magazineservice.TestServer.await;
import static com.transsion.magazineservice.TestServer.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.transsion.jsonMapping.bean.SourceKey;
import com.transsion.lockscreen.widget.LeftSlidWidgetMgr;
import com.transsion.lockscreen.wps.online.bean.OnlineWpsParser;
import com.transsion.lockscreen.wps.online.bean.OnlineWpsPath;
import com.transsion.magazineservice.TestServer;

import java.io.File;

import okhttp3.mockwebserver.MockResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import prefs.PreferenceStore;

@RunWith(RobolectricTestRunner.class)
public class OnlineSyncManagerTest {
    private static final String CONFIG = "/adAggreg/lockscreen/api/source/v2";
    private static final String INTERVAL = "/adAggreg/lockscreen/api/interval";
    private final PreferenceStore prefs = PreferenceStore.getInstance();

    @Before
    public void setUp() throws Exception {
        TestServer.reset();
    }

    /**
     * Starts a config sync as the scheduler would, with the same tag.
     */
    private void syncConfig() throws Exception {
        OnlineSyncManager.getInstance().checkWpsConfig("taskScheduleSdkInitTag");
    }

    @Test
    public void configSyncStoresTheSourcesAndTheirRules() throws Exception {
        answer(CONFIG, TestServer.config(200, null));
        syncConfig();
        // The update time is stored only after a successful config, which is why tests wait on it.
        assertTrue(await(() -> prefs.getLong("mgz_online_update_last_time", 0) > 0));
        assertTrue(OnlineSyncManager.getMappingCenter().getMappingConfigMap().containsKey(new SourceKey("demo")));
        // Rules are stored per source as JSON maps: source_interval 1 and totalMaxPv 5 from the
        // config reply.
        assertEquals("{\"demo\":1}", prefs.getString("source_interval", ""));
        assertEquals("{\"demo\":5}", prefs.getString("source_total_max_pv", ""));
        // pre_cache_web 1 in the rules makes this true for "demo".
        assertTrue(OnlineSyncManager.isNeedPreCacheWeb("demo"));
        // body returns the last config request's body, which names the "online" channel.
        assertTrue(TestServer.body(CONFIG).contains("\"channelId\":\"online\""));
    }

    @Test
    public void configStatusNoChangeClearAndErrorEachTakeTheirBranch() throws Exception {
        answer(CONFIG, TestServer.config(200, null));
        syncConfig();
        assertTrue(await(() -> prefs.getLong("mgz_online_update_last_time", 0) > 0));

        // 2001: the stored config stays, a pending locale change is consumed
        prefs.putInt("mgz_focus_config_changed", 1);
        answer(CONFIG, "{\"status\":2001}");
        syncConfig();
        assertTrue(await(() -> !FocusConfigManager.isFocusConfigChanged()));
        assertEquals(1, OnlineSyncManager.getMappingCenter().getMappingConfigMap().size());

        // an unknown status: a failure, no update time is stored
        prefs.putLong("mgz_online_update_last_time", 0);
        answer(CONFIG, "{\"status\":500}");
        syncConfig();
        // Waiting for the third request and then settling proves the 500 reply was handled, not
        // just delayed.
        assertTrue(await(() -> count(CONFIG) == 3));
        TestServer.settle();
        assertEquals(0, prefs.getLong("mgz_online_update_last_time", 0));
        assertEquals(1, OnlineSyncManager.getMappingCenter().getMappingConfigMap().size());

        // 2002: the sources and the channel list are dropped
        prefs.putString("mgz_channel_list", "[{\"id\":\"1\",\"title\":\"a\"}]");
        answer(CONFIG, "{\"status\":2002}");
        syncConfig();
        assertTrue(await(() -> OnlineSyncManager.getMappingCenter().getMappingConfigMap().isEmpty()));
        assertTrue(await(() -> prefs.getString("mgz_channel_list", "").isEmpty()));
    }

    @Test
    public void wallpaperListIsFetchedWithTheTokenAndItsImagesSaved() throws Exception {
        answer(CONFIG, TestServer.config(200, null));
        answer("/token", "{\"data\":{\"token\":\"tok-1\"}}");
        // Two items: w2 links to a blacklisted domain and its image is not answered, w1 gets image
        // data.
        answer("/list", "{\"data\":{\"items\":[{\"id\":\"w1\",\"image\":\"http://SERVER/img/w1.png\",\"link\":\"http://a.example/1\"},"
                + "{\"id\":\"w2\",\"image\":\"http://SERVER/img/w2.png\",\"link\":\"http://blocked.example/2\"}]}}");
        answer("/img/w1.png", "PNGDATA");
        // The blacklist is stored before the sync so the list filter sees it.
        prefs.putString("key_check_black_list", "[\"blocked.example\"]");
        syncConfig();
        File list = new File(OnlineWpsPath.getSourcePath("demo"), OnlineWpsPath.LIST_FILE);
        assertTrue(await(list::isFile));
        // Only w1 survives the blacklist.
        assertEquals(1, OnlineWpsParser.loadOnlineWps("demo").size());
        assertEquals("w1", OnlineWpsParser.loadOnlineWps("demo").get(0).magazine_id);
        // The image file of w1 was downloaded to the saved path.
        assertTrue(new File(OnlineWpsParser.loadOnlineWps("demo").get(0).wallpaperPath).isFile());
        // The {token} placeholder of the list request header is filled from the token reply.
        assertEquals("tok-1", TestServer.REQUESTS.stream().filter(r -> r.getPath().startsWith("/list"))
                .findFirst().get().getHeader("X-Token"));
    }

    @Test
    public void listRequestKeepsTheSpacesAndAsterisksOfItsHeaders() throws Exception {
        answer(CONFIG, TestServer.config(200, null).replace("\"{token}\"", "\"Bearer {token}\",\"Accept\":\"*/*\""));
        answer("/token", "{\"data\":{\"token\":\"tok-1\"}}");
        syncConfig();
        assertTrue(await(() -> count("/list") > 0));
        okhttp3.mockwebserver.RecordedRequest list = TestServer.REQUESTS.stream().filter(r -> r.getPath().startsWith("/list")).findFirst().get();
        // Both header values reach the server unchanged, apart from the filled token.
        assertEquals("Bearer tok-1", list.getHeader("X-Token"));
        assertEquals("*/*", list.getHeader("Accept"));
    }

    @Test
    public void emptyConfigDataFailsWithTheStoredConfig() throws Exception {
        answer(CONFIG, TestServer.config(200, null));
        syncConfig();
        assertTrue(await(() -> prefs.getLong("mgz_online_update_last_time", 0) > 0));
        // A reply with status 200 but an empty data array.
        answer(CONFIG, "{\"status\":200,\"data\":[]}");
        String[] cached = new String[1];
        // Calls the mapping center directly so the callback shows the outcome: only onFail
        // records, and it gets the config stored by the first sync.
        OnlineSyncManager.getMappingCenter().requestConfig("t", "com.transsion.magazineservice.hios.gp", "2", new com.transsion.jsonMapping.MappingCenter.ConfigCallback() {
            public void onPreRequest(String json) { }
            public void onSuccessFirst(String config) { }
            public void onSuccess(String config) { }
            public void onSuccessNoChange(String config) { }
            public void onClearDatas() { }
            public void onFail(int code, int status, String msg, String config, String json) { cached[0] = config; }
        }, null);
        assertTrue(await(() -> cached[0] != null));
        assertTrue(cached[0].contains("\"source\":\"demo\""));
    }

    @Test
    public void intervalIsStoredAndAFailureAfterThreeHoursBlocksTheSources() throws Exception {
        // interval 2 and guideInterval 3 are stored in milliseconds, as 2 × 3,600,000 = 7,200,000
        // and 3 × 3,600,000 = 10,800,000; deleteIdList value "a,b" is stored split into ["a","b"]
        // under "demo".
        answer(INTERVAL, "{\"status\":200,\"data\":{\"interval\":2,\"guideInterval\":3,\"domainBlackList\":[\"bad.example\"],"
                + "\"deleteIdList\":[{\"key\":\"demo\",\"value\":\"a,b\"}],\"version\":\"1.2\"}}");
        OnlineSyncManager.getInstance().requestInterval(true);
        assertTrue(await(() -> !prefs.getString("config_remove_id", "").isEmpty()));
        assertEquals(7_200_000L, prefs.getLong("config_interval", 0));
        assertEquals(10_800_000L, prefs.getLong("guide_interval", 0));
        assertEquals("[\"bad.example\"]", prefs.getString("key_check_black_list", ""));
        assertEquals("{\"demo\":[\"a\",\"b\"]}", prefs.getString("config_remove_id", ""));
        // A successful interval reply leaves the block flag off.
        assertFalse(prefs.getBoolean("mgz_temp_block_display_source", true));

        answer(INTERVAL, new MockResponse().setResponseCode(500));
        // The last config request time is set four hours back, so the failing reply comes after
        // more than three hours and turns the block flag on.
        prefs.putLong("mgz_config_request_time", System.currentTimeMillis() - 4 * 3_600_000L);
        OnlineSyncManager.getInstance().requestInterval(true);
        assertTrue(await(() -> prefs.getBoolean("mgz_temp_block_display_source", false)));
    }

    @Test
    public void ribbonSwitchFollowsTheScaleReply() throws Exception {
        // matched 1 and cctMatched 1 turn on both switches checked below, and the etag passed in
        // is stored as the ribbon switch md5.
        answer("/adAggreg/api/lockscreenScale", "{\"status\":200,\"data\":{\"matched\":1,\"cctMatched\":1}}");
        OnlineSyncManager.getInstance().requestRibbonSwitch(false, "etag-1");
        assertTrue(await(() -> prefs.getBoolean("function_switch_enable_twa_land_page", false)));
        assertTrue(prefs.getBoolean("lockscreen_ribbon_function_switch", false));
        assertEquals("etag-1", prefs.getString("lockscreen_ribbon_switch_md5", ""));
    }

    @Test
    public void pluginConfigDownloadsTheWidgetIcons() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // SynchronousExecutor runs the work on the calling thread once its constraints are met.
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        // One lockscreen plugin whose icon the server answers and whose time window spans the
        // whole day, and no left-slide plugins.
        answer(CONFIG, TestServer.config(200, "{\"lockscreenPlugin\":[{\"icon\":\"http://SERVER/icon/a.png\","
                + "\"displayName\":\"A\",\"startTime\":\"00:00\",\"endTime\":\"23:59\"}],\"leftSlidePlugin\":[]}"));
        answer("/icon/a.png", "ICON");
        syncConfig();
        WorkManager wm = WorkManager.getInstance(context);
        // The download work is only enqueued; it runs once all its constraints are marked met.
        assertTrue(await(() -> workOf(wm) != null));
        WorkManagerTestInitHelper.getTestDriver(context).setAllConstraintsMet(workOf(wm).getId());
        // The left-slide widget list is filled with a local path to the downloaded icon file.
        assertTrue(await(() -> !LeftSlidWidgetMgr.INSTANCE.getLeftSlidWidgets().isEmpty()));
        assertTrue(new File(LeftSlidWidgetMgr.INSTANCE.getLeftSlidWidgets().get(0).getLocalPath()).isFile());
        assertEquals(WorkInfo.State.SUCCEEDED, workOf(wm).getState());
    }

    /**
     * Returns the last WorkInfo of the unique widget download work, or null before it is enqueued;
     * checked exceptions from get are rethrown unchecked.
     */
    private static WorkInfo workOf(WorkManager wm) {
        try {
            return wm.getWorkInfosForUniqueWork("widget_download_work_lockscreen").get().stream()
                    .reduce((a, b) -> b).orElse(null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
