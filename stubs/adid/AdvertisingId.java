package adid;

/**
 * Stands in for Google Play services' advertising id client, which this build does not have:
 * there is no advertising id, so the id is empty and ad tracking counts as limited.
 */
public final class AdvertisingId {
    private AdvertisingId() {
    }

    public static String getId() {
        return "";
    }
}
