/*
 * Holds one download's identity and a finished flag. buildKey joins source, country and language
 * with underscores, and finish marks the download done for isFinished to report.
 */
package task;

/** One source's image download, keyed by source, country and language. */
public class DownloadTask {
    public enum TriggerType { AUTO, MANUAL }

    public enum DownloadSource { MGZ_WP_DOWNLOAD }

    private final String key;
    private final TriggerType triggerType;
    private final DownloadSource downloadSource;
    /**
     * volatile, so a finish() made on one thread is seen by other threads that poll isFinished
     * without a lock.
     */
    private volatile boolean finished;

    public DownloadTask(String key, TriggerType triggerType, DownloadSource downloadSource) {
        this.key = key;
        this.triggerType = triggerType;
        this.downloadSource = downloadSource;
    }

    /**
     * For example, ("mgz", "US", "en") gives "mgz_US_en"; a null part appears as the text "null".
     */
    public static String buildKey(String source, String country, String language) {
        return source + "_" + country + "_" + language;
    }

    public String getKey() {
        return key;
    }

    public boolean isFinished() {
        return finished;
    }

    public void finish() {
        finished = true;
    }

    @Override
    public String toString() {
        return "DownloadTask{" + key + " " + triggerType + " " + downloadSource + " finished=" + finished + "}";
    }
}
