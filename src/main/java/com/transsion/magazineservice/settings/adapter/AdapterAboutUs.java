/*
 * Shows a fixed strip of five images in a RecyclerView, inflating one item layout per holder and
 * having Glide load each drawable resource into its ImageView. The list alone sets both the item
 * count and the order, so adding or removing a resource id changes what is shown.
 */
package com.transsion.magazineservice.settings.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.transsion.magazineservice.hios.R;

import java.util.Arrays;
import java.util.List;

public class AdapterAboutUs extends RecyclerView.Adapter<AdapterAboutUs.ImgHolder>{

    private final Context mContext;

    /**
     * Resource ids in display order; the adapter position indexes straight into this list.
     */
    private final List<Integer> mIvList = Arrays.asList(
            R.mipmap.about_us_one,
            R.mipmap.about_us_two,
            R.mipmap.about_us_three,
            R.mipmap.about_us_four,
            R.mipmap.about_us_five
    );

    public AdapterAboutUs(Context context) {
        mContext = context;
    }

    @Override
    public int getItemCount() {
        return mIvList.size();
    }

    @Override
    public void onBindViewHolder(@NonNull ImgHolder holder, int position) {
        // Clears the old drawable first so a recycled holder shows nothing, not the previous
        // image, while Glide loads.
        holder.ivScreenShot.setImageDrawable(null);
        Glide.with(mContext).load(mIvList.get(position)).into(holder.ivScreenShot);
    }

    @NonNull
    @Override
    public ImgHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The parent is passed for layout params, but the view is not attached because
        // RecyclerView adds it itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_about_us, parent, false);
        return new ImgHolder(v);
    }

    public static class ImgHolder extends RecyclerView.ViewHolder {
        private ImageView ivScreenShot;
        public ImgHolder(@NonNull View itemView) {
            super(itemView);

            // The item layout must contain this id, or binding fails on a null view.
            ivScreenShot = itemView.findViewById(R.id.iv_screenshot);
        }
    }
}
