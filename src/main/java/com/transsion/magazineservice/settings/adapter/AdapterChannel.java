/*
 * Binds the ChannelBean list to rows of a title and a check box. The adapter shares the caller's
 * list rather than copying it, so toggling a row changes the bean itself, and getListChannel hands
 * back those same beans with their select flags. The listener runs after each toggle.
 */
package com.transsion.magazineservice.settings.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.transsion.magazineservice.config.bean.ChannelBean;
import com.transsion.magazineservice.hios.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The channel list as the channel settings show it, with the user's choices marked: a tap on a
 * row selects or unselects its channel and tells the listener.
 */
public class AdapterChannel extends RecyclerView.Adapter<AdapterChannel.ChannelHolder> {
    private final List<ChannelBean> listChannel;
    /**
     * May stay null; a tap then changes only the bean.
     */
    private Runnable onSelectChanged;

    public AdapterChannel(List<ChannelBean> listChannel) {
        // A null list becomes an empty one, so getItemCount returns 0 instead of failing.
        this.listChannel = listChannel == null ? new ArrayList<>() : listChannel;
    }

    public List<ChannelBean> getListChannel() {
        return listChannel;
    }

    public void setOnSelectChanged(Runnable onSelectChanged) {
        this.onSelectChanged = onSelectChanged;
    }

    @Override
    public int getItemCount() {
        return listChannel.size();
    }

    @NonNull
    @Override
    public ChannelHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot false, because RecyclerView adds the row to the parent itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_channel, parent, false);
        return new ChannelHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ChannelHolder holder, int position) {
        ChannelBean bean = listChannel.get(position);
        holder.title.setText(bean.getTitle());
        holder.check.setChecked(bean.isSelect());
        // The click listener is set again on every bind, so a recycled holder toggles the bean now
        // at its position.
        holder.itemView.setOnClickListener(v -> {
            // The bean is flipped first and the box then mirrors it, so the model and the check
            // box agree and the listener sees the new state.
            bean.setSelect(!bean.isSelect());
            holder.check.setChecked(bean.isSelect());
            if (onSelectChanged != null) {
                onSelectChanged.run();
            }
        });
    }

    public static class ChannelHolder extends RecyclerView.ViewHolder {
        private final TextView title;
        private final CheckBox check;

        public ChannelHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.channel_title);
            check = itemView.findViewById(R.id.channel_check);
        }
    }
}
