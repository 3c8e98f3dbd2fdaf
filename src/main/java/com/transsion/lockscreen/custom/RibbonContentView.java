package com.transsion.lockscreen.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.transsion.lockscreen.widget.WidgetBean;

import lockscreen.ribbon.RibbonUtil;
import wps.util.ColorUtil;

/**
 * The ribbon over the bottom of the wallpaper: a band in the wallpaper's colour with its text, and
 * at its end the current widget (icon and name).
 */
public class RibbonContentView extends FrameLayout {
    private static final float PRESSED_ALPHA = 0.7f;
    private final LinearLayout content;
    private final TextView titleView;
    private final LinearLayout widgetArea;
    private final ImageView widgetIcon;
    private final TextView widgetName;
    private WidgetBean widget;
    private Bundle contentData;

    public RibbonContentView(Context context) {
        this(context, null);
    }

    public RibbonContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        content = new LinearLayout(context);
        content.setGravity(Gravity.CENTER_VERTICAL);
        titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        titleView.setMaxLines(1);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        content.addView(titleView, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        widgetArea = new LinearLayout(context);
        widgetArea.setGravity(Gravity.CENTER_VERTICAL);
        widgetIcon = new ImageView(context);
        widgetArea.addView(widgetIcon, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        widgetName = new TextView(context);
        widgetName.setTextColor(Color.WHITE);
        widgetArea.addView(widgetName, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        widgetArea.setVisibility(GONE);
        content.addView(widgetArea, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Shows the wallpaper's ribbon (a built-in one's description, an online one's caption) and the
     * widget. The band takes the wallpaper's bgRgb, or in
     * ribbon-only mode the colour of the system wallpaper (RibbonUtil); highlight shows the text in
     * bold. Returns (has a background colour, has a widget).
     */
    public Pair<Boolean, Boolean> bindContent(WidgetBean widget, Bundle data, boolean highlight) {
        this.widget = widget;
        this.contentData = data;
        String color = data.getBoolean("only_enable_ribbon_switch") ? RibbonUtil.getRibbonColor() : data.getString("bgRgb");
        int bg = ColorUtil.parseColor(color);
        content.setBackgroundColor(bg);
        titleView.setText(data.getString("description", data.getString("caption")));
        titleView.setTypeface(null, highlight ? Typeface.BOLD : Typeface.NORMAL);
        boolean hasWidget = widget != null;
        widgetArea.setVisibility(hasWidget ? VISIBLE : GONE);
        widgetName.setText(hasWidget ? widget.getDisplayName() : null);
        widgetIcon.setImageBitmap(null);
        return new Pair<>(bg != 0, hasWidget);
    }

    public WidgetBean getWidget() {
        return widget;
    }

    public Bundle getContentData() {
        return contentData;
    }

    public String getMagazineUrl() {
        return contentData == null ? null : contentData.getString("magazine_url");
    }

    public void setWidgetBitmap(Bitmap bitmap) {
        widgetIcon.setImageBitmap(bitmap);
    }

    /** Colour as "#AARRGGBB"; an unreadable one leaves the band clear. */
    public void setBackgroundColor(String color) {
        content.setBackgroundColor(ColorUtil.parseColor(color));
    }

    public void onPressDown() {
        content.setAlpha(PRESSED_ALPHA);
    }

    public void onPressCancel() {
        content.setAlpha(1f);
    }

    public void hideContent() {
        content.setVisibility(INVISIBLE);
    }

    public void showContent() {
        content.setVisibility(VISIBLE);
    }

    /**
     * Lifts the ribbon y pixels above its place. lowBattery: the host's low-battery tip shows
     * below, whose room y already holds.
     */
    public void animateToY(boolean animate, int y, boolean lowBattery) {
        RibbonEventView.moveTo(this, animate, y).start();
    }
}
