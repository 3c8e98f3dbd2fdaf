/*
 * Shows the about screen: a back button that closes it and a horizontal list of screenshots from
 * AdapterAboutUs, spaced by ItemDecorationAbout.
 */
package com.transsion.magazineservice.settings;

import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.transsion.brandstyle.BaseThemeActivity;
import com.transsion.magazineservice.hios.R;
import com.transsion.magazineservice.settings.adapter.AdapterAboutUs;
import com.transsion.magazineservice.settings.view.ItemDecorationAbout;

/** About the magazine: a row of screenshots of the app, scrolled sideways. */
public class AboutUsActivity extends BaseThemeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, or they return null.
        setContentView(R.layout.activity_about_us);
        findViewById(R.id.about_back).setOnClickListener(v -> finish());
        RecyclerView screenshots = findViewById(R.id.about_screenshots);
        // false means not reversed, so items run from the start edge.
        screenshots.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        screenshots.addItemDecoration(new ItemDecorationAbout(this));
        screenshots.setAdapter(new AdapterAboutUs(this));
    }
}
