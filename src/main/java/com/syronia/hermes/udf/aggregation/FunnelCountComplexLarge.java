/*
 * Packs each group's funnel events into one growable byte slice and, at output, rebuilds them into
 * one best funnel path per start day. input appends fixed-size records after a 25-byte header that
 * holds the settings and counters. combine joins the record areas of two partial slices. output
 * decodes and sorts the records and grows candidate paths from each step-0 event. It then picks a
 * path per day with isBetterPath, using cutToBest when link attributes matter, and writes one
 * array of doubles per day plus a total row. The header settings come only from the first input
 * call of a group.
 */
package com.syronia.hermes.udf.aggregation;

import com.syronia.hermes.udf.state.SliceState;
import com.google.common.collect.ImmutableList;

import io.airlift.slice.Slice;
import io.airlift.slice.Slices;
import io.trino.spi.PageBuilder;
import io.trino.spi.block.Block;
import io.trino.spi.block.BlockBuilder;
import io.trino.spi.function.AggregationFunction;
import io.trino.spi.function.CombineFunction;
import io.trino.spi.function.InputFunction;
import io.trino.spi.function.OutputFunction;
import io.trino.spi.function.SqlType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import static io.trino.spi.type.DoubleType.DOUBLE;
import static io.trino.spi.type.IntegerType.INTEGER;

/**
 * Registered under the SQL name funnel_count_large; all state lives in the SliceState, so the
 * class holds only constants and static helpers.
 */
@AggregationFunction("funnel_count_large")
public class FunnelCountComplexLarge extends AggreBaseLarge {

    /**
     * Header size and offset of the first record: used-bytes int at 0, step mask byte at 4, then
     * maxSteps and the link, filter and group flag bytes at 5 to 8. The windows long sits at 9,
     * the dayLength int at 17 and the record count int at 21, which ends at 25.
     */
    private static final int FLAG_LENGTH = 25;
    /**
     * Initial capacity: after the 25-byte header it leaves 39 bytes. That is one record of 25
     * bytes when all optional fields are stored, or four records of 8 bytes when none are.
     */
    private static final int SLICE_BASE_LENGTH = 64;

    /**
     * Decoded record used only inside output; linkAttr and groupAttr hold HASH_INVALID, and filter
     * holds -1, when the header says that field was not stored.
     */
    private static class FunnelEventLarge extends EventLarge {
        double linkAttr;
        int filter;
        double groupAttr;

        FunnelEventLarge(long xwhen, int xwhat, double linkAttr, int filter, double groupAttr) {
            super(xwhen, xwhat);
            this.linkAttr = linkAttr;
            this.filter = filter;
            this.groupAttr = groupAttr;
        }

        @SuppressWarnings("StringBufferReplaceableByString")
        @Override
        public String toString() {
            // Prints time, step and link attribute only, leaving out filter and group attribute.
            return new StringBuilder("{").append(xwhen).append(",").append(xwhat).append(",").append(linkAttr).append("}")
                    .toString();
        }
    }

    /**
     * Called once per row: each non-negative entry of indexList is a step number and adds one
     * record. linkAttrList and filterList are read at the same position i, so they must be at
     * least as long whenever their flags are non-negative. Settings passed with later rows are
     * ignored, because only the first call writes the header.
     */
    @SuppressWarnings("DuplicatedCode")
    @InputFunction
    public static void input(
            SliceState state
            , @SqlType("array(integer)") Block indexList
            , @SqlType("integer") long linkAttrSymbol
            , @SqlType("array(double)") Block linkAttrList
            , @SqlType("integer") long filterSymbol
            , @SqlType("array(integer)") Block filterList
            , @SqlType("bigint") long xwhen
            , @SqlType("bigint") long windows
            , @SqlType("integer") long dayLength
            , @SqlType("integer") long groupAttrIndex
            , @SqlType("double") double groupAttr
    ) {
        // Rows with negative time are dropped; the packed time*100+step would not split back, e.g.
        // -1*100+3 = -97 decodes as time 0 and step -97.
        if (xwhen < 0) {
            return;
        }
        int maxSteps = indexList.getPositionCount();
        Slice slice = state.getSlice();
        // 初始化
        if (slice == null) {
            // First row of the group: allocate the slice and write the header; the used-bytes mark
            // starts at FLAG_LENGTH so records begin right after it.
            slice = Slices.allocate(SLICE_BASE_LENGTH);
            slice.setInt(0, FLAG_LENGTH);
            slice.setByte(4, 0);
            // These are single bytes, so maxSteps and the three flags keep only their low 8 bits.
            slice.setByte(5, maxSteps);
            slice.setByte(6, (int) linkAttrSymbol);
            slice.setByte(7, (int) filterSymbol);
            slice.setByte(8, (int) groupAttrIndex);  // groupAttrIndex
            slice.setLong(9, windows);
            slice.setInt(17, (int) dayLength);
            // The record count at 21 sizes the event array in output, so it must grow by exactly
            // one per record written.
            slice.setInt(21, 0);
        }
        // 判断是否需要扩容
        int length = 0;
        // Precomputes the bytes this row adds, mirroring the write loop below: 8 for packed time
        // and step, plus 8, 1 and 8 for each enabled optional field.
        for (int i = 0; i < maxSteps; i++) {
            if (INTEGER.getLong(indexList, i) >= 0) {
                length += 8;
                length += (linkAttrSymbol >= 0) ? 8 : 0;
                length += (filterSymbol >= 0) ? 1 : 0;
                length += (groupAttrIndex >= 0) ? 8 : 0;  //需要存数值的，本位置就要长8字节
            }
        }
        int curSliceLength;
        int curSliceUsedBytes;
        curSliceLength = slice.length();
        curSliceUsedBytes = slice.getInt(0);
        // Fits in the current capacity: records are written in place from the used-bytes mark.
        if (curSliceUsedBytes + length <= curSliceLength) {
            // 不用扩容,直接写入
            int position = curSliceUsedBytes;
            for (int i = 0; i < maxSteps; i++) {
                int index = (int) INTEGER.getLong(indexList, i);
                if (index >= 0) {
                    // ORs the step's bitByte entry into the mask at byte 4; output returns null
                    // when calMaxSteps of this mask is 0.
                    slice.setByte(4, slice.getByte(4) | bitByte.get(index));
                    slice.setInt(21, slice.getInt(21) + 1);
                    // Packs time and step as time*100+step, e.g. time 1700 and step 3 give 170003,
                    // which output splits back with /100 and %100; this holds only for steps 0 to
                    // 99.
                    slice.setLong(position, xwhen * 100 + index);
                    position += 8;
                    if (linkAttrSymbol >= 0) {
                        slice.setDouble(position, DOUBLE.getDouble(linkAttrList, i));
                        position += 8;
                    }
                    if (filterSymbol >= 0) {
                        slice.setByte(position, (int) INTEGER.getLong(filterList, i));
                        position += 1;
                    }
                    if (groupAttrIndex >= 0) {
                        slice.setDouble(position, groupAttr);
                        position += 8;
                    }
                }
            }
            // The new mark equals the old mark plus length, since both use the same per-record
            // rule.
            slice.setInt(0, position);
            state.setSlice(slice);
        } else {
            // 需要扩容
            int expectedMinLength = curSliceUsedBytes + length;
            // Doubles capacity until the needed size fits, e.g. capacity 64 with 60 used and 34
            // needed: 94 fits in 128, so 128 bytes are allocated.
            int expectedPreAllocLength = (curSliceLength << 1);
            while (expectedMinLength > expectedPreAllocLength) {
                expectedPreAllocLength = (expectedPreAllocLength << 1);
            }
            Slice newSlice = Slices.allocate(expectedPreAllocLength);
            // Copies the whole old slice, header included, so the mask and count updated below
            // through newSlice keep their earlier values.
            newSlice.setBytes(0, slice);
            // 继续执行
            int position = curSliceUsedBytes;
            for (int i = 0; i < maxSteps; i++) {
                int index = (int) INTEGER.getLong(indexList, i);
                if (index >= 0) {
                    newSlice.setByte(4, newSlice.getByte(4) | bitByte.get(index));
                    newSlice.setInt(21, newSlice.getInt(21) + 1);
                    newSlice.setLong(position, xwhen * 100 + index);
                    position += 8;
                    if (linkAttrSymbol >= 0) {
                        newSlice.setDouble(position, DOUBLE.getDouble(linkAttrList, i));
                        position += 8;
                    }
                    if (filterSymbol >= 0) {
                        newSlice.setByte(position, (int) INTEGER.getLong(filterList, i));
                        position += 1;
                    }
                    if (groupAttrIndex >= 0) {
                        newSlice.setDouble(position, groupAttr);
                        position += 8;
                    }
                }
            }
            // Same value as position after the loop, because length was computed with the
            // identical per-record rule.
            newSlice.setInt(0, curSliceUsedBytes + length);
            state.setSlice(newSlice);
        }
    }

    /**
     * Merges two partial states by appending the other's records (everything past its header)
     * after this state's records. Header settings come from whichever slice is kept, while the
     * masks are ORed and the counts summed.
     */
    @CombineFunction
    public static void combine(SliceState state, SliceState otherState) {
        Slice slice = state.getSlice();
        Slice otherSlice = otherState.getSlice();
        // An empty side takes the other slice as is; when both are null the state stays null.
        if (slice == null) {
            state.setSlice(otherSlice);
        } else if (otherSlice != null) {
            int curSliceUsedLength = slice.getInt(0);
            int otherUsedLength = otherSlice.getInt(0);
            int curSliceTotalLength = slice.length();
            int otherSliceTotalLength = otherSlice.length();
            // The merged size is both used sizes minus one header. When that fits in the larger
            // slice, records are appended into that slice in place, so the larger one is modified
            // and becomes the state.
            int maxSliceLength = Math.max(curSliceTotalLength, otherSliceTotalLength);
            // 判断是否需要扩容
            if (curSliceUsedLength + otherUsedLength - FLAG_LENGTH <= maxSliceLength) {
                // 不用扩容
                if (curSliceTotalLength == maxSliceLength) {
                    // 当前的槽更大
                    mergeSlices(state, slice, otherSlice);
                } else {
                    // 其它槽更大
                    mergeSlices(state, otherSlice, slice);
                }
            } else {
                // 需要扩容
                Slice newSlice = Slices.allocate(maxSliceLength << 1);
                // Twice the larger length always holds the merge, since each used size is at most
                // its slice length and one header is dropped; this state's header and records are
                // copied first.
                newSlice.setBytes(0, slice.getBytes(0, curSliceUsedLength));
                // Starts at FLAG_LENGTH to skip the other slice's header.
                newSlice.setBytes(curSliceUsedLength, otherSlice, FLAG_LENGTH, otherUsedLength - FLAG_LENGTH);
                newSlice.setInt(0, curSliceUsedLength + otherUsedLength - FLAG_LENGTH);
                newSlice.setByte(4, slice.getByte(4) | otherSlice.getByte(4));
                newSlice.setInt(21, slice.getInt(21) + otherSlice.getInt(21));
                state.setSlice(newSlice);
            }
        }
    }

    /**
     * Appends otherSlice's records into slice in place; the caller must ensure slice has room, as
     * combine does. slice keeps its own header values except the used bytes, mask and count.
     */
    private static void mergeSlices(SliceState state, Slice slice, Slice otherSlice) {
        slice.setBytes(slice.getInt(0), otherSlice, FLAG_LENGTH, otherSlice.getInt(0) - FLAG_LENGTH);
        slice.setInt(0, slice.getInt(0) + otherSlice.getInt(0) - FLAG_LENGTH);
        slice.setByte(4, slice.getByte(4) | otherSlice.getByte(4));
        slice.setInt(21, slice.getInt(21) + otherSlice.getInt(21));
        state.setSlice(slice);
    }


    /**
     * Returns null when there is no slice or the mask yields 0 steps. Otherwise each row holds the
     * day index, group attribute, path length, -1 and then the whole seconds between consecutive
     * steps. Rows come from HashMap iteration, so their order is not defined.
     */
    @OutputFunction("array(array(double))")
    public static void output(SliceState state, BlockBuilder out) throws Exception {
        Slice slice = state.getSlice();
        if (slice == null || calMaxSteps(slice.getByte(4)) == 0) {
            out.appendNull();
            return;
        }

        // getByte returns a signed byte, so flags stored as -1 read back as -1.
        int maxSteps = slice.getByte(5);
        int attrSymbol = slice.getByte(6);
        int filterSymbol = slice.getByte(7);
        int groupAttrIndex = slice.getByte(8);
        long windows = slice.getLong(9);
        int dayLength = slice.getInt(17);

        // 原始序列
        FunnelEventLarge[] events = new FunnelEventLarge[slice.getInt(21)];
        // Walks records from the header end to the used mark, reading optional fields only where
        // the header flags are non-negative, exactly as input wrote them.
        int sliceUsedSize = slice.getInt(0);
        int i = 0;
        for (int index = FLAG_LENGTH; index < sliceUsedSize; i++) {
            long xwhenXwhat = slice.getLong(index);
            index += 8;
            double linkAttr = HASH_INVALID;
            if (attrSymbol >= 0) {
                linkAttr = slice.getDouble(index);
                index += 8;
            }
            int filter = -1;
            if (filterSymbol >= 0) {
                filter = slice.getByte(index);
                index += 1;
            }
            double groupAttr = HASH_INVALID;
            if (groupAttrIndex >= 0) {
                groupAttr = slice.getDouble(index);
                index += 8;
            }
            events[i] = new FunnelEventLarge(xwhenXwhat / 100, (int) (xwhenXwhat % 100), linkAttr, filter, groupAttr);
        }
        // Sorts with EventLarge's ordering; the path building below takes events in this order and
        // treats the first event of each path as its start.
        Arrays.sort(events);
        // Without link attributes, any two neighbouring events with the same time switch to the
        // attribute branch (attrSymbol becomes 1). Paths then keep all candidates and cutToBest
        // picks the chain.
        if (attrSymbol < 0) {
            long tmpXwhen = -1;
            for (FunnelEventLarge event : events) {
                if (tmpXwhen == event.xwhen) {
                    attrSymbol = 1;
                    break;
                }
                tmpXwhen = event.xwhen;
            }
        }
        // Three parallel lists indexed by path: its candidate events, the highest step reached,
        // and the path position where step maxSteps-1 was first reached, or -1.
        List<List<FunnelEventLarge>> arrayList = new ArrayList<>(20);
        List<Integer> maxStepsPathList = new ArrayList<>(20);
        List<Integer> maxIndexPathList = new ArrayList<>(20);   // 最大步骤的index
        for (FunnelEventLarge event : events) {
            // A non-zero step extends every existing path, newest first, whose start is less than
            // windows earlier and whose highest step is at least step-1; one event may join
            // several paths.
            if (event.xwhat != 0) {
                for (int pi = arrayList.size() - 1; pi >= 0; pi--) {
                    List<FunnelEventLarge> path = arrayList.get(pi);
                    if (event.xwhen - path.get(0).xwhen < windows && maxStepsPathList.get(pi) + 1 >= event.xwhat) {
                        // Attribute mode keeps every qualifying event, repeats and lower steps
                        // included, since cutToBest later chooses a chain with matching link
                        // attributes.
                        if (attrSymbol >= 0) {
                            // 有属性的
                            path.add(event);
                            if (event.xwhat > maxStepsPathList.get(pi)) {
                                maxStepsPathList.set(pi, event.xwhat);
                                if (event.xwhat == maxSteps - 1) {
                                    maxIndexPathList.set(pi, path.size() - 1);
                                }
                            }
                        } else {
                            // 没属性，只针对最后一个特殊情况，即相邻重复的保留最后一个可以漏斗最长的一个
                            if (event.xwhat >= path.get(path.size() - 1).xwhat && !(event.xwhat == path.get(path.size() - 1).xwhat
                                    && path.get(path.size() - 1).xwhat + 1 == maxSteps)) {
                                // Plain mode keeps an increasing chain. A repeat of the final step
                                // once reached is ignored, a higher step is appended, and a repeat
                                // of the current top step replaces the last event so the latest
                                // occurrence stays.
                                if (event.xwhat > maxStepsPathList.get(pi)) {
                                    path.add(event);
                                    maxStepsPathList.set(pi, event.xwhat);
                                    if (event.xwhat == maxSteps - 1) {
                                        maxIndexPathList.set(pi, path.size() - 1);
                                    }
                                } else if (event.xwhat == maxStepsPathList.get(pi)) {
                                    // Example with maxSteps 3 and top step 1: another step-1 event
                                    // replaces the last, a step-2 event is appended, and later
                                    // step-2 events are ignored.
                                    path.set(path.size() - 1, event);
                                }
                            }
                        }
                    }
                }
            } else if (
                    (arrayList.size() <= 0 || arrayList.get(arrayList.size() - 1).get(0).xwhen != event.xwhen)
                            && event.xwhen / ONE_DAY_MILLISECONDS < dayLength  // 窗口内
            ) {
                // A step-0 event opens a new path unless the newest path starts at the same time,
                // and only if its day index (time divided by ONE_DAY_MILLISECONDS) is below
                // dayLength.
                List<FunnelEventLarge> path = new ArrayList<>(20);
                path.add(event);
                arrayList.add(path);
                maxStepsPathList.add(0);
                maxIndexPathList.add(-1);
            }

        }
        // 最优路径
        Map<Integer, FunnelEventLarge[]> dayArrayList = new HashMap<>();
        // Running best path for the current day; reset to null whenever a day is finalized.
        FunnelEventLarge[] dayBestPath = null;
        int bestPathIndex = -1;
        // Paths are visited in start order; each day gets one entry in dayArrayList, and
        // bestPathIndex holds the day whose path wins isBetterPath against the days finalized so
        // far.
        for (int pi = 0; pi < arrayList.size(); pi++) {
            long startXwhen = arrayList.get(pi).get(0).xwhen;
            int curDay = (int) (startXwhen / ONE_DAY_MILLISECONDS);

            // Once a day is finalized, its later paths are skipped.
            if (!dayArrayList.containsKey(curDay)) {
                List<FunnelEventLarge> path = arrayList.get(pi);
                int curIndex = -1;
                if (maxIndexPathList.get(pi) != -1) {
                    curIndex = maxIndexPathList.get(pi);
                }
                // In attribute mode cutToBest reduces the candidates to one chain and may set
                // rejected anchors in that list to null; in plain mode the path already is a
                // chain.
                FunnelEventLarge[] tmpPath = attrSymbol >= 0 ?
                        cutToBest(path, curIndex, maxStepsPathList.get(pi), maxSteps) : path.toArray(new FunnelEventLarge[path.size()]);
                // isBetterPath returns true when no best exists yet, so the first path of a day
                // always becomes the day's best.
                if (isBetterPath(tmpPath, dayBestPath, maxSteps)) {
                    dayBestPath = tmpPath;
                } else if (dayBestPath.length == maxSteps && (
                        tmpPath.length == maxSteps && tmpPath[maxSteps - 1].xwhen > dayBestPath[maxSteps - 1].xwhen || tmpPath.length < maxSteps)) {
                    // 同一天内，流程完成时间最后步骤短的优先
                    dayArrayList.put(curDay, dayBestPath);
                    // Reached when the day's best is complete and this path either completes later
                    // or is incomplete. The day is finalized now, so its remaining paths are
                    // skipped by the check above.
                    if (bestPathIndex == -1 || isBetterPath(dayBestPath, dayArrayList.get(bestPathIndex), maxSteps)) {
                        bestPathIndex = curDay;
                    }
                    dayBestPath = null;
                }

                // On the last path of a day, or of all paths, the day is finalized with its best
                // unless the early branch already did so.
                if (pi + 1 >= arrayList.size() || pi + 1 < arrayList.size() && arrayList.get(pi + 1).get(0).xwhen / ONE_DAY_MILLISECONDS != curDay) {
                    // 最后一个，或者下一个不是同一天的最后时
                    if (!dayArrayList.containsKey(curDay)) {
                        dayArrayList.put(curDay, dayBestPath);
                        if (bestPathIndex == -1 || isBetterPath(dayBestPath, dayArrayList.get(bestPathIndex), maxSteps)) {
                            bestPathIndex = curDay;
                        }
                    }
                    dayBestPath = null;
                }
            }
        }
        // 输出最优路径
        PageBuilder pageBuilder = new PageBuilder(ImmutableList.of(doubleArrayType));
        // Builds the nested value in a scratch PageBuilder: the outer entry is the array of rows
        // and each inner entry is one row. closeEntry on entryBuilder closes the row opened just
        // before.
        BlockBuilder blockBuilder = pageBuilder.getBlockBuilder(0);
        BlockBuilder entryBuilder = blockBuilder.beginBlockEntry();
        for (Iterator<Map.Entry<Integer, FunnelEventLarge[]>> it = dayArrayList.entrySet().iterator(); it.hasNext(); ) {
            BlockBuilder arrayBuilder = entryBuilder.beginBlockEntry();
            Map.Entry<Integer, FunnelEventLarge[]> pathIndex = it.next();
            FunnelEventLarge[] tmpPath = pathIndex.getValue();
            // 取分类属性
            double groupAttr = HASH_INVALID;
            // groupAttrIndex 100 takes the first stored group attribute along the path. An index
            // within the path takes that step's value, and anything else leaves HASH_INVALID.
            if (groupAttrIndex == 100) {
                for (int step = 0; step < tmpPath.length; step++) {
                    if (tmpPath[step].groupAttr != HASH_INVALID) {
                        // 优先取第一个的叠加度流程的标签
                        groupAttr = tmpPath[step].groupAttr;
                        break;
                    }
                }
            } else if (groupAttrIndex >= 0 && groupAttrIndex < tmpPath.length) {
                groupAttr = tmpPath[groupAttrIndex].groupAttr;
            }
            // 日期，分类属性，流程完成步骤，流程完成时间，之后与前一步的转化时间（秒）
            DOUBLE.writeDouble(arrayBuilder, pathIndex.getKey());
            DOUBLE.writeDouble(arrayBuilder, groupAttr);
            DOUBLE.writeDouble(arrayBuilder, tmpPath.length);
            // The fourth field is always written as -1.
            DOUBLE.writeDouble(arrayBuilder, -1);
            if (tmpPath.length > 1) {
                for (int j = 0; j < tmpPath.length; j++) {
                    if (j + 1 < tmpPath.length) {
                        // Whole seconds between consecutive steps, e.g. steps at 1000, 4500 and
                        // 10000 give 3 and 5; a one-step path adds no gaps.
                        DOUBLE.writeDouble(arrayBuilder, (int) ((tmpPath[j + 1].xwhen - tmpPath[j].xwhen) / 1000));
                    }
                }
            }
            entryBuilder.closeEntry();

            // 日总计
            if (bestPathIndex == pathIndex.getKey()) {
                // The best day's path is written once more with -1 in place of the day index.
                arrayBuilder = entryBuilder.beginBlockEntry();
                // 日期，分类属性，流程完成步骤，流程完成时间，之后与前一步的转化时间（秒）
                DOUBLE.writeDouble(arrayBuilder, -1);
                DOUBLE.writeDouble(arrayBuilder, groupAttr);
                DOUBLE.writeDouble(arrayBuilder, tmpPath.length);
                DOUBLE.writeDouble(arrayBuilder, -1);
                if (tmpPath.length > 1) {
                    for (int j = 0; j < tmpPath.length; j++) {
                        if (j + 1 < tmpPath.length) {
                            DOUBLE.writeDouble(arrayBuilder, (int) ((tmpPath[j + 1].xwhen - tmpPath[j].xwhen) / 1000));
                        }
                    }
                }
                entryBuilder.closeEntry();
            }
        }
        // Closes the outer array, then copies that single position into out through
        // doubleArrayType.
        blockBuilder.closeEntry();
        pageBuilder.declarePosition();
        doubleArrayType.writeObject(out, doubleArrayType.getObject(blockBuilder, blockBuilder.getPositionCount() - 1));
    }

    /**
     * A longer path wins. Among complete paths of equal length, the earlier final step wins, and a
     * tie goes to the first later step found walking backward. Among incomplete paths of equal
     * length, the first later step walking back from the end wins. Full ties and shorter paths
     * return false.
     */
    public static boolean isBetterPath(FunnelEventLarge[] tmpPath, FunnelEventLarge[] dayBestPath, int maxSteps) {
        if (dayBestPath == null) {
            return true;
        }
        if (tmpPath.length > dayBestPath.length) {
            // 漏斗长度优先
            return true;
        } else if (tmpPath.length == dayBestPath.length) {
            // k starts at the last step in both branches.
            int k = tmpPath.length - 1;
            if (tmpPath.length != maxSteps) {
                // 同样短的，最长步骤时间优先
                for (; k >= 0; k--) {
                    if (tmpPath[k].xwhen > dayBestPath[k].xwhen) {
                        return true;
                    }
                    if (tmpPath[k].xwhen < dayBestPath[k].xwhen) {
                        return false;
                    }
                }
                return false;
            } else {
                // 同样长的，最后步骤时间优先，相同则往里比较
                if (tmpPath[k].xwhen < dayBestPath[k].xwhen) {
                    return true;
                } else if (tmpPath[k].xwhen == dayBestPath[k].xwhen) {
                    for (; k >= 0; k--) {
                        if (tmpPath[k].xwhen > dayBestPath[k].xwhen) {
                            return true;
                        }
                        if (tmpPath[k].xwhen < dayBestPath[k].xwhen) {
                            return false;
                        }
                    }
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Picks one chain of steps 0..curMaxStep whose times strictly fall going back and whose link
     * attributes agree, and returns its events by step. curIndex is the anchor for the top step,
     * or -1 to use the last event with that step. If no chain reaches step 0, the anchor is set to
     * null in path and another is tried. When none remain, curMaxStep drops by one, so the result
     * can be shorter.
     */
    public static FunnelEventLarge[] cutToBest(List<FunnelEventLarge> path, int curIndex, int curMaxStep, int maxSteps) {
        boolean suc = false;
        if (curIndex == -1) {
            for (int k = path.size() - 1; k >= 0; k--) {
                if (path.get(k).xwhat == curMaxStep) {
                    curIndex = k;
                    break;
                }
            }
        }
        // tmpPath[s] holds the list position chosen for step s.
        int[] tmpPath = new int[curMaxStep + 1];
        tmpPath[curMaxStep] = curIndex;
        // Every earlier step must match the anchor's link attribute, unless that attribute is
        // HASH_INVALID.
        double curAttrValue = path.get(curIndex).linkAttr;
        while (true) {
            int iterCurMaxStep = curMaxStep;
            // One backward pass per anchor; because the chain only moves to lower steps, a single
            // pass is enough.
            for (int j = curIndex - 1; j >= 0 && !suc; j--) {
                int tmpIndex = -1;
                FunnelEventLarge tuple = path.get(j);
                // A candidate must have exactly the next lower step and be strictly earlier than
                // the event chosen for the step above.
                if (tuple != null && tuple.xwhat == iterCurMaxStep - 1 && tuple.xwhen < path.get(tmpPath[iterCurMaxStep]).xwhen) {
                    // Anchor without attribute but candidate with one: builds a trial chain below
                    // it using the candidate's attribute, accepting matching or missing
                    // attributes. It is copied into tmpPath only if it reaches step 0; otherwise
                    // the scan moves on.
                    if (tuple.linkAttr != HASH_INVALID && curAttrValue == HASH_INVALID) {
                        double subCurAttrValue = tuple.linkAttr;
                        tmpIndex = j;
                        int m = tmpIndex - 1;
                        int subCurMaxStep = iterCurMaxStep - 1;
                        int[] subTmpPath = new int[subCurMaxStep + 1];
                        subTmpPath[subCurMaxStep] = j;
                        while (m >= 0) {
                            FunnelEventLarge subTuple = path.get(m);
                            if (subTuple != null && subTuple.xwhat == subCurMaxStep - 1 && subTuple.xwhen < path.get(subTmpPath[subCurMaxStep]).xwhen) {
                                if (subTuple.linkAttr != HASH_INVALID) {
                                    if (subCurAttrValue == subTuple.linkAttr) {
                                        subCurMaxStep--;
                                        subTmpPath[subCurMaxStep] = m;
                                    }
                                } else {
                                    subCurMaxStep--;
                                    subTmpPath[subCurMaxStep] = m;
                                }
                            }
                            m--;
                        }
                        if (subCurMaxStep == 0) {
                            suc = true;
                            for (int f = 0; f < subTmpPath.length; f++) {
                                tmpPath[f] = subTmpPath[f];
                            }
                        }
                    } else if (tuple.linkAttr != HASH_INVALID && curAttrValue != HASH_INVALID) {
                        // Both have attributes: only an equal value is accepted.
                        if (curAttrValue == tuple.linkAttr) {
                            iterCurMaxStep--;
                            tmpPath[iterCurMaxStep] = j;
                        }
                    } else {
                        // A candidate without attribute is accepted whatever the anchor holds.
                        iterCurMaxStep--;
                        tmpPath[iterCurMaxStep] = j;
                    }
                }
            }
            // Reaching step 0 means the chain is complete.
            if (iterCurMaxStep == 0) {
                suc = true;
            }
            if (suc) {
                break;
            }

            // retry
            path.set(curIndex, null);
            // For the final step the next anchor is sought at later positions; for other steps at
            // earlier ones, skipping nulled entries.
            while (true) {
                int k = -1;
                if (curMaxStep == maxSteps - 1) {
                    for (k = curIndex + 1; k < path.size(); k++) {
                        if (path.get(k).xwhat == curMaxStep) {
                            curIndex = k;
                            tmpPath[curMaxStep] = curIndex;
                            curAttrValue = path.get(k).linkAttr;
                            break;
                        }
                    }
                } else {
                    for (k = curIndex - 1; k >= 0; k--) {
                        if (path.get(k) != null && path.get(k).xwhat == curMaxStep) {
                            curIndex = k;
                            tmpPath[curMaxStep] = curIndex;
                            curAttrValue = path.get(k).linkAttr;
                            break;
                        }
                    }
                }
                // No anchor left for this step: the target step is lowered, the index array reset
                // and the search restarted from the list's end.
                if (!(k >= 0 && k < path.size())) {
                    curMaxStep--;
                    tmpPath = new int[curMaxStep + 1];
                    curIndex = path.size();
                    continue;
                }
                break;
            }
        }
        // Maps chosen positions back to events; the length is the final curMaxStep plus one.
        FunnelEventLarge[] returnPath = new FunnelEventLarge[tmpPath.length];
        for (int i = 0; i < tmpPath.length; i++) {
            returnPath[i] = path.get(tmpPath[i]);
        }
        return returnPath;
    }

    /**
     * Console check of isBetterPath and a few library calls; the aggregation does not call it.
     */
    public static void main(String[] args) throws ParseException {
        FunnelEventLarge[] tmpPath = new FunnelEventLarge[4];
        FunnelEventLarge[] dayBestPath = new FunnelEventLarge[4];
        tmpPath[0] = new FunnelEventLarge(35380, 0, -560628822, 0, 0);
        tmpPath[1] = new FunnelEventLarge(35479, 1, -397164603, 0, 0);
        tmpPath[2] = new FunnelEventLarge(44580, 2, -397164603, 0, 0);
        tmpPath[3] = new FunnelEventLarge(48052, 3, -560628822, 0, 0);
        dayBestPath[0] = new FunnelEventLarge(32585, 0, -560628822, 0, 0);
        dayBestPath[1] = new FunnelEventLarge(32682, 1, -1051616676, 0, 0);
        dayBestPath[2] = new FunnelEventLarge(45041, 2, -1051616676, 0, 0);
        dayBestPath[3] = new FunnelEventLarge(48052, 3, -560628822, 0, 0);
        // Prints false: both final steps are at 48052, and at step 2 this path's 44580 is earlier
        // than 45041.
        System.out.println(isBetterPath(tmpPath, dayBestPath, 4));

        Random random = new Random();
        // nextInt(1) can only return 0.
        System.out.println(random.nextInt(1));

        String dateTime = "2016-06-00 00:00:00 000";
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");
        // SimpleDateFormat is lenient by default, so day 00 parses as the last day of the previous
        // month.
        calendar.setTime(sdf.parse(dateTime));
        long mils = calendar.getTimeInMillis();

        String dateTime2 = "2022-07-00 00:00:00 000";
        calendar = Calendar.getInstance();
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");
        calendar.setTime(sdf2.parse(dateTime2));
        long mil2 = calendar.getTimeInMillis();
        // 两个时间相差距离离1970年1月1日的毫秒数
        long cha = mil2 - mils;

        System.out.println("日期[2016-12-31 12:30:45 123]对应毫秒：" + mils);
        System.out.println("日期[2016-12-31 12:30:45 123]对应毫秒：" + mil2);
        System.out.println("日期[2016-12-31 12:30:45 123]对应毫秒：" + cha * 10);
        System.out.println("日期[2016-12-31 12:30:45 123]对应毫秒：" + cha * 10);

        System.out.println(4);
    }
}
