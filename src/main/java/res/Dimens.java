/*
 * Copies the app's ribbon dimension ids from R.dimen into fields of the same names. Each value is
 * a resource id, not a pixel size, so it must be resolved through Resources, for example with
 * getDimensionPixelSize, before use.
 */
package res;

import com.transsion.magazineservice.hios.R;

/** The ribbon's dimensions (the app's R values). */
public final class Dimens {
    public static final int ribbon_size = R.dimen.ribbon_size;
    public static final int ribbon_size_location = R.dimen.ribbon_size_location;
    public static final int ribbon_padding_top = R.dimen.ribbon_padding_top;
    public static final int ribbon_padding_bottom = R.dimen.ribbon_padding_bottom;
    public static final int ribbon_low_location_trans_y = R.dimen.ribbon_low_location_trans_y;
    public static final int ribbon_finger_tip_trans_y = R.dimen.ribbon_finger_tip_trans_y;
    public static final int ribbon_finger_low_battery_trans_y = R.dimen.ribbon_finger_low_battery_trans_y;
    public static final int ribbon_bottom_padding = R.dimen.ribbon_bottom_padding;
    public static final int ribbon_bottom_padding_gesture = R.dimen.ribbon_bottom_padding_gesture;
    public static final int ribbon_content_bottom_margin = R.dimen.ribbon_content_bottom_margin;

    /**
     * The class only holds these ids and is never instantiated.
     */
    private Dimens() {
    }
}
