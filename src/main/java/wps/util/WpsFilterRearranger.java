/*
 * Prepares lists of online wallpapers in three steps. filterWps (wrapped by wpFilter for debug
 * logging) resets counts from earlier days, returns nothing once the total show limit is reached,
 * and keeps only items whose group is within its own cap. mergeNormalSource interleaves normal
 * groups, taking each group's interval as its per-round share. mergeSource (wrapped by
 * insertDirectSource) splices "direct" groups into a list at fixed spacing, ordered by priority.
 * filterWps, mergeNormalSource and mergeSource catch exceptions and fall back to a copy of an
 * input or a partial result instead of throwing.
 */
package wps.util;

import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.transsion.lockscreen.wps.online.bean.OnlineWp;

import log.Logger;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public abstract class WpsFilterRearranger {

    private static final String TAG = "WpsFilterRearranger->";

    /**
     * Gives the cap minus the shows so far; for example, cap 5 with 3 shown gives 2. A negative
     * cap gives Integer.MAX_VALUE, and a group absent from the map counts as 0 shown. The result
     * can be negative when a group is over its cap; mergeSource treats anything ≤0 as none left.
     */
    public static int calculateRemainingCount(Map<String, Integer> groupPvMap, OnlineWp sampleItem) {
        try {
            if (groupPvMap == null || groupPvMap.isEmpty() || sampleItem == null || sampleItem.groupId == null) return 0;
            int groupMax = sampleItem.getGroupMaxPv();

            // 无上限（非法值也按无限处理）
            if (groupMax < 0) return Integer.MAX_VALUE;
            return groupMax - groupPvMap.getOrDefault(sampleItem.groupId, 0);
        } catch (Exception e) {
            logE(" calculateRemainingCount error:", e);
        }
        return 0;
    }

    /**
     * For example, items (A:2, A:3, B:1) give {A=5, B=1}. Null items are skipped.
     */
    public static Map<String, Integer> sumShowPvByGroup(List<OnlineWp> wps) {
        Map<String, Integer> groupPvMap = new HashMap<>();
        if (wps == null || wps.isEmpty()) return groupPvMap;
        for (OnlineWp w : wps) {
            if (w == null) continue;
            groupPvMap.merge(w.groupId, w.showPv, Integer::sum);
        }
        return groupPvMap;
    }

    /**
     * Returns a new list and leaves normalSource untouched. magnetType 3 inserts nothing, 2
     * appends one item, 1 keeps inserts away from the tail, and any other value inserts up to the
     * end.
     */
    public static List<OnlineWp> mergeSource(List<OnlineWp> normalSource, List<OnlineWp> directSource, int magnetType) {
        List<OnlineWp> mergeSource;
        try {
            mergeSource = normalSource == null ? new ArrayList<>() : new ArrayList<>(normalSource);
            //  magnetType 为 3 时不插入
            if (3 == magnetType) return mergeSource;

            if (directSource == null || directSource.isEmpty()) return mergeSource;
            // 使用 historyPv -> order 的优先排序
            Comparator<OnlineWp> priorityThenOrder = Comparator
                    .comparingInt(OnlineWp::getHistoryPv)
                    .thenComparingInt(OnlineWp::getOrder);

            // Only items with a positive interval and a non-null groupId join, which also keeps
            // null keys out of groupingBy, which rejects them. Each group is sorted by ascending
            // historyPv, then order. Groups are then ranked by the ascending group priority of
            // their first item.
            List<List<OnlineWp>> directlList = directSource.stream()
                    .filter(WpsFilterRearranger::isInsertable)
                    .collect(Collectors.groupingBy(OnlineWp::getGroupId))
                    .values().stream()
                    .peek(list -> sortGroup(priorityThenOrder, list))
                    .sorted(Comparator.comparingInt(WpsFilterRearranger::firstGroupPriority))
                    .collect(Collectors.toList());
            if (directlList.isEmpty()) return mergeSource;
            // Shows are summed over the whole directSource, including items excluded by
            // isInsertable.
            Map<String, Integer> groupPvMap = sumShowPvByGroup(directSource);

            // 准备 sourceIndex 起始值
            int sourceIndex = 0;
            int insertDirectCount = 0;

            // Hidden items are removed only after the groups are ranked, so a group's rank can
            // come from an item that is dropped here. A group left empty is skipped below.
            directlList.forEach(WpsFilterRearranger::removeHiddenWps);
            for (int i = 0; i < directlList.size(); i++) {
                List<OnlineWp> list = directlList.get(i);
                if (list.isEmpty()) continue;
                int directRemainingCount = calculateRemainingCount(groupPvMap, list.get(0));
                logE("GroupId:" + list.get(0).groupId + "  can insertDirectCount:" + directRemainingCount + " max:" + list.get(0).getGroupMaxPv());
                if (directRemainingCount <= 0) continue;
                // With magnetType 2, the first group that has shows left contributes its top item
                // to the end of the list, and nothing else is inserted.
                if (2 == magnetType) {
                    // 类型 2：只追加第一个可插入分组的第一条
                    mergeSource.add((OnlineWp) list.get(0).clone());
                    insertDirectCount++;
                    break;
                }
                int subIndex = 0;
                // Each pass moves sourceIndex on by the interval, then by one past the new item.
                // With 10 normal items and interval 3, inserts land at 3, 7 and 11, and the next
                // target, 15, exceeds the size of 13. Because sourceIndex grows by at least 2 per
                // insert while the list grows by 1, the loop ends even with Integer.MAX_VALUE
                // remaining.
                while (directRemainingCount > 0) {
                    // subIndex modulo the group size cycles through the group, so a group of 2
                    // items with 5 shows left repeats its items. Each insert is a clone() of the
                    // chosen item.
                    OnlineWp insertItem = (OnlineWp) list.get(subIndex % list.size()).clone();
                    int sourceInterval = insertItem.getSourceInterval(); // 插入间隔
                    int mergeSourceCount = mergeSource.size();
                    // In the 10-item, interval-3 example, type 1 compares against size minus 3.
                    // Inserts land at 3 (limit 7) and 7 (limit 8), then 11 exceeds limit 9 and the
                    // group stops.
                    if (1 == magnetType) {
                        // 类型 1：预留尾部 sourceInterval 个位置
                        mergeSourceCount = mergeSourceCount - sourceInterval;
                    }
                    sourceIndex += sourceInterval;
                    // An index equal to the size is still allowed, which appends the item as the
                    // last element.
                    if (sourceIndex > mergeSourceCount) {//避免在尾部插入直投
                        break;
                    }
                    mergeSource.add(sourceIndex, insertItem);
                    sourceIndex++;
                    directRemainingCount--;
                    insertDirectCount++;
                    subIndex++;
                }
            }
            logE("mergeSource insertDirectCount:" + insertDirectCount);
        } catch (Exception e) {
            logE("mergeSource error:" + e.getMessage() + "  联系开发", e);
            // On failure, the result is an unmodified copy of normalSource.
            mergeSource = new ArrayList<>(normalSource);
        }
        return mergeSource;
    }


    /**
     * 混入 直投资源.
     *
     * @param normalSource 正常Wp源
     * @param directSource 直投源
     * @param magnetType   插入类型
     * @return list
     */
    public static List<OnlineWp> insertDirectSource(List<OnlineWp> normalSource, List<OnlineWp> directSource, int magnetType) {
        logWpsResource(normalSource, directSource, magnetType);

        List<OnlineWp> mergeSource = mergeSource(normalSource, directSource, magnetType);

        if (Logger.isDebugEnabled()) {
            Logger.debug(TAG, "合并源：   " + OnlineWp.printDes(mergeSource));
            Logger.debug(TAG, " insertDirectSource -----------------end ------------------------------------");
        }
        return mergeSource;
    }

    /**
     * 判断当前时间是否在给定时间段内（支持跨越零点）
     *
     * @param startTime 开始
     * @param endTime   结束
     * @return 是否在范围内
     */
    public static boolean isInTimeRange(String startTime, String endTime) {
        // An empty start or end means no window, so the result is true. LocalTime.parse takes ISO
        // times such as "22:00", and a malformed value throws to the caller.
        boolean in = true;
        if (TextUtils.isEmpty(startTime) || TextUtils.isEmpty(endTime)) return in;

        LocalTime now = LocalTime.now();
        LocalTime start = LocalTime.parse(startTime);
        LocalTime end = LocalTime.parse(endTime);

        // Both bounds count as inside. For 22:00–06:00, 23:00 and 05:00 are in, and 12:00 is out
        // because it is both before the start and after the end. When start equals end, the else
        // branch applies and every time is in.
        if (end.isAfter(start)) {
            // 普通情况：开始时间 < 结束时间
            if (now.isBefore(start) || now.isAfter(end)) in = false;
        } else {
            // 跨越零点：开始时间 > 结束时间
            if (now.isBefore(start) && now.isAfter(end)) in = false;
        }
        return in;
    }

    // 小工具方法
    private static boolean isInsertable(OnlineWp wp) {
        return wp.sourceInterval > 0 && wp.groupId != null;
    }

    private static void sortGroup(Comparator<OnlineWp> priorityThenOrder, List<OnlineWp> groupList) {
        groupList.sort(priorityThenOrder);
    }

    private static int firstGroupPriority(List<OnlineWp> groupList) {
        return groupList.get(0).getGroupPriority();
    }

    private static boolean isNotShown(OnlineWp wp) {
        return !wp.tmpShowState;
    }

    private static void removeHiddenWps(List<OnlineWp> wps) {
        wps.removeIf(WpsFilterRearranger::isNotShown);
    }

    /**
     * 合并普通类型 主投源
     *
     * @return 合并结果
     */
    public static List<OnlineWp> mergeNormalSource(Map<String, List<OnlineWp>> rawData) {
        // Groups are classed by their first item only. Non-normal groups are appended after the
        // merged part in map iteration order. A normal group whose first item has an interval ≤0
        // gets no cursor and is dropped.
        List<OnlineWp> finalList = new ArrayList<>();
        List<OnlineWp> otherSource = new ArrayList<>();
        try {
            if (rawData == null || rawData.isEmpty()) return finalList;

            List<List<OnlineWp>> allNormalGroupWps = new ArrayList<>();
            for (List<OnlineWp> groupWps : rawData.values()) {
                if (groupWps == null || groupWps.isEmpty()) continue; // 跳过空的分组
                if (groupWps.get(0).isNormalType()) { // 只检查第一个元素的类型
                    allNormalGroupWps.add(groupWps);
                } else {
                    otherSource.addAll(groupWps);
                }
            }

            // 准备游标列表
            List<SourceCursor> cursors = new ArrayList<>();
            for (List<OnlineWp> groupWps : allNormalGroupWps) {
                if (groupWps == null || groupWps.isEmpty()) continue;
                groupWps.get(0).getSource();
                int interval = groupWps.get(0).getSourceInterval();
                if (interval > 0) {
                    cursors.add(new SourceCursor(groupWps, interval));
                }
            }

            // 循环合并数据源
            boolean itemsAdded;
            // Each round takes up to quota items from each cursor in turn. A group A of 5 items
            // with quota 2 and a group B of 3 items with quota 1 give A0 A1 B0, A2 A3 B1, A4 B2.
            do {
                itemsAdded = false;
                for (SourceCursor cursor : cursors) {
                    int remainingSize = cursor.items.size() - cursor.cursor;
                    if (remainingSize > 0) {
                        int needCount = Math.min(cursor.quota, remainingSize);
                        finalList.addAll(cursor.items.subList(cursor.cursor, cursor.cursor + needCount));
                        cursor.cursor += needCount;
                        // Another round runs only if some cursor still holds items after its take.
                        // In the example, both cursors are exhausted after round 3, so the loop
                        // stops.
                        if (cursor.cursor < cursor.items.size()) {
                            itemsAdded = true;
                        }
                    }
                }
            } while (itemsAdded);
            finalList.addAll(otherSource);
        } catch (Exception e) {
            logE("mergeNormalSource error:" + e.getMessage() + "  联系开发", e);
            // Items merged before the failure are kept, and the other groups are appended after
            // them.
            finalList.addAll(otherSource);
        }
        return finalList;
    }

    /**
     * groupId is never null (groups are summed only for non-null ids); the wp's may be.
     */
    private static boolean isSameGroup(String groupId, OnlineWp wp) {
        return groupId.equals(wp.groupId);
    }

    /**
     * The cap is read from the first item in normalSource with that group. -1 means no cap, and
     * the cap itself is allowed, so 5 shows under a cap of 5 pass. A group with no item in
     * normalSource is never recorded.
     */
    private static void recordGroupIfUnderCap(ArrayList<OnlineWp> normalSource, Set<String> noOverlimit, String groupId, Integer groupPv) {
        Optional<OnlineWp> groupWpOptional = normalSource.stream()
                .filter(wp -> isSameGroup(groupId, wp))
                .findFirst();
        // 避免 npe
        if (groupWpOptional.isPresent()) {
            OnlineWp groupWp = groupWpOptional.get();
            int groupMaxPv = groupWp.groupMaxPv;
            if (groupMaxPv == -1 || groupPv <= groupMaxPv) {
                noOverlimit.add(groupId);
            }
        }
    }

    private static boolean isGroupAllowed(Set<String> noOverlimitGroup, OnlineWp wp) {
        return noOverlimitGroup.contains(wp.groupId);
    }

    /**
     * wps 过滤
     *
     * @param dataList  wps数据
     * @param totalPv   总pv限制
     * @param isDesktop 是否为桌面
     * @return 结果列表
     */
    public static List<OnlineWp> filterWps(List<OnlineWp> dataList, final int totalPv, boolean isDesktop) {
        // Returns an empty list once the summed shows reach the total limit. Otherwise it returns
        // the items in the time window whose group is recorded as under its cap. If no item has a
        // group, every item in the window is kept, including those without one.
        List<OnlineWp> filterData = new ArrayList<>();
        try {
            if (dataList == null || dataList.isEmpty()) {
                logE("filter data is empty return empty list");
                return filterData;
            }

            // A totalPv of 0 or less means no total limit.
            int sum = totalPv <= 0 ? Integer.MAX_VALUE : totalPv;

            Map<String, Integer> groupPv = new HashMap<>();
            ArrayList<OnlineWp> normalSource = new ArrayList<>();
            int dataShowPv = 0;
            for (int i = 0; i < dataList.size(); i++) {
                OnlineWp wp = dataList.get(i);
                // This mutates the caller's items: a wallpaper last shown on another day gets
                // showPv 0 and lastShowTime set to now, and that stays after the call.
                boolean shownToday = DateUtils.isToday(wp.lastShowTime);
                if (!shownToday) {//次日重置曝光次数
                    wp.showPv = 0;
                    wp.lastShowTime = System.currentTimeMillis();
                }
                // The total counts every item, including ones the desktop time window drops just
                // below.
                dataShowPv += wp.showPv;

                // Only desktop mode checks the lockscreen show window; otherwise every item is
                // kept here.
                if (!isDesktop || isInTimeRange(wp.lockscreenStartShow, wp.lockscreenEndShow)) {
                    normalSource.add(wp);
                }

                // 分组累加 pv
                String groupId = wp.groupId;
                if (groupId != null) {
                    groupPv.merge(groupId, wp.showPv, Integer::sum);
                }
            }
            // For example, with a limit of 20, a total of 20 shows already returns an empty list.
            if (dataShowPv >= sum) {
                logE("currentPv:" + dataShowPv + "  have reached the maximum :" + sum);
                return filterData;
            }
            // 没有分组曝光数据时直接返回
            if (groupPv.isEmpty()) return normalSource;

            Set<String> noOverlimitGroup = new HashSet<>();
            // 记录未超出分组曝光上限的分组
            groupPv.forEach((groupId, groupPvItem) -> recordGroupIfUnderCap(normalSource, noOverlimitGroup, groupId, groupPvItem));

            // 遍历过滤
            filterData = normalSource.stream()
                    .filter(wp -> isGroupAllowed(noOverlimitGroup, wp))
                    .collect(Collectors.toList());
        } catch (Exception e) {
            logE("wpFilter error:" + e.getMessage() + "  联系开发", e);
            // On failure, the whole input is returned unfiltered, with any show-count resets
            // already applied.
            filterData = new ArrayList<>(dataList);
        }
        return filterData;
    }


    private static void logWpsResource(List<OnlineWp> normalSource, List<OnlineWp> directSource, int magnetType) {
        if (Logger.isDebugEnabled()) {
            Logger.debug(TAG, " insertDirectSource -----------------start -------------------------"
                    + "insertType :" + magnetType);
            Logger.debug(TAG, "普通源：   " + OnlineWp.printDes(normalSource));
            Logger.debug(TAG, "直投源：   " + OnlineWp.printDesSort(directSource));
            Logger.debug(TAG, "直投源：   " + OnlineWp.printIdPv(directSource));
        }
    }

    /**
     * totalPv is passed on as the total show limit.
     */
    public static List<OnlineWp> wpFilter(List<OnlineWp> dataList, int totalPv, boolean isDesktop) {
        if (Logger.isDebugEnabled()) {
            Logger.debug(TAG, " wpFilter----------  start "
                    + " dataSize:" + dataList.size() + "   totalPv:" + totalPv);
            Logger.debug(TAG, OnlineWp.printDes(dataList));
            Logger.debug(TAG, OnlineWp.printIdPv(dataList));
        }
        List<OnlineWp> filterData = filterWps(dataList, totalPv, isDesktop);
        if (Logger.isDebugEnabled()) {
            Logger.debug(TAG, OnlineWp.printDes(filterData));
            Logger.debug(TAG, " wpFilter----------  end  --------------------");
        }
        return filterData;
    }

    private static void logE(String msg) {
        Log.e(TAG, msg);
    }

    private static void logE(String msg, Throwable e) {
        Log.e(TAG, msg, e);
    }

    /**
     * items refers to the caller's group list without copying it. cursor is the index of the next
     * item to take, and quota is the group's interval, used as the number of items taken per
     * round.
     */
    static class SourceCursor {
        List<OnlineWp> items;
        int cursor;
        int quota; // 每轮取出的数量

        public SourceCursor(List<OnlineWp> items, int quota) {
            this.items = items;
            this.cursor = 0;
            this.quota = quota;
        }
    }

}
