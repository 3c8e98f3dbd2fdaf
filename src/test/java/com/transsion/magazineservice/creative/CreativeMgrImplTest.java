/*
 * Tests CreativeMgr's wallpaper cache with three sources stored in preferences. Wallpapers are
 * written through onOnlineWpsChanged, and save waits until the list file holds them, since saving
 * runs off the test thread. obtain reloads and returns two lists. The first holds the shown type 0
 * wallpapers, and the second holds type 1 and 2 wallpapers while their summed showPv stays under
 * the source's limit in source_total_max_pv. Like, hide and palette data are checked on the saved
 * lists.
 */
package com.transsion.magazineservice.creative;

import static com.transsion.magazineservice.TestServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.util.Pair;

import com.transsion.lockscreen.wps.online.bean.OnlineWp;
import com.transsion.lockscreen.wps.online.bean.OnlineWpsParser;
import com.transsion.lockscreen.wps.online.bean.OnlineWpsPath;
import com.transsion.magazineservice.TestServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import prefs.PreferenceStore;

@RunWith(RobolectricTestRunner.class)
public class CreativeMgrImplTest {
    /**
     * The shared preference store that both setUp and the code under test read.
     */
    private final PreferenceStore prefs = PreferenceStore.getInstance();

    @Before
    public void setUp() throws Exception {
        TestServer.reset();
        // sources "normal" (type 0), "direct" (type 2) and "restricted" (type 1), capped by their total pv
        prefs.putString("mapping_config_scene", "t");
        prefs.putString("appTsOnlineConfigt", "[{\"source\":\"normal\",\"request\":{}},{\"source\":\"direct\",\"request\":{}},"
                + "{\"source\":\"restricted\",\"request\":{}}]");
        // The block flag off, so restricted wallpapers can appear unless a test turns it on.
        prefs.putBoolean("mgz_temp_block_display_source", false);
    }

    /**
     * Builds a wallpaper shown today, with its md5 set to its id, and writes a real 8 by 12 PNG at
     * its path so the palette can be computed.
     */
    private static OnlineWp wp(String source, String id, int sourceType, int showPv) throws Exception {
        OnlineWp wp = new OnlineWp();
        wp.source = source;
        wp.magazine_id = id;
        wp.sourceType = sourceType;
        wp.showPv = showPv;
        wp.sourceInterval = 1;
        // shown today by the device's clock (Robolectric's, which android code reads)
        wp.lastShowTime = android.icu.util.Calendar.getInstance().getTimeInMillis();
        wp.img_md5 = id;
        wp.wallpaperPath = OnlineWpsPath.getOnlineImgFilePath(id, source);
        new File(wp.wallpaperPath).getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(wp.wallpaperPath)) {
            Bitmap.createBitmap(8, 12, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return wp;
    }

    private static Pair<List<OnlineWp>, List<OnlineWp>> obtain() throws Exception {
        // Reloading first makes the result reflect the files and preferences as they stand now.
        CreativeMgr.getInstance().reloadWps();
        return CreativeMgr.getInstance().obtainDataSync();
    }

    private static void save(String source, OnlineWp... wps) throws Exception {
        CreativeMgr.getInstance().onOnlineWpsChanged(Arrays.asList(wps), source);
        File list = new File(OnlineWpsPath.getSourcePath(source), OnlineWpsPath.LIST_FILE);
        // Parses the list file on each poll, because a file that exists may not yet hold every
        // wallpaper.
        assertTrue(await(() -> list.isFile() && OnlineWpsParser.parseOnlineWps(read(list)).size() == wps.length));
    }

    private static String read(File file) {
        try {
            return new String(java.nio.file.Files.readAllBytes(file.toPath()));
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    public void cacheSavesColoursAndKeepsLikeHideAndPv() throws Exception {
        save("normal", wp("normal", "n1", 0, 0), wp("normal", "n2", 0, 0));
        OnlineWp saved = OnlineWpsParser.loadOnlineWps("normal").get(0);
        // Saving computes the palette colours and marks them with palette version 1.
        assertNotNull(saved.bgRgb);
        assertEquals(1, saved.paletteVersion);

        assertEquals(2, obtain().first.size());
        CreativeMgr.getInstance().updateLikeState("normal", "n1", true);
        CreativeMgr.getInstance().updateShowState("normal", "n2", false);
        // The hide state is written asynchronously, so this waits for it; the like state is
        // checked after.
        assertTrue(await(() -> prefs.getString("mgz_hide_ids", "").contains("n2")));
        assertTrue(prefs.getString("mgz_like_ids", "").contains("n1"));
        // a hidden wallpaper leaves the cache when it is read again
        List<OnlineWp> shown = obtain().first;
        assertEquals(1, shown.size());
        // The one left is n1, carrying the like state set above.
        assertTrue(shown.get(0).tmpLikeState);
    }

    @Test
    public void paletteSamplesTheCentredScreenOfAnImageOfAnotherShape() {
        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        // The expected size is the width limit by the longest display side; a square image twice
        // that side must come out at exactly w by h.
        int w = util.DeviceInfo.getWidthLimit(context);
        int h = Math.max(util.DeviceInfo.getDisplayWidth(context), util.DeviceInfo.getDisplayHeight(context));
        Bitmap screen = PaletteBitmapUtil.createScreenBitmap(context, Bitmap.createBitmap(2 * h, 2 * h, Bitmap.Config.ARGB_8888));
        assertEquals(w + "x" + h, screen.getWidth() + "x" + screen.getHeight());
    }

    @Test
    public void directWallpapersStopAtTheSourcesTotalPv() throws Exception {
        // The normal wallpapers fill the first list; d1 and d2 have showPv 2 and 1, 3 in all.
        save("normal", wp("normal", "a1", 0, 0), wp("normal", "a2", 0, 0));
        save("direct", wp("direct", "d1", 2, 2), wp("direct", "d2", 2, 1));
        prefs.putString("source_total_max_pv", "{\"direct\":4}");
        // With a limit of 4, the sum of 3 is below it and both direct wallpapers are returned.
        assertEquals(2, obtain().second.size());

        prefs.putString("source_total_max_pv", "{\"direct\":3}");
        // With a limit of 3 the sum reaches it and no direct wallpaper is returned.
        assertEquals(0, obtain().second.size());
    }

    @Test
    public void restrictedWallpapersStopAtTheSourcesTotalPvAndWhileOffline() throws Exception {
        save("normal", wp("normal", "a1", 0, 0), wp("normal", "a2", 0, 0));
        // r1 has showPv 1, below a limit of 2, so it appears in the second list.
        save("restricted", wp("restricted", "r1", 1, 1));
        prefs.putString("source_total_max_pv", "{\"restricted\":2}");
        Pair<List<OnlineWp>, List<OnlineWp>> shown = obtain();
        assertEquals(2, shown.first.size());
        assertEquals("r1", shown.second.get(0).getId());

        prefs.putString("source_total_max_pv", "{\"restricted\":1}");
        // A limit of 1 is reached by showPv 1, so the second list is empty.
        assertEquals(0, obtain().second.size());
        prefs.putString("source_total_max_pv", "{\"restricted\":5}");
        prefs.putBoolean("mgz_temp_block_display_source", true);
        // A limit of 5 would allow r1, but the block flag alone empties the second list.
        assertEquals(0, obtain().second.size());
    }
}
