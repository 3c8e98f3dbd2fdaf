package com.transsion.magazineservice.settings.adapter;

import com.transsion.magazineservice.config.bean.ChannelBean;

import java.util.ArrayList;
import java.util.List;

/** The channel list as the channel settings show it, with the user's choices marked. */
public class AdapterChannel {
    private final List<ChannelBean> listChannel;

    public AdapterChannel(List<ChannelBean> listChannel) {
        this.listChannel = listChannel == null ? new ArrayList<>() : listChannel;
    }

    public List<ChannelBean> getListChannel() {
        return listChannel;
    }
}
