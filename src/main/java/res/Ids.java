package res;

import com.transsion.magazineservice.hios.R;

/** The view ids of the lockscreen plug-in (the app's R values). */
public final class Ids {
    public static final int ls_host = R.id.ls_host;
    public static final int ribbon_content = R.id.ribbon_content;
    public static final int ribbon_control = R.id.ribbon_control;

    private Ids() {
    }
}
