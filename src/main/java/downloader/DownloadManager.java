/*
 * Drives one background pass over a wallpaper list. startDownload marks the state tracker busy and
 * walks the list on the io executor. It fetches each pending image with OkHttp into a temporary
 * file and renames that file into place. It then closes the task and the tracker before calling
 * back. Items that arrived are marked, so a later pass skips them.
 */
package downloader;

import android.content.Context;
import android.text.TextUtils;

import com.transsion.lockscreen.wps.online.bean.OnlineWp;
import com.transsion.lockscreen.wps.online.bean.OnlineWpsPath;
import com.transsion.magazineservice.wallpaper.ThreadPools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import listener.DownloadCallback;
import log.Logger;
import network.HttpClients;
import okhttp3.Request;
import okhttp3.Response;
import state.StateTracker;
import task.DownloadTask;

/**
 * Downloads the images of a source's wallpapers that need one (needDownload) from img_url to
 * OnlineWpsPath's file for their img_md5, one after another on the io executor. Success when at
 * least one arrived or none was needed; the task is finished either way.
 */
public final class DownloadManager {
    private static final String TAG = "DownloadManager";
    private static final DownloadManager INSTANCE = new DownloadManager();

    private DownloadManager() {
    }

    public static DownloadManager getInstance() {
        return INSTANCE;
    }

    public void startDownload(Context context, String source, DownloadTask task, List<OnlineWp> wps,
                              DownloadCallback callback) {
        // begin runs on the caller's thread before the work is queued, so the tracker counts the
        // job as busy from now on; the finally block pairs it with end.
        StateTracker.getInstance().begin();
        ThreadPools.ioExecutor.execute(() -> {
            int needed = 0;
            int ok = 0;
            try {
                for (OnlineWp wp : wps) {
                    if (!wp.needDownload) {
                        continue;
                    }
                    needed++;
                    if (download(wp, source)) {
                        wp.needDownload = false;
                        ok++;
                    }
                }
            } finally {
                // Runs even if the loop throws, so the task and tracker are closed; in that case
                // the callback is skipped, because the exception leaves the runnable.
                task.finish();
                StateTracker.getInstance().end();
            }
            Logger.debug(TAG, "source:" + source + " downloaded " + ok + "/" + needed);
            // Example: 3 needed and 0 ok gives onFailure; 3 needed and 1 ok, or 0 needed, gives
            // onSuccess.
            if (needed > 0 && ok == 0) {
                callback.onFailure("no image of " + needed + " arrived");
            } else {
                callback.onSuccess(needed, ok);
            }
        });
    }

    private static boolean download(OnlineWp wp, String source) {
        if (TextUtils.isEmpty(wp.img_url) || TextUtils.isEmpty(wp.img_md5)) {
            return false;
        }
        File dest = new File(OnlineWpsPath.getOnlineImgFilePath(wp.img_md5, source));
        File dir = dest.getParentFile();
        // A missing folder is created; if that fails, the item counts as not downloaded.
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            return false;
        }
        // Writing to a .tmp file and renaming it means dest holds only a complete image.
        File tmp = new File(dest.getPath() + ".tmp");
        Request request = new Request.Builder().url(wp.img_url).get().build();
        try (Response response = HttpClients.client.newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                Logger.debug(TAG, "download " + wp.img_url + " HTTP " + response.code());
                return false;
            }
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(tmp)) {
                byte[] buf = new byte[16 * 1024];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
            }
            return tmp.renameTo(dest);
        } catch (Exception e) {
            Logger.debug(TAG, "download " + wp.img_url + " failed: " + e);
            // A partly written temporary file is removed, so the next pass starts over.
            tmp.delete();
            return false;
        }
    }
}
