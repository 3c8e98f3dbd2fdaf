/*
 * Holds the views of one magazine item in a RecyclerView and exposes setters that fill text,
 * switch visibility, apply images that arrive later and run two item animations. Views are looked
 * up by id once in the constructor. The text and visibility setters do nothing when their view is
 * absent from the inflated layout. Empty text hides its view with GONE so the layout collapses.
 * Bitmap callbacks are ignored unless the caller has marked the holder visible, and the wallpaper
 * bitmap is applied only when its path matches the bound wallpaper. Both animators are built on
 * first use and then reused.
 */
package app.lockscreen.magazine;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.transsion.lockscreen.common.bean.MgzWallpaper;
import com.transsion.lockscreen.widget.WidgetBean;
import com.transsion.magazineservice.hios.R;

import adapter.ItemBinder;
import anim.AnimatorHelper;
import anim.Interpolators;
import wps.util.ColorUtil;

/**
 * Abstract only so that subclasses can adjust the layout after the shared lookup; it declares no
 * abstract methods of its own.
 */
public abstract class MagazineViewHolder extends RecyclerView.ViewHolder {
    public final FrameLayout rootLayout;
    public ImageView newsImage;
    public ImageView defaultBackground;
    public final ImageView topMenuButton;
    public final View tipsContainer;
    public final ImageView bottomMenuButton;
    public final View captionContainer;
    public ViewGroup magazineContainer;
    public LinearLayout introLayout;
    public final View shadowView;
    public final View fullscreenShadow;
    public final TextView discoverView;
    public final TextView descView;
    public final TextView captionView;
    private final TextView authorView;
    public final TextView tipsView;
    public final ImageView widgetIcon;
    public final TextView widgetText;
    public final LinearLayout widgetContainer;

    private final Context context;
    /**
     * Stored and returned for callers; nothing in this class reads it to draw.
     */
    private WidgetBean widget;
    public MgzWallpaper wallpaper;
    public ItemBinder binder;
    /**
     * Set by callers; while false, updateWallpaperImage and setWidgetIcon drop the bitmaps they
     * receive.
     */
    public boolean visible;
    public boolean selected;
    public int paddingOffset = 0;
    public View itemBody;

    /**
     * Built on the first playIntroExpand call, so its start padding stays the value passed that
     * first time; later calls replay from that same value.
     */
    private ValueAnimator expandAnimator;
    private ValueAnimator fadeInAnimator;

    public MagazineViewHolder(View itemView, Context context) {
        super(itemView);
        this.context = context;
        rootLayout = itemView.findViewById(R.id.fl_root);
        newsImage = itemView.findViewById(R.id.news_img);
        defaultBackground = itemView.findViewById(R.id.default_bg);
        topMenuButton = itemView.findViewById(R.id.top_pop_menu_toolbox);
        tipsContainer = itemView.findViewById(R.id.tips_container);
        bottomMenuButton = itemView.findViewById(R.id.bottom_pop_menu_toolbox);
        captionContainer = itemView.findViewById(R.id.caption_container);
        magazineContainer = itemView.findViewById(R.id.magazine_container);
        introLayout = itemView.findViewById(R.id.introduction);
        shadowView = itemView.findViewById(R.id.view_shadow);
        fullscreenShadow = itemView.findViewById(R.id.fullscreen_shadow);
        authorView = itemView.findViewById(R.id.tv_author);
        captionView = itemView.findViewById(R.id.tv_caption);
        descView = itemView.findViewById(R.id.tv_desc);
        discoverView = itemView.findViewById(R.id.tv_discover);
        tipsView = itemView.findViewById(R.id.tv_tips);
        widgetContainer = itemView.findViewById(R.id.widget_container);
        widgetIcon = itemView.findViewById(R.id.widget_icon);
        widgetText = itemView.findViewById(R.id.widget_text);
    }

    /**
     * Update listener for expandAnimator: the animator is built with ofInt, so the cast to int
     * holds, and each frame writes that value as the bottom padding with the other sides at 0.
     */
    private void updatePadding(@NonNull ValueAnimator animation) {
        int padding = (int) animation.getAnimatedValue();
        introLayout.setPaddingRelative(0, 0, 0, padding);
    }

    public WidgetBean getWidget() {
        return widget;
    }

    /**
     * INVISIBLE and GONE both count as not visible, and a layout without the tips view gives
     * false.
     */
    public boolean isTipsVisible() {
        return tipsView != null && tipsView.getVisibility() == View.VISIBLE;
    }

    /**
     * Null or empty input clears the text and uses GONE; otherwise the formatted name is shown.
     */
    public void setAuthor(String author) {
        if (authorView == null) {
            return;
        }
        if (TextUtils.isEmpty(author)) {
            authorView.setText(null);
            authorView.setVisibility(View.GONE);
        } else {
            authorView.setText(formatAuthorName(author));
            authorView.setVisibility(View.VISIBLE);
        }
    }

    public void setCaption(String caption) {
        if (captionView != null) {
            if (TextUtils.isEmpty(caption)) {
                captionView.setText(null);
                captionView.setVisibility(View.GONE);
            } else {
                captionView.setText(caption);
                captionView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * maxLines is applied before the empty check, so it is set even when the view ends up hidden.
     */
    public void setDesc(String desc, int maxLines) {
        if (descView != null) {
            descView.setMaxLines(maxLines);
            if (TextUtils.isEmpty(desc)) {
                descView.setText(null);
                descView.setVisibility(View.GONE);
            } else {
                descView.setText(desc);
                descView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Only the link decides visibility. With no link the button becomes INVISIBLE and keeps its
     * space, unlike the GONE used by the other setters. With a link, an empty title falls back to
     * the read-more string resource. The parsed color fills the background only when it is a
     * GradientDrawable or a ColorDrawable; any other background keeps its look.
     */
    public void setDiscover(String title, String color, String link) {
        if (discoverView == null) {
            return;
        }
        if (TextUtils.isEmpty(link)) {
            discoverView.setVisibility(View.INVISIBLE);
        } else {
            discoverView.setText(TextUtils.isEmpty(title) ? context.getResources().getString(R.string.mgz_read_more) : title);
            discoverView.setVisibility(View.VISIBLE);
            Drawable bg = discoverView.getBackground();
            if (bg instanceof GradientDrawable) {
                ((GradientDrawable) discoverView.getBackground()).setColor(ColorUtil.parseColor(color));
            } else if (bg instanceof ColorDrawable) {
                ((ColorDrawable) discoverView.getBackground()).setColor(ColorUtil.parseColor(color));
            }
        }
    }

    private String formatAuthorName(String author) {
        if (TextUtils.isEmpty(author)) {
            return "";
        }
        return "@" + author.toUpperCase();
    }

    /**
     * Receives a loaded bitmap together with the path it was loaded from. On a match it hides the
     * placeholder and clears the item background so the image is not covered.
     */
    public void updateWallpaperImage(String bitmapPath, Bitmap bitmap) {
        if (!this.visible || this.wallpaper == null) {
            return;
        }
        // TextUtils.equals treats two nulls as equal, so the non-empty check stops an empty or
        // null path from matching a wallpaper that has no path. A bitmap loaded for an earlier
        // binding of this holder has a different path and is dropped.
        if (!TextUtils.isEmpty(bitmapPath) && TextUtils.equals(bitmapPath, this.wallpaper.wallpaperPath)) {
            newsImage.setImageBitmap(bitmap);
            defaultBackground.setVisibility(View.GONE);
            itemView.setBackground(null);
        }
    }

    public void setWidget(WidgetBean widget) {
        this.widget = widget;
    }

    public void setWidgetIcon(Bitmap bitmap) {
        if (this.visible && widgetIcon != null) {
            widgetIcon.setImageBitmap(bitmap);
        }
    }

    /**
     * Selecting the TextView lets it scroll when its layout sets marquee ellipsizing.
     */
    public void setWidgetText(String text) {
        if (widgetText != null) {
            widgetText.setText(text);
            widgetText.setSelected(true);
        }
    }

    /**
     * Both menu buttons always get the same icon: horizontal dots when singleLine is true,
     * vertical dots otherwise.
     */
    public void setMenuIcons(boolean singleLine) {
        if (bottomMenuButton != null) {
            bottomMenuButton.setImageResource(singleLine ? R.drawable.ic_dot_three_horizontal : R.drawable.ic_dot_three_vertical);
        }
        if (topMenuButton != null) {
            topMenuButton.setImageResource(singleLine ? R.drawable.ic_dot_three_horizontal : R.drawable.ic_dot_three_vertical);
        }
    }

    /**
     * Showing tips also hides the widget container. Hiding tips leaves the widget hidden, so
     * callers must call setWidgetVisible to bring it back.
     */
    public void setTipsVisible(boolean visible) {
        if (tipsView != null) {
            tipsView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        if (visible) {
            setWidgetVisible(false);
        }
    }

    public void setTopMenuVisible(boolean visible) {
        if (topMenuButton != null) {
            topMenuButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void setCaptionVisible(boolean visible) {
        if (captionContainer != null) {
            captionContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void setBottomMenuVisible(boolean visible) {
        if (bottomMenuButton != null) {
            bottomMenuButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void setWidgetVisible(boolean visible) {
        if (widgetContainer != null) {
            widgetContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shrinks the intro bottom padding from the given value to 0 over 300 ms; for example, 120
     * steps down through the interpolator to 0. Calling it while the animator runs restarts it
     * from the start.
     */
    public void playIntroExpand(int padding) {
        if (expandAnimator == null) {
            expandAnimator = ValueAnimator.ofInt(padding, 0).setDuration(300);
            expandAnimator.setInterpolator(Interpolators.DEFAULT);
            expandAnimator.addUpdateListener(this::updatePadding);
            expandAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(@NonNull Animator animation) {
                    introLayout.setPaddingRelative(0, 0, 0, 0);
                }
            });
        }
        expandAnimator.start();
    }

    /**
     * Sets the padding to 0 at once. It does not stop a running expandAnimator, which keeps
     * writing padding until it ends.
     */
    public void resetIntroPadding() {
        introLayout.setPaddingRelative(0, 0, 0, 0);
    }

    /**
     * Built once: one 500 ms animator made by AnimatorHelper from two property animations on the
     * container, with timing values 150 and 350. Alpha runs from 0 to 1, and translationY runs
     * from 144 (1.2 × 120) to 0.
     */
    public void playEntryAnimation() {
        if (fadeInAnimator == null) {
            fadeInAnimator = AnimatorHelper.createAnimator(
                    500,
                    new AnimatorHelper.PropertyAnim(magazineContainer, View.ALPHA, 0f, 1f, 150, 350, Interpolators.DEFAULT),
                    new AnimatorHelper.PropertyAnim(magazineContainer, View.TRANSLATION_Y, 1.2f * 120f, 0f, 150, 350, Interpolators.DEFAULT)
            );
            fadeInAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(@NonNull Animator animation) {
                    // Makes the container visible and applies the start values as soon as the run
                    // starts, so it never shows at its previous alpha or offset before the
                    // animated values take over.
                    magazineContainer.setVisibility(View.VISIBLE);
                    magazineContainer.setTranslationY(1.2f * 120);
                    magazineContainer.setAlpha(0f);
                }

                @Override
                public void onAnimationEnd(@NonNull Animator animation) {
                    // Pins the final values, so a cancelled run still leaves the container fully
                    // opaque and in place.
                    magazineContainer.setVisibility(View.VISIBLE);
                    magazineContainer.setTranslationY(0f);
                    magazineContainer.setAlpha(1f);
                }
            });
        }
        fadeInAnimator.start();
    }

    @NonNull
    @Override
    public String toString() {
        return "wallpaper{" + wallpaper;
    }
}
