/*
 * Tests beacon sending through SourceTrackUtil: a reply with the beacon's tokenInvalidCode sets
 * off one token refresh and one resend, a second such reply ends it, and nothing is sent without
 * privacy consent. setUp stores the config of TestServer.config() directly, so the token rule of
 * source "demo" points at /token without any config request.
 */
package com.transsion.magazineservice.config;

import static com.transsion.magazineservice.TestServer.answer;
import static com.transsion.magazineservice.TestServer.await;
import static com.transsion.magazineservice.TestServer.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.transsion.lockscreen.common.bean.BeaconBean;
import com.transsion.magazineservice.TestServer;

import java.util.Collections;

import okhttp3.mockwebserver.MockResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import prefs.PreferenceStore;

@RunWith(RobolectricTestRunner.class)
public class SourceTrackUtilTest {

    @Before
    public void setUp() throws Exception {
        TestServer.reset();
        TestServer.storeConfig();
        PreferenceStore.getInstance().putBoolean("is_agree_privacy", true);
    }

    private static BeaconBean beacon() {
        BeaconBean beacon = new BeaconBean();
        // postBeacons fills {mgzWpId} and {mgzPosition} from its arguments: "wp7" and "3" give
        // wp=wp7&pos=3.
        beacon.requestUrl = TestServer.base() + "/beacon?wp={mgzWpId}&pos={mgzPosition}";
        beacon.requestSource = "demo";
        beacon.requestType = "GET";
        beacon.requestHeader = Collections.singletonMap("X-Token", "{token}");
        // Compared with the reply's status code, so a 401 counts as an invalid token.
        beacon.tokenInvalidCode = "401";
        return beacon;
    }

    @Test
    public void anInvalidTokenIsRefreshedOnceAndTheBeaconSentAgain() throws Exception {
        answer("/token", "{\"data\":{\"token\":\"tok-2\"}}");
        // Only the refreshed token "tok-2" gets 200, so the first send fails with 401 and the
        // resend after the token fetch succeeds.
        TestServer.HANDLERS.put("/beacon", r -> new MockResponse().setResponseCode("tok-2".equals(r.getHeader("X-Token")) ? 200 : 401));
        SourceTrackUtil.postBeacons("imp", "wp7", Collections.singletonList(beacon()), "3", false, "g");
        assertTrue(await(() -> count("/beacon") == 2));
        assertEquals(1, count("/token"));
        // The resend keeps the filled placeholders of the first request.
        assertEquals("/beacon?wp=wp7&pos=3", TestServer.REQUESTS.get(TestServer.REQUESTS.size() - 1).getPath());
    }

    @Test
    public void aSecondInvalidTokenIsNotRetriedAndNothingGoesOutWithoutPrivacyConsent() throws Exception {
        answer("/token", "{\"data\":{\"token\":\"tok-3\"}}");
        // Every beacon reply is 401, so the resend after the refresh fails too.
        answer("/beacon", new MockResponse().setResponseCode(401));
        SourceTrackUtil.postBeacons("imp", "wp7", Collections.singletonList(beacon()), "3", false, "g");
        assertTrue(await(() -> count("/beacon") == 2));
        // Gives any further retry time to show up; the count must stay at 2.
        TestServer.settle();
        assertEquals(2, count("/beacon"));

        // With consent withdrawn the next postBeacons must send nothing.
        PreferenceStore.getInstance().putBoolean("is_agree_privacy", false);
        SourceTrackUtil.postBeacons("imp", "wp8", Collections.singletonList(beacon()), "3", false, "g");
        TestServer.settle();
        assertEquals(2, count("/beacon"));
    }
}
