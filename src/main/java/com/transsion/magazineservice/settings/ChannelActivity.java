package com.transsion.magazineservice.settings;

import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.transsion.brandstyle.BaseThemeActivity;
import com.transsion.magazineservice.config.ChannelUtil;
import com.transsion.magazineservice.hios.R;
import com.transsion.magazineservice.settings.adapter.AdapterChannel;

import prefs.PreferenceStore;

/**
 * The channel subscription: the channels the server offers (stored by ChannelUtil), with the
 * user's choice marked. Each change is saved at once and marked for posting; the magazine screen
 * posts it to the server the next time it opens (MGZ_NEED_POST_CHANNEL).
 */
public class ChannelActivity extends BaseThemeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel);
        findViewById(R.id.channel_back).setOnClickListener(v -> finish());
        AdapterChannel adapter = new AdapterChannel(ChannelUtil.getInstance().getChannelList());
        adapter.setOnSelectChanged(() -> {
            ChannelUtil.getInstance().saveSelectedChannels(adapter);
            PreferenceStore.getInstance().putBoolean("MGZ_NEED_POST_CHANNEL", true);
        });
        RecyclerView list = findViewById(R.id.channel_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
    }
}
