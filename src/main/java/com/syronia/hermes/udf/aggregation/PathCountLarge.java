/*
 * Collects each group's events into one growing slice with an 18-byte header, then at output
 * decodes, sorts and walks them to count path nodes and edges. input appends a 13- or 21-byte
 * event and fixes windows, useAttr and the first positive flag in the header. combine splices
 * another slice's events after this one's and sums the counts. output rebuilds the events, picks
 * the attribute or plain variant from the header's useAttr byte, counts paths within the window
 * and writes them through PathCount's writers; because output sorts first, event order inside the
 * slice does not matter.
 */
package com.syronia.hermes.udf.aggregation;

import com.syronia.hermes.udf.state.SliceState;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import io.airlift.slice.Slice;
import io.airlift.slice.Slices;
import io.trino.spi.PageBuilder;
import io.trino.spi.block.BlockBuilder;
import io.trino.spi.function.AggregationFunction;
import io.trino.spi.function.CombineFunction;
import io.trino.spi.function.InputFunction;
import io.trino.spi.function.OutputFunction;
import io.trino.spi.function.SqlType;
import io.trino.spi.type.StandardTypes;

import java.util.Arrays;
import java.util.HashMap;

import static com.syronia.hermes.udf.aggregation.AggreBase.varbinaryArrayType;
import static com.syronia.hermes.udf.aggregation.PathCount.isDoubleEquals;

/**
 * path_count 的毫秒版本：xwhen 与 windows 为 bigint，输出格式与 path_count 相同，
 * 所以 path_count_topN 与 fromSliceToPathKey 照样读取。
 */
@AggregationFunction("path_count_large")
public class PathCountLarge extends AggreBaseLarge {
    /*
     * slice format:
     * usedLength(4 byte) + windows(8 byte) + flagValue(1 byte) + useAttr(1 byte) + eventCount(4 byte) + events
     * event: head(1 byte) + xwhen(8 byte) + xwhat(4 byte) [+ attr(8 byte)]
     * head format(1 byte): low 4 bits are the event flag, bit 4 is set when the event has an attr
     */
    private static final int FLAG_LENGTH = 18;
    private static final int MAX_STEPS = 10; //max path length
    /**
     * Marks an event as having no attribute: input stores no attribute for an xattr equal to it,
     * and decoding puts it back for events stored without one.
     */
    private static final double HASH_INVALID = Slices.utf8Slice("").hashCode();  //default value double
    /**
     * First allocation; it holds the header plus three 13-byte events (18 + 39 = 57 bytes) before
     * the first doubling.
     */
    private static final int SLICE_INITIAL_LENGTH = 64;

    /**
     * Decoded event for the attribute variant: xflag is the head's low 4 bits and xattr is the
     * stored attribute or HASH_INVALID.
     */
    private static class PathEventWithAttr extends EventLarge {
        double xattr;
        byte xflag;

        PathEventWithAttr(long xwhen, int xwhat, double xattr, byte xflag, int flagValue) {
            // For any first flag other than 1 the time is negated, so an earlier real time gives a
            // larger value and xwhen - xwhenStart in the path builders measures back from the
            // flagged event; in the tests, user 2's path starts at its flag-2 event 7 and runs 6,
            // then 5.
            super(flagValue == 1 ? xwhen : -xwhen, xwhat);
            this.xattr = xattr;
            this.xflag = xflag;
        }
    }

    private static class PathEventWithoutAttr extends EventLarge {
        byte xflag;

        PathEventWithoutAttr(long xwhen, int xwhat, byte xflag, int flagValue) {
            super(flagValue == 1 ? xwhen : -xwhen, xwhat);
            this.xflag = xflag;
        }
    }

    /**
     * Appends one event to the group's slice. windows and useAttr are taken from the first row.
     */
    @InputFunction
    public static void input(SliceState state,
                             @SqlType(StandardTypes.INTEGER) long xwhat,
                             @SqlType(StandardTypes.BIGINT) long xwhen,
                             @SqlType(StandardTypes.INTEGER) long useAttr,
                             @SqlType(StandardTypes.DOUBLE) double xattr,
                             @SqlType(StandardTypes.INTEGER) long xflag,
                             @SqlType(StandardTypes.BIGINT) long windows
    ) {
        // Checked before the negative-time skip, so even a row that would be dropped fails the
        // query on a bad mode.
        Preconditions.checkArgument(useAttr == 0L || useAttr == 1L, "useAttr must be 0 or 1");
        // Dropped without creating state, so a group made only of such rows keeps a null slice and
        // outputs null.
        if (xwhen < 0) {
            return;
        }
        Slice slice = state.getSlice();
        // The first kept row writes the header: windows and useAttr come from it, the flag byte
        // starts at 0 (no start seen) and the count at 0. Later rows' windows never change it.
        if (slice == null) {
            slice = Slices.allocate(SLICE_INITIAL_LENGTH);
            slice.setInt(0, FLAG_LENGTH);
            slice.setLong(4, windows);
            slice.setByte(12, 0);
            slice.setByte(13, (int) useAttr);
            slice.setInt(14, 0);
        }
        int curSliceUsedLength = slice.getInt(0);
        byte head;
        int eventLength;
        // An event is 1 head + 8 xwhen + 4 xwhat = 13 bytes, or 21 with an 8-byte attr.
        if (useAttr == 1 && !isDoubleEquals(xattr, HASH_INVALID)) {
            // Bit 4 (0x10) marks an attached attribute and the flag is masked to 4 bits, so xflag
            // 2 with an attribute gives head 0x12.
            head = (byte) (0x10 | (xflag & 0x0F));
            eventLength = 21;
        } else {
            head = (byte) (xflag & 0x0F);
            eventLength = 13;
        }
        // One doubling is enough: used never exceeds the length, and the length is at least 64, so
        // it is always more than a 21-byte event.
        if (curSliceUsedLength + eventLength > slice.length()) { //allocate the current slice*2
            Slice newSlice = Slices.allocate(slice.length() << 1);
            newSlice.setBytes(0, slice, 0, curSliceUsedLength);
            slice = newSlice;
        }
        slice.setInt(0, curSliceUsedLength + eventLength);
        // Keeps the first positive xflag; output reads 0 here as no possible start and 1 as
        // forward time order.
        if (slice.getByte(12) == 0 && xflag > 0) {
            slice.setByte(12, (int) xflag);  //keep the first positive flag
        }
        slice.setByte(curSliceUsedLength, head);
        // Event body after the head: xwhen at +1, xwhat at +9 and the attribute at +13.
        slice.setLong(curSliceUsedLength + 1, xwhen);
        slice.setInt(curSliceUsedLength + 1 + 8, (int) xwhat);
        if (eventLength == 21) {
            slice.setDouble(curSliceUsedLength + 1 + 12, xattr);
        }
        // The count sizes the decode arrays in output, so it must rise by exactly one per appended
        // event.
        slice.setInt(14, slice.getInt(14) + 1);
        state.setSlice(slice);
    }

    @CombineFunction
    public static void combine(SliceState state, SliceState otherState) {
        Slice slice = state.getSlice();
        Slice otherSlice = otherState.getSlice();
        if (slice == null) {
            state.setSlice(otherSlice);
        } else {
            int curSliceUsedLength = slice.getInt(0);
            int otherSliceUsedLength = otherSlice.getInt(0);
            // The other slice's header is not copied, so its 18 bytes are subtracted: 57 used here
            // plus 44 there gives 83.
            int newUsedLength = curSliceUsedLength + otherSliceUsedLength - FLAG_LENGTH;
            Slice newSlice = slice;
            // Grows to exactly the needed size; otherwise the events go into this slice's spare
            // capacity in place.
            if (newUsedLength > slice.length()) {
                newSlice = Slices.allocate(newUsedLength);
                newSlice.setBytes(0, slice, 0, curSliceUsedLength);
            }
            newSlice.setBytes(curSliceUsedLength, otherSlice, FLAG_LENGTH, otherSliceUsedLength - FLAG_LENGTH);
            // Tests this slice's flag first, so a flag already set here wins over the other's.
            if (slice.getByte(12) == 0 && otherSlice.getByte(12) > 0) {
                newSlice.setByte(12, otherSlice.getByte(12));
            }
            newSlice.setInt(0, newUsedLength);
            newSlice.setInt(14, slice.getInt(14) + otherSlice.getInt(14));
            state.setSlice(newSlice);
        }
    }

    /**
     * Emits one array whose elements are [path slice, 4-byte count] pairs, as path_count does.
     */
    @OutputFunction("array(array(varbinary))")
    public static void output(SliceState state, BlockBuilder out) {
        Slice slice = state.getSlice();

        // With no slice or no positive flag no event could start a path, so the group yields null
        // rather than an empty array.
        if (slice == null || slice.getByte(12) == 0) {
            out.appendNull();
        } else {
            long windows = slice.getLong(4);
            boolean useAttr = slice.getByte(13) == 1;
            PageBuilder pageBuilder = new PageBuilder(ImmutableList.of(varbinaryArrayType));
            BlockBuilder blockBuilder = pageBuilder.getBlockBuilder(0);
            // Every node and edge pair goes into one array entry, which becomes the single output
            // value.
            BlockBuilder entryBuilder = blockBuilder.beginBlockEntry();  //for each output row
            if (useAttr) {
                PathEventWithAttr[] eventWithAttrs = getEventsWithAttrFromSlice(slice);
                HashMap<PathCount.PathWithAttr, Integer> pathWithAttrCountMap = getPathWithAttrsAndCountMap(eventWithAttrs, windows);
                PathCount.writePathWithAttrMapToOutPut(pathWithAttrCountMap, entryBuilder);
            } else {
                PathEventWithoutAttr[] eventWithoutAttrs = getEventsWithoutAttrFromSlice(slice);
                HashMap<PathCount.PathWithoutAttr, Integer> pathWithoutAttrCountMap = getPathWithoutAttrsAndCountMap(eventWithoutAttrs, windows);
                PathCount.writePathWithoutAttrMapToOutPut(pathWithoutAttrCountMap, entryBuilder);
            }
            blockBuilder.closeEntry();
            pageBuilder.declarePosition();
            // Reads back the entry just closed, at the last position, and copies it into out.
            varbinaryArrayType.writeObject(out, varbinaryArrayType.getObject(blockBuilder, blockBuilder.getPositionCount() - 1));
        }
    }

    private static PathEventWithAttr[] getEventsWithAttrFromSlice(Slice slice) {
        int sliceUsedLength = slice.getInt(0);
        int flagValue = slice.getByte(12);
        PathEventWithAttr[] res = new PathEventWithAttr[slice.getInt(14)];

        int i = 0;
        // Events follow the header and vary in length, so the head's bit 4 decides whether to step
        // 21 or 13 bytes.
        int index = FLAG_LENGTH;
        while (index < sliceUsedLength) {
            byte head = slice.getByte(index);
            byte xflag = ((byte) (head & 0x0F));
            long xwhen = slice.getLong(index + 1);
            int xwhat = slice.getInt(index + 1 + 8);
            double attr = HASH_INVALID;
            if ((head & 0x10) != 0) {
                attr = slice.getDouble(index + 1 + 12);
                index += 21;  //event length
            } else {
                index += 13;
            }
            res[i] = new PathEventWithAttr(xwhen, xwhat, attr, xflag, flagValue);
            i++;
        }
        // Sorting by EventLarge's order makes the walk independent of the order in which rows and
        // combined slices arrived.
        Arrays.sort(res);
        return res;
    }

    private static PathEventWithoutAttr[] getEventsWithoutAttrFromSlice(Slice slice) {
        int sliceUsedLength = slice.getInt(0);
        int flagValue = slice.getByte(12);
        PathEventWithoutAttr[] res = new PathEventWithoutAttr[slice.getInt(14)];

        int i = 0;
        // Steps a fixed 13 bytes, the size of an event written without an attribute, and does not
        // look at the head's attribute bit.
        for (int index = FLAG_LENGTH; index < sliceUsedLength; index += 13) {
            byte xflag = ((byte) (slice.getByte(index) & 0x0F));
            res[i] = new PathEventWithoutAttr(slice.getLong(index + 1), slice.getInt(index + 1 + 8), xflag, flagValue);
            i++;
        }
        Arrays.sort(res);
        return res;
    }

    /**
     * 同 PathCount：从 xflag > 0 的事件开始一条路径，窗口从路径首个事件算起，最多 MAX_STEPS 个节点
     */
    private static HashMap<PathCount.PathWithAttr, Integer> getPathWithAttrsAndCountMap(PathEventWithAttr[] eventWithAttrs, long windows) {
        // xwhenStart 0 means no open path; index is the step given to the next event and is stored
        // in each key.
        long xwhenStart = 0;
        boolean ignore = false;
        HashMap<PathCount.PathWithAttr, Integer> pathCountMap = new HashMap<>(256);
        int[] xwhats = new int[2];
        double[] attrs = new double[2];
        byte index = 0;
        for (PathEventWithAttr event : eventWithAttrs) {
            // An event extends the open path only while it lies less than windows after the path's
            // first event, and that start never moves. With windows 100: 1@10 (flag 1) opens node
            // (0,[1]); 2@20 adds edge (1,[1,2]) and node (1,[2]); 3@30 adds (2,[2,3]) and (2,[3]);
            // 4@200 is 190 past the start and closes the path.
            if (xwhenStart != 0 && event.xwhen - xwhenStart < windows) {
                if (!ignore) {
                    xwhats[1] = event.xwhat; //maintain the last two events
                    attrs[1] = event.xattr;
                    // The copies freeze the pair inside the key, since xwhats and attrs are reused
                    // for the next event.
                    PathCount.PathWithAttr edge = new PathCount.PathWithAttr(index, Arrays.copyOf(xwhats, 2), Arrays.copyOf(attrs, 2));
                    pathCountMap.put(edge, pathCountMap.getOrDefault(edge, 0) + 1);
                    xwhats[0] = xwhats[1];
                    attrs[0] = attrs[1];
                    PathCount.PathWithAttr node = new PathCount.PathWithAttr(index, Arrays.copyOf(xwhats, 1), Arrays.copyOf(attrs, 1));
                    pathCountMap.put(node, pathCountMap.getOrDefault(node, 0) + 1);
                    index++;
                    // Once index reaches MAX_STEPS the path holds steps 0 to 9; later in-window
                    // events are skipped until one falls outside the window.
                    ignore = index >= MAX_STEPS;
                }
            } else {
                // 无路径或超出窗口：关闭当前路径，带标记的事件开启新路径
                ignore = false;
                xwhenStart = 0;
                index = 0;
                // An unflagged event outside the window only closes the path, while a flagged
                // event inside an open path is just another step.
                if (event.xflag > 0) {
                    xwhenStart = event.xwhen;
                    xwhats[0] = event.xwhat;
                    attrs[0] = event.xattr;
                    PathCount.PathWithAttr node = new PathCount.PathWithAttr(index, Arrays.copyOf(xwhats, 1), Arrays.copyOf(attrs, 1));
                    pathCountMap.put(node, pathCountMap.getOrDefault(node, 0) + 1);
                    index++;
                }
            }
        }
        return pathCountMap;
    }

    /**
     * Same walk as the attribute variant, with keys made of event ids only.
     */
    private static HashMap<PathCount.PathWithoutAttr, Integer> getPathWithoutAttrsAndCountMap(PathEventWithoutAttr[] eventWithoutAttrs, long windows) {
        long xwhenStart = 0;
        boolean ignore = false;
        HashMap<PathCount.PathWithoutAttr, Integer> pathCountMap = new HashMap<>(256);
        int[] xwhats = new int[2];
        byte index = 0;
        for (PathEventWithoutAttr event : eventWithoutAttrs) {
            if (xwhenStart != 0 && event.xwhen - xwhenStart < windows) {
                if (!ignore) {
                    xwhats[1] = event.xwhat; //maintain the last two events
                    PathCount.PathWithoutAttr edge = new PathCount.PathWithoutAttr(index, Arrays.copyOf(xwhats, 2));
                    pathCountMap.put(edge, pathCountMap.getOrDefault(edge, 0) + 1);
                    xwhats[0] = xwhats[1];
                    PathCount.PathWithoutAttr node = new PathCount.PathWithoutAttr(index, Arrays.copyOf(xwhats, 1));
                    pathCountMap.put(node, pathCountMap.getOrDefault(node, 0) + 1);
                    index++;
                    ignore = index >= MAX_STEPS;
                }
            } else {
                ignore = false;
                xwhenStart = 0;
                index = 0;
                if (event.xflag > 0) {
                    xwhenStart = event.xwhen;
                    xwhats[0] = event.xwhat;
                    PathCount.PathWithoutAttr node = new PathCount.PathWithoutAttr(index, Arrays.copyOf(xwhats, 1));
                    pathCountMap.put(node, pathCountMap.getOrDefault(node, 0) + 1);
                    index++;
                }
            }
        }
        return pathCountMap;
    }
}
