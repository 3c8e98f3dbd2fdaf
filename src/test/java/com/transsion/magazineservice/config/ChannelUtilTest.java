/*
 * Checks the channel flow against TestServer: a config sync whose source has channel_select rules
 * fetches and stores the channel list, a stored choice marks the matching channel as selected, and
 * a pending post sends the chosen ids once and clears its flag.
 */
package com.transsion.magazineservice.config;

import static com.transsion.magazineservice.TestServer.answer;
import static com.transsion.magazineservice.TestServer.await;
import static com.transsion.magazineservice.TestServer.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.transsion.magazineservice.TestServer;
import com.transsion.magazineservice.config.bean.ChannelBean;
import com.transsion.magazineservice.creative.OnlineSyncManager;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import prefs.PreferenceStore;

@RunWith(RobolectricTestRunner.class)
public class ChannelUtilTest {

    @Before
    public void setUp() throws Exception {
        TestServer.reset();
    }

    @Test
    public void channelsAreFetchedAfterTheConfigAndTheChoicePosted() throws Exception {
        answer("/adAggreg/lockscreen/api/source/v2", TestServer.config(200, null));
        // The third entry has no name; getChannelList is expected to return only the two named
        // ones.
        answer("/channel", "{\"data\":[{\"id\":\"12\",\"name\":\"Nature\"},{\"id\":\"34\",\"name\":\"Travel\"},{\"id\":\"56\"}]}");
        answer("/channel/select", "{\"code\":0}");
        OnlineSyncManager.getInstance().checkWpsConfig("taskScheduleSdkInitTag");
        assertTrue(await(() -> !PreferenceStore.getInstance().getString("mgz_channel_list", "").isEmpty()));

        // The stored choice holds id 34, which is the second channel, index 1.
        PreferenceStore.getInstance().putString("mgz_channel", "[{\"id\":\"34\",\"title\":\"Travel\"}]");
        List<ChannelBean> channels = ChannelUtil.getInstance().getChannelList();
        assertEquals(2, channels.size());
        assertTrue(channels.get(1).isSelect());

        // Setting this flag makes postSelectChannel send; its change to false marks the post as
        // done.
        PreferenceStore.getInstance().putBoolean("MGZ_NEED_POST_CHANNEL", true);
        ChannelUtil.getInstance().postSelectChannel("test");
        assertTrue(await(() -> !PreferenceStore.getInstance().getBoolean("MGZ_NEED_POST_CHANNEL", true)));
        // The {mgzSelectChannelId} placeholder of requestStr becomes the list of chosen ids, here
        // [34].
        assertEquals("{\"channels\":[34]}", TestServer.body("/channel/select"));
        assertEquals(1, count("/channel/select"));
    }
}
