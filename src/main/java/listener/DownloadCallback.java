package listener;

/** How a source's image download ended: how many were needed and how many arrived. */
public interface DownloadCallback {
    void onSuccess(int downloadCount, int downloadSuccess);

    void onFailure(String errorMessage);
}
