/*
 * A horizontal row that inflates settings_item into itself and offers setters for its title,
 * summary and arrow.
 */
package com.transsion.magazineservice.settings.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.transsion.magazineservice.hios.R;

/** A settings row: a title, an optional summary under it, and an arrow at its end. */
public class SettingsItem extends LinearLayout {
    private final TextView mTitle;
    private final TextView mSummary;
    private final View mArrowLayout;

    public SettingsItem(Context context) {
        this(context, null);
    }

    public SettingsItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Set after super, so they override any orientation or gravity given in XML attributes.
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // attachToRoot true makes the layout's views children of this row, so the findViewById
        // calls below find them.
        LayoutInflater.from(context).inflate(R.layout.settings_item, this, true);
        mTitle = findViewById(R.id.settings_item_title);
        mSummary = findViewById(R.id.settings_item_summary);
        mArrowLayout = findViewById(R.id.settings_item_arrow);
    }

    /** View.VISIBLE, INVISIBLE or GONE. */
    public void setArrowLayoutVisibility(int visibility) {
        mArrowLayout.setVisibility(visibility);
    }

    public void setTitleText(String title) {
        mTitle.setText(title);
    }

    /** An empty summary hides its line. */
    public void setSummaryText(String summary) {
        mSummary.setText(summary);
        // TextUtils.isEmpty covers both null and "", so setSummaryText(null) also hides the line.
        mSummary.setVisibility(TextUtils.isEmpty(summary) ? GONE : VISIBLE);
    }
}
