/*
 * Checks for a newer build and, when one exists, shows an in-layout update panel that sends the
 * user to the store listing. checkUpdate asks the Play Core update manager for update info. On an
 * available immediate update, onUpdateInfo posts device details from buildParams to the upgrade
 * endpoint. onSuccess then shows the panel through showUpdate only when the server's data version
 * differs from the one last stored. The panel is a view added to the caller's container rather
 * than a window, and dismiss removes it and cancels the pending request; isShowing needs both
 * container and dialogView, and dismiss clears both, so an instance shows once.
 */
package app.dialog;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import callback.RequestCallback;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.transsion.magazineservice.hios.R;
import com.transsion.magazineservice.wallpaper.bean.UpdateBean;

import log.Logger;

import net.NetManager;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

import prefs.PreferenceStore;

import ad.url.AdUrls;

import util.DeviceInfo;

public class UpdateDialog {

    /**
     * Host that the panel is added to. dismiss sets it to null once the panel has been shown,
     * after which checkUpdate and late network results return early.
     */
    private ViewGroup container;
    /**
     * Inflated panel, non-null only between showUpdate and a dismiss.
     */
    private View dialogView;

    private UpdateDialog(ViewGroup container) {
        this.container = container;
    }

    /**
     * Only way to build an instance; a null container is accepted, and checkUpdate then does
     * nothing.
     */
    public static UpdateDialog create(ViewGroup container) {
        return new UpdateDialog(container);
    }

    private void requestUpdate() {
        // Tagged with this instance so dismiss can cancel the request through cancelTag while it
        // is still in flight.
        NetManager.post(AdUrls.upgradeUrl())
                .tag(this)
                .jsonBody(buildParams())
                .header("Content-Type", "application/json; charset=utf-8")
                .execute(new RequestCallback() {

                    @Override
                    public void onAfter(String result, Exception e) {
                        super.onAfter(result, e);
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        super.onError(call,response,e);
                    }

                    @Override
                    public void onSuccess(String body, Call call, Response response) {
                        // dismiss may have nulled container before the response arrives, and
                        // nothing is shown then.
                        if (container == null) {
                            return;
                        }

                        try {
                            UpdateBean updateBean = JSON.parseObject(body, UpdateBean.class);
                            if (updateBean.getData() != null) {

                                String dataVersion = updateBean.getData().getDataVersion();
                                String version = PreferenceStore.getInstance().getString("key_check_last_version");
                                // Shows each data version at most once: with "4" stored, a
                                // returned "4" does nothing, while a returned "5" shows the panel
                                // and stores "5". The version is stored only after showUpdate
                                // returns, so an exception there leaves it unstored and the next
                                // response tries again.
                                if (!TextUtils.equals(dataVersion, version)) {
                                    showUpdate(updateBean);
                                    PreferenceStore.getInstance().putString("key_check_last_version", dataVersion);
                                }
                            }
                        } catch (Exception e) {
                            // Any parse or display exception is only logged, so no panel appears
                            // and no version is stored.
                            Logger.error("CheckUpdateDialog->", "requestInterval() error : " + e.getMessage());
                        }

                    }


                });

    }

    /**
     * Builds the request body from device details plus fixed version values sent as written. If a
     * put throws, the remaining keys are skipped and the partial object is still returned and
     * sent.
     */
    private JSONObject buildParams() {

        JSONObject params = new JSONObject();
        try {

            params.put("gaid", DeviceInfo.getGaid());

            params.put("lang", DeviceInfo.getLanguage());

            params.put("brand", DeviceInfo.getBrand());

            params.put("mcc", DeviceInfo.getMcc());

            params.put("model", DeviceInfo.getModel());

            params.put("country", DeviceInfo.getCountry());

            params.put("timeZone", DeviceInfo.getTimeZone());

            params.put("currentTime", System.currentTimeMillis());

            params.put("versionCode", 1513013);

            params.put("versionName", "15.1.2.26109");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return params;
    }

    /**
     * Called only when the update-info task succeeds; no failure listener is added, so a failed
     * task leads to nothing. The server is asked only when an update is available and immediate
     * updates are allowed.
     */
    private void onUpdateInfo(AppUpdateInfo appUpdateInfo) {
        Logger.debug("CheckUpdateDialog->", "checkVersionUpdate update callback");
        if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
            requestUpdate();
        }
    }

    private void onCancelClick(View view) {
        dismiss();
    }

    /**
     * Ignored unless the panel is showing and the container's context is an Activity, which
     * openPlayStore needs for the keyguard request and for starting the store.
     */
    private void onUpdateClick(View v) {
        if (isShowing() && container.getContext() instanceof Activity) {
            Activity activity = (Activity) container.getContext();
            openPlayStore(activity);
            // Runs as soon as openPlayStore returns, without waiting for an unlock; the unlock
            // callback holds its own activity reference, so a later unlock still opens the store.
            dismiss();
        }
    }

    private void showUpdate(UpdateBean updateBean) {
        if (updateBean == null || updateBean.getData() == null || container == null) {
            return;
        }
        // attachToRoot is false so the view gets the container's layout params but is added only
        // at the end, after all text and listeners are set.
        dialogView = LayoutInflater.from(container.getContext())
                .inflate(R.layout.layout_dialog_update, container, false);

        FrameLayout bg = dialogView.findViewById(R.id.bg);

        TextView title = dialogView.findViewById(R.id.title);

        TextView version = dialogView.findViewById(R.id.version);

        TextView size = dialogView.findViewById(R.id.size);

        ImageView icon = dialogView.findViewById(R.id.icon);

        TextView detail = dialogView.findViewById(R.id.detail);

        TextView cancel = dialogView.findViewById(R.id.cancel);

        TextView update = dialogView.findViewById(R.id.update);

        UpdateBean.Update data = updateBean.getData();
        title.setText(data.getTitle());
        // Label and value are joined with a colon, so a label Version and code 12 give
        // "Version:12".
        version.setText(dialogView.getContext().getString(R.string.mgz_update_name) + ":" + data.getVersionCode());
        size.setText(dialogView.getContext().getString(R.string.mgz_update_size) + ":" + data.getSize());
        // Glide is bound to the container view, so the load follows that view's lifecycle; the
        // picture is cropped to fill the icon.
        Glide.with(container).load(data.getPictureUrl())
                .centerCrop().into(icon);

        detail.setText(data.getDetails());

        // Lets long details scroll inside the text view instead of growing the panel.
        detail.setMovementMethod(ScrollingMovementMethod.getInstance());

        cancel.setOnClickListener(this::onCancelClick);

        update.setOnClickListener(this::onUpdateClick);

        container.addView(dialogView);
    }

    /**
     * Opens the store listing with a VIEW intent. When the keyguard is locked, the intent starts
     * only after a successful unlock, and a cancelled or failed unlock is only logged. A null
     * KeyguardManager opens nothing.
     */
    private void openPlayStore(Activity activity) {
        KeyguardManager keyguardManager = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguardManager != null) {
            boolean isLocked = keyguardManager.isKeyguardLocked();
            Logger.debug("CheckUpdateDialog->", "isKeyguardLocked:" + isLocked);
            if (isLocked) {
                keyguardManager.requestDismissKeyguard(activity, new KeyguardManager.KeyguardDismissCallback() {
                    @Override
                    public void onDismissCancelled() {
                        super.onDismissCancelled();
                        Logger.debug("CheckUpdateDialog->", "onDismissCancelled");
                    }

                    @Override
                    public void onDismissError() {
                        super.onDismissError();
                        Logger.debug("CheckUpdateDialog->", "onDismissError");
                    }

                    @Override
                    public void onDismissSucceeded() {
                        super.onDismissSucceeded();
                        Logger.debug("CheckUpdateDialog->", "onDismissSucceeded");
                        Intent storeIntent = new Intent("android.intent.action.VIEW");
                        storeIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.transsion.magazineservice.hios"));
                        // Start failures, such as no activity for the VIEW intent, are logged and
                        // not rethrown.
                        try {
                            activity.startActivity(storeIntent);
                        } catch (Exception e) {
                            Logger.debug("CheckUpdateDialog->", "unlock:" + e.getMessage());
                        }
                    }
                });
            } else {
                Intent storeIntent = new Intent("android.intent.action.VIEW");
                storeIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.transsion.magazineservice.hios"));
                try {
                    activity.startActivity(storeIntent);
                } catch (Exception e) {
                    Logger.debug("CheckUpdateDialog->", "unlock:" + e.getMessage());
                }
            }
        }
    }

    /**
     * Entry point. Returns without any request when the container or its context is missing, or
     * when the stored key_need_check_update flag is false.
     */
    public void checkUpdate() {

        if (container == null || container.getContext() == null) {
            return;
        }

        boolean checkUpdate = PreferenceStore.getInstance().getBoolean("key_need_check_update");
        if (!checkUpdate) {
            return;
        }

        AppUpdateManagerFactory.create(container.getContext()).getAppUpdateInfo()
                .addOnSuccessListener(this::onUpdateInfo);

    }

    /**
     * Cancels any pending upgrade request even when nothing is shown. The view is removed and both
     * fields are cleared only while showing, so the instance cannot show again afterwards.
     */
    public void dismiss() {

        NetManager.getInstance().cancelTag(this);

        if (isShowing()) {
            container.removeView(dialogView);
            dialogView = null;
            container = null;
        }
    }

    public boolean isShowing() {
        return dialogView != null && container != null;
    }

}
