/*
 * Magazine item holder whose intro layout width is forced to the given parent width in pixels,
 * after the shared view lookup.
 */
package app.lockscreen.magazine;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class WidthMagazineViewHolder extends MagazineViewHolder{
    public WidthMagazineViewHolder(View itemView, Context context,int parentWidth) {
        super(itemView, context);
        // The cast requires the intro's parent to supply margin layout params.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) introLayout.getLayoutParams();
        layoutParams.width = parentWidth;
        introLayout.setLayoutParams(layoutParams);
    }
}
