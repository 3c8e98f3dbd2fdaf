/*
 * Feeds a RecyclerView an endless ring of magazine wallpapers. The adapter reports
 * Integer.MAX_VALUE items and maps each adapter position onto the wallpaper list as position
 * modulo its size. Binding fills each holder from a built-in or online wallpaper, marks it shown
 * through its temp PV flag and loads its image. Attach, detach and recycle callbacks keep lists of
 * bound and attached holders and forward window state. When the source lists change,
 * applyChangedList rebuilds the list around the wallpapers on screen and rotates it so the first
 * bound holder's position still shows the same wallpaper, while a wallpaper removed at recycle
 * time leaves a snapshot that getTargetIndex uses once to realign the shrunken list.
 */
package app.magazine;

import image.ImageLoader;
import guide.UrlKeys;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.util.Consumer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.lockscreen.magazine.MagazineViewHolder;
import app.lockscreen.magazine.WidthMagazineViewHolder;

import util.DeviceInfo;

import com.transsion.lockscreen.common.bean.MgzWallpaper;
import com.transsion.lockscreen.widget.LeftSlidWidgetMgr;
import com.transsion.lockscreen.widget.WidgetBean;
import com.transsion.lockscreen.wps.builtin.bean.BuiltinWp;
import com.transsion.lockscreen.wps.online.bean.OnlineWp;
import com.transsion.magazineservice.creative.OnlineSyncManager;
import com.transsion.magazineservice.hios.R;
import com.transsion.magazineservice.widget.WidgetIconDownloader;

import log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Predicate;

import webcache.WebPreCache;

import lockscreen.magazine.UiFilter;

import wps.util.DescriptionFormatter;

public class MainAdapter extends RecyclerView.Adapter {
    private final Context context;
    /**
     * Backing ring of wallpapers whose order decides what each position shows; getTargetIndex and
     * applyChangedList reorder it in place, and getList hands out this same object.
     */
    public List wallpapers = new ArrayList();
    /**
     * Main-looper handler that carries the delayed image reload posted on attach and the widget
     * preview binds posted from the background lookup; release clears both.
     */
    private final PreloadHandler handler;
    private ItemActionListener itemListener;
    private WindowStateListener windowListener;
    private WidgetChangeListener widgetListener;
    /**
     * Holders currently attached to the window, in attach order; getAttachedHolders exposes this
     * same list.
     */
    private final ArrayList attachedHolders = new ArrayList();
    private final int widthLimit;
    private MagazineViewHolder lastAttachedHolder = null;
    /**
     * Copy of the wallpaper list taken just before a temp-removed wallpaper is dropped in
     * recycleHolder; while non-empty, getTargetIndex uses it once to realign, and setList and a
     * resetting list change also clear it.
     */
    private final ArrayList recycledWps = new ArrayList();
    private LinearLayoutManager layoutManager;

    public MainAdapter(Context context, LinearLayoutManager layoutManager) {
        this.context = context;
        this.handler = new PreloadHandler();
        this.layoutManager = layoutManager;
        widthLimit = DeviceInfo.getWidthLimit(context);
    }

    /**
     * Each message carries a holder in obj; handling reads the holder's wallpaper at that moment,
     * so a holder rebound during the delay gets the image of its new wallpaper.
     */
    public static class PreloadHandler extends Handler {
        private PreloadHandler() {
            super(Looper.getMainLooper());
        }

        private static void setHolderImage(MagazineViewHolder holder, String path, Bitmap bitmap) {
            holder.updateWallpaperImage(path, bitmap);
        }

        @Override
        public void handleMessage(Message msg) {
            MagazineViewHolder holder = (MagazineViewHolder) msg.obj;
            if (holder != null && holder.wallpaper != null) {
                String wallpaperPath = holder.wallpaper.wallpaperPath;
                // This reload asks for dimension 1, while binding asks for dimension 2; the bitmap
                // goes to updateWallpaperImage together with the path it was loaded for.
                loadBitmap(wallpaperPath, 1,
                        (Consumer<Bitmap>) bmp -> setHolderImage(holder, wallpaperPath, bmp));
            }
        }
    }

    private void dispatchWidgetClick(MagazineViewHolder holder, WidgetBean widget, View view) {
        this.itemListener.onWidgetClick(holder, widget);
    }

    /**
     * Runs on the main looper after a background lookup, so the holder may have been recycled or
     * rebound meanwhile; the identity check on the wallpaper, the visible flag cleared in
     * recycleHolder and the tips state drop such previews. The widget listener hears about the
     * widget before the holder shows it.
     */
    private void bindWidgetPreview(MagazineViewHolder holder, MgzWallpaper wallpaper, WidgetBean widget, Bitmap bitmap) {
        if (holder.wallpaper != wallpaper || !holder.visible || holder.isTipsVisible()) {
            return;
        }
        holder.setWidgetVisible(true);
        WidgetChangeListener widgetChangeListener = this.widgetListener;
        if (widgetChangeListener != null) {
            widgetChangeListener.onWidgetChanged(widget);
        }
        holder.setWidget(widget);
        holder.setWidgetText(widget.getDisplayName());
        holder.setWidgetIcon(bitmap);
        if (this.itemListener != null && holder.widgetContainer != null) {
            // The click listener is installed only if an item listener exists at this moment, and
            // it captures this particular widget.
            holder.widgetContainer.setOnClickListener(view -> dispatchWidgetClick(holder, widget, view));
        }
    }

    /**
     * Runs on the widget icon executor and needs both a current widget with a non-empty local path
     * and an already decoded current bitmap; otherwise it returns with no retry. The view update
     * is posted to the main-looper handler so views are touched on the main thread.
     */
    private void loadWidgetPreview(MagazineViewHolder holder, MgzWallpaper wallpaper) {
        LeftSlidWidgetMgr widgetMgr = LeftSlidWidgetMgr.INSTANCE;
        WidgetBean bean = widgetMgr.getCurrentWidget();
        if (bean == null || TextUtils.isEmpty(bean.getLocalPath())) {
            return;
        }
        Bitmap bitmap = widgetMgr.getCurrentBitmap();
        if (bitmap == null) {
            return;
        }
        handler.post(() -> {
            bindWidgetPreview(holder, wallpaper, bean, bitmap);
        });
    }

    /**
     * The discover view and the intro layout both lead to onDiscoverClick; neither checks the
     * listener again at click time.
     */
    private void dispatchItemClick(MagazineViewHolder holder, View view) {
        this.itemListener.onDiscoverClick(holder);
    }

    private void dispatchItemTap(MagazineViewHolder holder, View view) {
        this.itemListener.onDiscoverClick(holder);
    }

    private static void setHolderImage(MagazineViewHolder holder, String path, Bitmap bitmap) {
        holder.updateWallpaperImage(path, bitmap);
    }

    private static void setHolderImageLater(MagazineViewHolder holder, String path, Bitmap bitmap) {
        holder.updateWallpaperImage(path, bitmap);
    }

    /**
     * Image, top menu and bottom menu taps check the listener at click time, so they do nothing
     * after release; the two menu actions differ only in which button is passed to onMenuClick.
     */
    private void dispatchItemOpen(MagazineViewHolder holder, View view) {
        if (this.itemListener != null) {
            this.itemListener.onImageClick(holder);
        }
    }

    private void dispatchPrimaryAction(MagazineViewHolder holder, View view) {
        if (this.itemListener != null) {
            this.itemListener.onMenuClick(holder, holder.topMenuButton);
        }
    }

    private void dispatchSecondaryAction(MagazineViewHolder holder, View view) {
        if (this.itemListener != null) {
            this.itemListener.onMenuClick(holder, holder.bottomMenuButton);
        }
    }

    /**
     * Appends the wallpaper id, or the text null when the holder has no wallpaper, followed by one
     * space.
     */
    private static void appendHolderId(StringBuilder builder, MagazineViewHolder holder) {
        builder.append(holder.wallpaper != null ? holder.wallpaper.getId() : "null").append(" ");
    }

    private static void resetTempPv(MgzWallpaper wallpaper) {
        wallpaper.setTempPv(0);
    }

    /**
     * Ids are compared with TextUtils.equals, so two null ids also count as the same wallpaper.
     */
    private static boolean isSameId(MgzWallpaper wallpaper, MgzWallpaper other) {
        return TextUtils.equals(wallpaper.getId(), other.getId());
    }

    private static boolean containsId(List list, MgzWallpaper wallpaper) {
        return list.stream().anyMatch((Predicate<MgzWallpaper>) item -> isSameId(wallpaper, item));
    }

    /**
     * bindHolder sets tempPv to 1 on every wallpaper it shows, so this splits the cache into
     * already shown and not yet shown wallpapers.
     */
    private static void partitionByTempPv(List tempWps, List normalWps, MgzWallpaper wallpaper) {
        if (wallpaper.getTempPv() == 1) {
            tempWps.add(wallpaper);
        } else {
            normalWps.add(wallpaper);
        }
    }

    /**
     * An empty or null path skips loading; failures are ignored and a null bitmap is dropped, so
     * the consumer only ever receives a non-null bitmap.
     */
    private static void loadBitmap(String path, int dimension, Consumer consumer) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        ImageLoader.getInstance().load(path, dimension, new ImageLoader.LoadCallback() {
            @Override
            public void onSuccess(Object bitmap) {
                deliverBitmap((Bitmap) bitmap);
            }

            @Override
            public void onFailure() {
            }

            public void deliverBitmap(Bitmap bitmap) {
                if (bitmap != null) {
                    consumer.accept(bitmap);
                }
            }
        });
    }

    /**
     * Same contract as loadBitmap but through loadDirect; bindHolder uses it only for the first
     * bind after construction or setList.
     */
    private static void loadBitmapDirect(String path, int dimension, Consumer consumer) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        ImageLoader.getInstance().loadDirect(path, dimension, new ImageLoader.LoadCallback() {
            @Override
            public void onSuccess(Object bitmap) {
                deliverBitmap((Bitmap) bitmap);
            }

            @Override
            public void onFailure() {
            }

            public void deliverBitmap(Bitmap bitmap) {
                if (bitmap != null) {
                    consumer.accept(bitmap);
                }
            }
        });
    }

    private void loadWidgetInBackground(MagazineViewHolder holder, MgzWallpaper wallpaper) {
        WidgetIconDownloader.getExecutor().execute(() -> loadWidgetPreview(holder, wallpaper));
    }

    /**
     * Taps inside a holder are reported here; the listener is read at bind time for the discover
     * and intro views and at click time for the image and menus.
     */
    public interface ItemActionListener {
        void onDiscoverClick(MagazineViewHolder holder);

        void onWidgetClick(MagazineViewHolder holder, WidgetBean widget);

        void onMenuClick(MagazineViewHolder holder, View view);

        void onImageClick(MagazineViewHolder holder);
    }

    public interface WidgetChangeListener {
        void onWidgetChanged(WidgetBean widget);
    }

    /**
     * State 0 is sent when a holder is attached to the window and 1 when it is detached.
     */
    public interface WindowStateListener {
        void onWindowStateChanged(MagazineViewHolder holder, int state);
    }

    /**
     * Builds a log string such as "[ a b ]" for holders whose wallpapers have ids a and b; a null
     * list gives "[ ]".
     */
    public static String describeHolders(ArrayList holders) {
        StringBuilder builder = new StringBuilder();
        builder.append("[ ");
        if (holders != null) {
            holders.forEach((java.util.function.Consumer<MagazineViewHolder>) holder -> appendHolderId(builder, holder));
        }
        builder.append("]");
        return builder.toString();
    }

    /**
     * The reload runs 100 ms after attach; a message still pending when release runs is discarded.
     */
    private void postHolderDelayed(MagazineViewHolder holder) {
        Message message = handler.obtainMessage();
        message.obj = holder;
        handler.sendMessageDelayed(message, 100L);
    }

    /**
     * Orders wallpapers as on-screen ones in adapter order, then cached ones not yet shown, then
     * cached ones already shown, matching by id so nothing on screen repeats; the shown group gets
     * tempPv reset to 0. Example: cache [A,B,C,D,E] with B and D shown earlier and C on screen
     * gives [C,A,E,B,D], with B and D reset.
     */
    private List mergeWithCache(LinkedList list) {
        List newWps = new ArrayList(list);
        ArrayList remainingWps = new ArrayList(wallpapers);
        List tempWps = new ArrayList();
        List normalWps = new ArrayList();
        remainingWps.removeIf((Predicate<MgzWallpaper>) item -> containsId(newWps, item));
        remainingWps.forEach((java.util.function.Consumer<MgzWallpaper>) item -> partitionByTempPv(tempWps, normalWps, item));
        resetTempPvAll(true, tempWps);
        newWps.addAll(normalWps);
        newWps.addAll(tempWps);
        return newWps;
    }

    /**
     * UiFilter.changeUiCache builds the new list from the cache order, the new normal and direct
     * lists and the on-screen wallpapers; the result is then rotated so the first bound holder
     * keeps its wallpaper at its adapter position.
     */
    private void applyChangedList(List normalWps, List directWps, boolean resetPv) {
        // Merge normal and direct wallpaper lists
        int newSize;
        if (Logger.isDebugEnabled()) {
            Logger.debugLines("MainAdapter", "MAGAZINE UI# changedList:",
                    "resetTempPv:" + resetPv,
                    "newNormalWps:" + normalWps.size() + OnlineWp.printIds(normalWps),
                    "newDirectWps:" + directWps.size() + OnlineWp.printIds(directWps),
                    "cache  Wps:" + wallpapers.size() + OnlineWp.printIds(wallpapers),
                    "cacheShown:" + wallpapers.size() + OnlineWp.printTempPvSpace(wallpapers));
        }

        // With five or fewer cached wallpapers the list is simply replaced by the normal
        // wallpapers, ignoring direct ones and on-screen alignment, and a full change is always
        // notified.
        if (wallpapers.size() <= 5) {
            wallpapers.clear();
            wallpapers.addAll(normalWps);
            notifyDataSetChanged();
            return;
        }

        // Snapshot currently bound holders, sorted by their adapter position
        LinkedList boundOrder = snapshotBoundOrder();

        List sortedCache = new ArrayList();
        // With resetPv the cache is reordered by mergeWithCache and shown flags are reset;
        // otherwise the current order is passed on unchanged.
        if (resetPv) {
            sortedCache.addAll(mergeWithCache(boundOrder));
        } else {
            sortedCache.addAll(wallpapers);
        }
        if (Logger.isDebugEnabled()) {
            Logger.debugLines("MainAdapter", "MAGAZINE UI# changedList sorted cache wps",
                    "cache  Wps:" + sortedCache.size() + OnlineWp.printIds(sortedCache),
                    "cacheShown:" + sortedCache.size() + OnlineWp.printTempPvSpace(sortedCache));
        }

        List combined = new ArrayList();// Normal wallpapers + direct wallpapers

        // combined goes in as an output argument and is read back afterwards; its size sets the
        // modulus for the rotation below.
        UiFilter.changeUiCache("MAGAZINE UI# ",
                combined, sortedCache, normalWps,
                directWps, boundOrder, resetPv);
        newSize = combined.size();

        // An empty result leaves the current list untouched, so getItemCount does not drop to
        // zero.
        if (newSize == 0) {
            Log.e("MainAdapter", "newSize is zero. check pls!");
            return;
        }

        // Index of the first bound wallpaper in the combined list and its adapter position
        int curIndex = boundHolders.isEmpty()
                ? -1
                : combined.indexOf(((MagazineViewHolder) boundHolders.get(0)).wallpaper);
        // Both values come from the first holder in boundHolders, which is in bind order, not the
        // position order used for boundOrder; -1 means no holder is bound or, for curIndex, that
        // its wallpaper is missing from combined.
        int oldIndex = boundHolders.isEmpty()
                ? -1
                : ((MagazineViewHolder) boundHolders.get(0)).getBindingAdapterPosition();

        if (Logger.isDebugEnabled()) {
            Logger.debugLines("MainAdapter", "MAGAZINE UI# changedList combineDirectSource",
                    "combined normal&direct:" + combined.size() + OnlineWp.printIds(combined),
                    "newSize:" + newSize,
                    "oldIndex:" + oldIndex,
                    "oldIndex:" + oldIndex % newSize,
                    "curIndex:" + curIndex);
        }

        List result = new ArrayList();
        // Both indexes must be positive to rotate the current wallpaper to the front first;
        // otherwise combined is rotated as it is.
        if (curIndex > 0 && oldIndex > 0) {
            // Rotate so the current wallpaper leads, then realign to the old adapter position
            List tail = combined.subList(curIndex, newSize);
            // tail and head are subList views of combined, copied into tempAll so that the current
            // wallpaper sits at index 0.
            List head = combined.subList(0, curIndex);
            List tempAll = new ArrayList();
            tempAll.addAll(tail);
            tempAll.addAll(head);
            if (Logger.isDebugEnabled()) {
                Logger.debugLines("MainAdapter", "MAGAZINE UI# onlineChanged",
                        "combined adjust tempAll:" + tempAll.size() + OnlineWp.printIds(tempAll));
            }
            // Example: newSize 6, curIndex 2, oldIndex 15 gives split = 6 - 15 % 6 = 3, so result
            // = tempAll[3..5] + tempAll[0..2] and combined[2] lands at index 3, the index that
            // position 15 maps to.
            int split = newSize - oldIndex % newSize;
            List part1 = tempAll.subList(split, newSize);
            List part2 = tempAll.subList(0, split);
            result.addAll(part1);
            result.addAll(part2);
        } else {
            // With no bound holder, or when oldIndex % newSize is 0 and split equals newSize,
            // combined stays unchanged. Example: curIndex 0, oldIndex 8, newSize 6 gives split 4,
            // so combined[0] lands at index 2 = 8 % 6.
            int split = oldIndex < 0
                    ? 0
                    : newSize - oldIndex % newSize;
            List part1 = combined.subList(split, newSize);
            List part2 = combined.subList(0, split);
            result.addAll(part1);
            result.addAll(part2);
        }
        if (Logger.isDebugEnabled()) {
            Logger.debugLines("MainAdapter", "MAGAZINE UI# changedList result",
                    "all:" + result.size() + OnlineWp.printIds(result));
        }
        // Contents are replaced in place, so getList callers keep seeing the same list object.
        wallpapers.clear();
        wallpapers.addAll(result);
        // Without resetPv no change is notified and recycledWps is kept, so views already on
        // screen are not rebound from here.
        if (resetPv) {
            recycledWps.clear();
            notifyDataSetChanged();
        }
    }

    /**
     * Built-in wallpapers use layout type 3; online ones use 2 with a caption and 3 without; any
     * other type uses 2.
     */
    private int resolveLayoutType(int wpType, String caption) {
        if (wpType == MgzWallpaper.TYPE_BUILTIN) {
            return 3;
        }
        if (wpType == MgzWallpaper.TYPE_ONLINE) {
            return !TextUtils.isEmpty(caption) ? 2 : 3;
        }
        return 2;
    }

    /**
     * Maps a position to position % size. Both getItemViewType and bindHolder call it, so
     * whichever runs first after a removal does the one-time rotation. Example: [A,B,C,D] with B
     * removed leaves [A,C,D]; position 6 found C in the old list (6 % 4 = 2), newIndex is 0, C
     * sits at 1, and offset -1 rotates to [C,D,A], so index 0 still yields C.
     */
    private int getTargetIndex(int position) {
        int wpSize = wallpapers.size();
        if (!recycledWps.isEmpty()) {
            int oldIndex = position % (recycledWps.size());
            MgzWallpaper oldWp = (MgzWallpaper) recycledWps.get(oldIndex);
            int newIndex = position % wpSize;
            int oldWpIndex = wallpapers.indexOf(oldWp);
            int offset = newIndex - oldWpIndex;
            if (offset != 0) {
                Collections.rotate(wallpapers, offset);
            }
            recycledWps.clear();
            if (Logger.isDebugEnabled()) {
                Logger.debugLines("MainAdapter", "MAGAZINE UI# getTargetIndex:" + position,
                        "oldIndex:" + oldIndex + " oldWp:" + oldWp.getId() + " itemId:" + oldWp.itemId,
                        "newIndex:" + newIndex + " oldWpIndex:" + oldWpIndex,
                        "offset:" + offset,
                        "wps:" + wallpapers.size() + OnlineWp.printIds(wallpapers));
            }
        }
        return position % wpSize;
    }

    /**
     * Sorts a copy so boundHolders keeps its bind order; the result lists on-screen wallpapers
     * left to right by adapter position.
     */
    private LinkedList snapshotBoundOrder() {
        LinkedList boundOrder = new LinkedList();
        ArrayList sortedHolders = new ArrayList(boundHolders);
        sortedHolders.sort(Comparator.comparingInt(RecyclerView.ViewHolder::getBindingAdapterPosition));

        for (int i = 0; i < sortedHolders.size(); ++i) {
            boundOrder.add(((MagazineViewHolder) sortedHolders.get(i)).wallpaper);
        }
        return boundOrder;
    }

    private static boolean matchesId(MgzWallpaper wallpaper, MgzWallpaper item) {
        return TextUtils.equals(item.getId(), wallpaper.getId());
    }

    /**
     * Holders between bind and recycle, in bind order; applyChangedList reads it to find what is
     * on screen.
     */
    ArrayList boundHolders = new ArrayList();

    public void bindHolder(MagazineViewHolder holder, int position) {
        boundHolders.add(holder);
        Logger.debug("MainAdapter", "onBindViewHolder#" + describeHolders(boundHolders));
        holder.defaultBackground.setVisibility(View.VISIBLE);

        int index = getTargetIndex(position);
        Logger.debug("MainAdapter", "onBindViewHolderPos#" + position + " index:" + index);
        MgzWallpaper wallpaper = (MgzWallpaper) wallpapers.get(index);
        Logger.debug("MainAdapter", "onBindViewHolder setTempPv:");
        // Marks the wallpaper as shown; mergeWithCache later moves shown wallpapers behind unshown
        // ones.
        wallpaper.setTempPv(1);
        holder.wallpaper = wallpaper;
        holder.visible = true;
        holder.paddingOffset = 0;
        // Listeners are set again on every bind so the lambdas capture this holder; discover and
        // intro listeners exist only if an item listener was set before binding.
        holder.newsImage.setOnClickListener(v -> dispatchItemOpen(holder, v));
        holder.topMenuButton.setOnClickListener(v -> dispatchPrimaryAction(holder, v));
        holder.bottomMenuButton.setOnClickListener(v -> dispatchSecondaryAction(holder, v));
        if (this.itemListener != null) {
            holder.discoverView.setOnClickListener(v -> dispatchItemClick(holder, v));
            if (holder.introLayout != null) {
                holder.introLayout.setOnClickListener(v -> dispatchItemTap(holder, v));
            }
        }

        // Built-in wallpapers hide author, caption, widget, tips and both menus and show only a
        // formatted description.
        if (wallpaper.type == MgzWallpaper.TYPE_BUILTIN) {
            holder.setAuthor("");
            holder.setCaption("");
            holder.setWidgetVisible(false);
            holder.setTopMenuVisible(false);
            holder.setTipsVisible(false);
            holder.setCaptionVisible(false);
            holder.setBottomMenuVisible(false);
            holder.setMenuIcons(true);
            holder.setDiscover("", "", "");
            // The app's cache lists its built-in wallpapers as OnlineWp (BuiltinWpLoader), without a description.
            String wpDesc = wallpaper instanceof BuiltinWp ? ((BuiltinWp) wallpaper).getDescription() : null;
            // The formatter receives a null description whenever the object is not a BuiltinWp.
            String formatted = DescriptionFormatter.format(context, wallpaper.type, wpDesc);
            int layoutType = resolveLayoutType(wallpaper.type, "");
            holder.setDesc(formatted, layoutType);
        } else if (wallpaper.type == MgzWallpaper.TYPE_ONLINE) {
            OnlineWp onlineWp = (OnlineWp) wallpaper;
            String caption = onlineWp.getCaption();
            holder.setAuthor(onlineWp.getAuthor());
            holder.setCaption(caption);
            holder.setDiscover(onlineWp.getCtaText(),
                    onlineWp.getCtaRgb(),
                    onlineWp.getMagazine_url());
            String content = onlineWp.getContent();
            int layoutType = resolveLayoutType(wallpaper.type, caption);
            holder.setDesc(content, layoutType);
            holder.setTipsVisible(false);
            // With content present, a wallpaper without caption shows the top menu, while one with
            // a caption shows caption and bottom menu instead; empty content hides all three.
            holder.setTopMenuVisible(!TextUtils.isEmpty(content) && TextUtils.isEmpty(caption));
            holder.setCaptionVisible(!TextUtils.isEmpty(content) && !TextUtils.isEmpty(caption));
            holder.setBottomMenuVisible(!TextUtils.isEmpty(content) && !TextUtils.isEmpty(caption));
            holder.setMenuIcons(TextUtils.isEmpty(caption));
            holder.setWidgetVisible(false);
            // When the source asks for web pre-caching, the original magazine url is pre-cached
            // under a key derived from that url with the pre-cache parameters appended.
            boolean isOpenPreCacheWeb = OnlineSyncManager.isNeedPreCacheWeb(wallpaper.getSource());
            Logger.debug("MainAdapter", "onBindViewHolder isOpenPreCacheWeb:" + isOpenPreCacheWeb);
            if (isOpenPreCacheWeb) {
                String magazineLink = onlineWp.getMagazine_url_original();
                String appendedLink = OnlineSyncManager.appendPreCacheUrl(magazineLink, wallpaper.getSource());
                WebPreCache.preCache(WebPreCache.createPreloadData(magazineLink, UrlKeys.keyOf(appendedLink)));
            }
            Drawable discoverBg = holder.discoverView.getBackground();
            String bgColor = onlineWp.getBgRgb();
            // The background is tinted only when it is a StateListDrawable with at least two
            // states; state drawable 1 gets the color drawn behind it (DST_OVER). Color.parseColor
            // throws IllegalArgumentException for a string it cannot parse.
            if ((discoverBg instanceof StateListDrawable) && !TextUtils.isEmpty(bgColor)) {
                StateListDrawable stateBg = (StateListDrawable) discoverBg;
                if (stateBg.getStateCount() > 1) {
                    Drawable stateDrawable = stateBg.getStateDrawable(1);
                    PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(Color.parseColor(bgColor), PorterDuff.Mode.DST_OVER);
                    if (stateDrawable != null) {
                        stateDrawable.setColorFilter(colorFilter);
                    }
                }
            }
        }
        String imgPath = wallpaper.wallpaperPath;
        // Only the first bind after construction or setList loads through loadDirect; later binds
        // use the regular loader, and both deliver with the path captured here.
        if (firstBind) {
            firstBind = false;
            loadBitmapDirect(imgPath, 2, bmp -> setHolderImage(holder, imgPath, (Bitmap) bmp));
        } else {
            loadBitmap(imgPath, 2, bmp -> setHolderImageLater(holder, imgPath, (Bitmap) bmp));
        }
        Logger.info("MainAdapter", "onBindViewHolder imgPath = " + wallpaper.wallpaperPath);
    }

    private boolean firstBind = true;

    @Override
    public MagazineViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Logger.debug("MainAdapter", "viewType : " + viewType);
        if (viewType != 0) {
            return new WidthMagazineViewHolder(
                    LayoutInflater.from(context).inflate(R.layout.item_main_default, parent, false),
                    context,
                    widthLimit);
        }
        return new WidthMagazineViewHolder(
                LayoutInflater.from(context).inflate(R.layout.item_main_default, parent, false),
                context,
                widthLimit);
    }

    /**
     * Order is super, a delayed image reload, the selection flags, then window state 0; the log
     * line reads holder.wallpaper, which binding sets before attach.
     */
    public void attachHolder(MagazineViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        postHolderDelayed(holder);
        Logger.debug("MainAdapter", "onViewAttachedToWindow holder:" + holder.wallpaper.getId());
        holder.selected = true;
        lastAttachedHolder = holder;
        attachedHolders.add(holder);

        if (windowListener != null) {
            windowListener.onWindowStateChanged(holder, 0);
        }
    }

    /**
     * Mirrors attachHolder: deselects, drops the holder from the attached list and reports window
     * state 1.
     */
    public void detachHolder(MagazineViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        Logger.debug("MainAdapter", "onViewDetachedFromWindow holder:" + holder.wallpaper.getId());
        holder.selected = false;
        attachedHolders.remove(holder);
        if (windowListener != null) {
            windowListener.onWindowStateChanged(holder, 1);
        }
    }

    /**
     * Drops the holder from the bound list and clears its image. If its wallpaper is flagged
     * tempRemove, the full list is copied into recycledWps before the wallpaper is removed, so the
     * next getTargetIndex call rotates the rest to keep positions aligned; no change is notified.
     */
    public void recycleHolder(MagazineViewHolder holder) {
        super.onViewRecycled(holder);
        boundHolders.remove(holder);
        Logger.debug("MainAdapter", "onViewRecycled#index:" + holder.getBindingAdapterPosition() + " holder:" + holder.wallpaper.getId() + " type:" + holder.wallpaper.type);
        holder.visible = false;
        holder.paddingOffset = 0;
        holder.newsImage.setImageBitmap(null);
        if (holder.wallpaper.tempRemove) {
            recycledWps.clear();
            recycledWps.addAll(wallpapers);
            wallpapers.remove(holder.wallpaper);
            Logger.debug("MainAdapter", "onViewRecycled#remove:" + wallpapers.size() + OnlineWp.printIds(wallpapers));
        }
    }

    /**
     * Only wallpapers of type 1 get a widget preview; the lookup runs on the widget icon executor
     * and binds back through the handler.
     */
    public void loadWidgetForHolder(MagazineViewHolder holder) {
        MgzWallpaper wallpaper = holder.wallpaper;
        if (wallpaper == null || wallpaper.type != 1) {
            return;
        }
        loadWidgetInBackground(holder, wallpaper);
    }

    /**
     * Drops all three listeners and every pending message and runnable on the handler, including
     * delayed image reloads and queued widget binds; the wallpaper and holder lists are kept.
     */
    public void release() {
        itemListener = null;
        windowListener = null;
        widgetListener = null;
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Sets tempPv to 0 on each wallpaper in the given list, marking them all as not yet shown.
     */
    public void resetTempPvAll(boolean resetPv, List list) {
        list.forEach((java.util.function.Consumer<MgzWallpaper>) wallpaper -> resetTempPv(wallpaper));
    }

    public void setItemListener(ItemActionListener listener) {
        itemListener = listener;
    }

    public void setWindowListener(WindowStateListener listener) {
        windowListener = listener;
    }

    public void setWidgetListener(WidgetChangeListener listener) {
        widgetListener = listener;
    }

    @Override
    public int getItemCount() {
        // A non-empty list reports Integer.MAX_VALUE items so scrolling has no end; an empty or
        // null list reports 0, so no position lookup divides by zero.
        return (wallpapers == null || wallpapers.isEmpty()) ? 0 : Integer.MAX_VALUE;
    }

    @Override
    public int getItemViewType(int position) {
        // Uses the same position mapping, and possible one-time rotation, as binding; the type
        // comes from the wallpaper's getDescLayoutType.
        int index = getTargetIndex(position);
        return ((MgzWallpaper) wallpapers.get(index)).getDescLayoutType();
    }

    /**
     * Returns the live backing list, not a copy.
     */
    public List<MgzWallpaper> getList() {
        return wallpapers;
    }


    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        Log.d("MainAdapter", "onAttachedToRecyclerView");
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((MagazineViewHolder) holder, position);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        Log.d("MainAdapter", "onDetachedFromRecyclerView");
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        attachHolder((MagazineViewHolder) holder);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        detachHolder((MagazineViewHolder) holder);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        recycleHolder((MagazineViewHolder) holder);
    }

    /**
     * Logs the incoming lists when debug logging is on, then delegates unchanged.
     */
    public void applyBuiltinChange(List normalWps, List directWps, boolean resetPv) {
        if (Logger.isDebugEnabled()) {
            Logger.debugLines("MainAdapter", "MAGAZINE UI# changedListCheckBuiltin",
                    "normalWps:" + normalWps.size() + OnlineWp.printIds(normalWps),
                    "directWps:" + directWps.size() + OnlineWp.printIds(directWps));
        }
        applyChangedList(normalWps, directWps, resetPv);
    }


    /**
     * Resets shown flags on the outgoing wallpapers, drops any realignment snapshot and re-arms
     * the direct first load before swapping contents; no change is notified here.
     */
    public void setList(List list) {
        Logger.debug("MainAdapter", "MainAdapter#setList: " + list.size());
        resetTempPvAll(true, wallpapers);
        recycledWps.clear();
        firstBind = true;
        wallpapers.clear();
        wallpapers.addAll(list);
        if (!list.isEmpty()) {
            int wpSize = getWallpaperCount();
            if (wpSize > 0) {
                // Scrolls to the largest multiple of the list size not above 1073741823, so the
                // start maps to index 0 with room both ways; with 5 wallpapers 1073741823 % 5 is
                // 3, giving 1073741820.
                layoutManager.scrollToPosition(1073741823 - 1073741823 % wpSize);
            }
        }
    }


    /**
     * Removes every wallpaper whose id equals the given one's, then notifies a full data change.
     */
    public void removeWallpaper(MgzWallpaper wallpaper) {
        Logger.warn("MainAdapter", "deleteHideWp:" + wallpaper.getId());

        wallpapers.removeIf((Predicate<MgzWallpaper>) item -> matchesId(wallpaper, item));

        notifyDataSetChanged();
    }

    /**
     * Returns the live attached list that attach and detach update, not a copy.
     */
    public ArrayList<MagazineViewHolder> getAttachedHolders() {
        return attachedHolders;
    }

    public int getWallpaperCount() {
        return wallpapers.size();
    }
}
