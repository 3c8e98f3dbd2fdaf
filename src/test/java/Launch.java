import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import com.transsion.magazineservice.creative.CreativeMgr;
import com.transsion.magazineservice.settings.MgzSettingsActivity;
import com.transsion.magazineservice.wallpaper.MgzWallpaperActivity;
import androidx.work.Configuration;
import androidx.work.WorkManager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * The app's start command: boots MsApp under Robolectric as a device would (the manifest's
 * Application), keeps the main looper running for -Dseconds simulated seconds (default 30), so
 * the scheduler, receivers and workers run, and prints the app's log. -Dscreen=NAME opens a
 * screen after the start (none by default; explore: the article page with -Durl=ADDRESS;
 * wallpaper: the wallpaper screen once the cache holds wallpapers). Point the server calls at the
 * stand-in with -Ddebug.magazine.server=http://localhost:PORT. Run: mvn -q test -Dtest=Launch [-D...]
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = lockscreen.magazine.MagazineManagerTest.SystemWallpaper.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        // A device's clock reads the wall time, as the app's own code does (Robolectric's starts in
        // 1970, so "today" would never be today, and a day's pv would restart at each show).
        android.os.SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // What MsApp logged while Robolectric created it, then everything as it happens.
        ShadowLog.getLogs().forEach(item -> System.out.println(format(item)));
        ShadowLog.clear();
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Launch: " + app.getClass().getName() + " started");
        if (!WorkManager.isInitialized()) {
            // A device's androidx.startup provider initialises WorkManager before the app starts.
            WorkManager.initialize(app, new Configuration.Builder().build());
        }
        System.out.println("Launch: WorkManager initialised");

        String screen = System.getProperty("screen", "");
        switch (screen) {
            case "":
                break;
            case "wallpaper":
                // The wallpaper screen shows what the cache holds: wait (60 s at most) for the sync.
                for (int i = 0; i < 60 && cacheEmpty(); i++) {
                    reportNetwork(app);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                    Thread.sleep(Long.getLong("realMillisPerSecond", 200L));
                }
                Robolectric.buildActivity(MgzWallpaperActivity.class).setup();
                System.out.println("Launch: wallpaper screen open");
                break;
            case "explore":
                openArticle(app, System.getProperty("url", "https://example.org/"));
                break;
            case "lockscreen":
                // The system's lockscreen with the plug-in bound, in this app (see the loop below).
                host.LockscreenHostExample.start(org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get());
                break;
            case "settings":
                Robolectric.buildActivity(MgzSettingsActivity.class).setup();
                System.out.println("Launch: settings screen open");
                break;
            default:
                throw new IllegalArgumentException("unknown screen: " + screen);
        }

        int seconds = Integer.getInteger("seconds", 30);
        for (int i = 0; i < seconds; i++) {
            reportNetwork(app);
            if ("lockscreen".equals(screen) && i % 10 == 9) {
                // The user locks the phone every 10 s: the lockscreen shows its next wallpaper.
                app.sendBroadcast(new android.content.Intent(android.content.Intent.ACTION_SCREEN_OFF));
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // Network and disk work runs on real threads: give it real time too.
            Thread.sleep(Long.getLong("realMillisPerSecond", 200L));
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("Launch: " + seconds + " simulated seconds done");
    }

    /**
     * The article page as the wallpaper screen opens it (IntentLauncher.startExploreActivity):
     * Android records the app's own package as the referrer, which the page's caller check wants.
     */
    private static void openArticle(Application app, String url) {
        com.transsion.lockscreen.wps.online.bean.OnlineWp wp = new com.transsion.lockscreen.wps.online.bean.OnlineWp();
        wp.magazine_id = "launch";
        wp.source = "launch";
        wp.magazine_url = url;
        // started from one of the app's activities, as the wallpaper screen is
        android.app.Activity screen = org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get();
        wps.util.IntentLauncher.startExploreActivity(screen, 0, wp, null);
        android.content.Intent intent = shadowOf(screen).getNextStartedActivity();
        com.transsion.magazineservice.wallpaper.ExploreActivity page = com.transsion.magazineservice.wallpaper.WebPages
                .build(com.transsion.magazineservice.wallpaper.ExploreActivity.class, intent, app.getPackageName()).setup().get();
        System.out.println("Launch: explore page loads " + shadowOf(page.webView).getLastLoadedUrl());
    }

    /**
     * A device's connectivity service tells network listeners (WorkManager's constraint tracker)
     * about the validated default network; Robolectric's keeps quiet, so tell them here.
     */
    private static void reportNetwork(Application app) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        Network network = cm.getActiveNetwork();
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED);
        shadowOf(cm).setNetworkCapabilities(network, caps);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(network, caps);
        }
    }

    private static boolean cacheEmpty() {
        CreativeMgr.getInstance().loadCachedWps();
        // the built-in wallpapers are there from the start
        return CreativeMgr.getInstance().obtainDataSync().first.stream().allMatch(wp -> wp.isBuiltInWp());
    }

    private static String format(ShadowLog.LogItem item) {
        return "LOG " + item.tag + ": " + item.msg + (item.throwable == null ? "" : " " + item.throwable);
    }
}
