/*
 * Sets horizontal offsets for items in a list managed by a LinearLayoutManager: the first item
 * gets its own leading gap, every later item a shared leading gap, and the last item also a
 * trailing end gap. The three sizes are read from dimension resources once, in the constructor.
 */
package com.transsion.magazineservice.settings.view;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.transsion.magazineservice.hios.R;

import util.RtlUtil;

/**
 * Adds a leading gap before each item; when RtlUtil.isLayoutRtl() is true it goes on the right instead of the
 * left.
 */
public class ItemDecorationAbout extends RecyclerView.ItemDecoration {
    private int mFirstMarginLeft;
    private int mOtherMarginLeft;
    private int mEndMarginRight;

    public ItemDecorationAbout(Context context) {
        // getDimension returns pixels as a float, and the cast truncates it, so 12.75 becomes 12.
        mFirstMarginLeft = (int) context.getResources().getDimension(R.dimen.about_first_margin_left);
        mOtherMarginLeft = (int) context.getResources().getDimension(R.dimen.about_other_margin_left);
        mEndMarginRight = (int) context.getResources().getDimension(R.dimen.about_end_margin_right);
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // The cast throws if another layout manager type is set, and nothing is offset while none
        // is set.
        LinearLayoutManager layoutManager = ((LinearLayoutManager) parent.getLayoutManager());
        if (layoutManager == null) return;

        // A view without an adapter position gets -1 and falls to the middle branch, unless the
        // item count is zero.
        int position = parent.getChildAdapterPosition(view);
        // With a single item, position 0 is also the last, but only this branch runs, so it gets
        // no end gap.
        if (position == 0) {
            if (RtlUtil.isLayoutRtl()) {
                outRect.right = mFirstMarginLeft;
            } else {
                outRect.left = mFirstMarginLeft;
            }
        } else if (position == (layoutManager.getItemCount() - 1)) {
            if (RtlUtil.isLayoutRtl()) {
                // In RTL the leading side is the right and the trailing side is the left.
                outRect.right = mOtherMarginLeft;
                outRect.left = mEndMarginRight;
            } else {
                outRect.left = mOtherMarginLeft;
                outRect.right = mEndMarginRight;
            }
        } else {
            if (RtlUtil.isLayoutRtl()) {
                outRect.right = mOtherMarginLeft;
            } else {
                outRect.left = mOtherMarginLeft;
            }
        }
    }
}
