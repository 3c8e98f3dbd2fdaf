package util;

import app.AppContextHolder;

/** Whether the app's storage has room for a download of this many bytes. */
public final class StorageSpace {
    private StorageSpace() {
    }

    public static boolean isSizeAllowed(long bytes) {
        return AppContextHolder.getContext().getFilesDir().getUsableSpace() > bytes;
    }
}
