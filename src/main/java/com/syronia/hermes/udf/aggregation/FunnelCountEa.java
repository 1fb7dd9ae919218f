/*
 * Builds a per-group funnel report as a Trino aggregation. Each input row adds one 16-byte record
 * per non-negative step index to a growable byte buffer held in SliceState, combine appends one
 * buffer's records to another, and output decodes, sorts and replays the records into funnel
 * paths. The buffer begins with a 17-byte header of used bytes, step count, window and day count,
 * written only when a group's first row creates the buffer; combine keeps the header of whichever
 * buffer it writes into. Output returns, per group attribute, one [day, attribute, steps] row per
 * start day plus a [-1, attribute, total] row, and main prints the same rows for a fixed event
 * list.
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
import io.trino.spi.type.StandardTypes;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static io.trino.spi.type.DoubleType.DOUBLE;
import static io.trino.spi.type.IntegerType.INTEGER;

@AggregationFunction("funnel_count_ea")
public class FunnelCountEa extends AggreBaseLarge {
    /**
     * Header size: int used bytes at offset 0, byte step count at 4, long window at 5 and int day
     * count at 13, so records start at byte 17.
     */
    private static final int FLAG_LENGTH = 17;
    /**
     * Initial capacity; after the 17-byte header it holds two 16-byte records (17 + 32 = 49), and
     * a third would need 65 bytes and forces the first doubling.
     */
    private static final int SLICE_BASE_LENGTH = 64;

    /**
     * Decoded record: time and step come from EventLarge, plus the group attribute stored with it;
     * output sorts an array of these, so their order is whatever EventLarge's comparison gives.
     */
    private static class FunnelEvent extends AggreBaseLarge.EventLarge {
        double groupAttr;

        FunnelEvent(long xwhen, int xwhat, double groupAttr) {
            super(xwhen, xwhat);
            this.groupAttr = groupAttr;
        }
    }

    /**
     * Rows with negative xwhen are dropped. Each non-negative indexList entry becomes a long xwhen
     * * 100 + step followed by the attribute as a double, so time 1500 at step 2 is stored as
     * 150002; decoding it back needs a step below 100. windows and dayLength are only read when
     * the buffer is first created.
     */
    @InputFunction
    public static void input(SliceState state,
                             @SqlType("array(integer)") Block indexList,
                             @SqlType(StandardTypes.BIGINT) long xwhen,
                             @SqlType(StandardTypes.BIGINT) long windows,
                             @SqlType(StandardTypes.INTEGER) long dayLength,
                             @SqlType(StandardTypes.DOUBLE) double groupAttr
    ) {
        // filter
        if (xwhen < 0) {
            return;
        }

        // init
        int maxSteps = indexList.getPositionCount();
        Slice slice = state.getSlice();
        if (slice == null) {
            // header: used bytes (int), max steps (byte), window (long), day length (int)
            slice = Slices.allocate(SLICE_BASE_LENGTH);
            // Used bytes start at the header size, so the first record lands at offset 17.
            slice.setInt(0, FLAG_LENGTH);
            // The step count is the full length of indexList, negative entries included; output
            // treats step maxSteps - 1 as the last step.
            slice.setByte(4, maxSteps);
            slice.setLong(5, windows);
            slice.setInt(13, (int) dayLength);
        }

        // count the size of new slice
        int length = 0;
        // The row's total size is found first so one capacity check covers all of its records.
        for (int i = 0; i < maxSteps; i++) {
            if (INTEGER.getLong(indexList, i) >= 0) {
                length += 16; // 8 for long and 8 for double
            }
        }

        int curSliceLength = slice.length(); // current slice total size
        int curSliceUsedBytes = slice.getInt(0); // current slice used bytes size

        // 仍能够容纳新事件
        if (curSliceUsedBytes + length <= curSliceLength) {
            // use current slice
            int position = curSliceUsedBytes;

            for (int i = 0; i < maxSteps; i++) {
                int index = (int) INTEGER.getLong(indexList, i);
                if (index >= 0) {
                    // seq[i] >= 0
                    slice.setLong(position, (xwhen * 100) + index);
                    position += 8;
                    slice.setDouble(position, groupAttr);
                    position += 8;
                }
            }
            // Only bytes up to this mark are read by combine and output; the rest of the buffer is
            // spare capacity.
            slice.setInt(0, position);
            state.setSlice(slice);
        }
        // 不再能够容纳, 两倍扩容
        else {
            // set double size
            while (curSliceUsedBytes + length > curSliceLength) {
                // double the size of the slice
                curSliceLength <<= 1;
            }
            // Capacity doubles until the row fits: 49 used bytes in a 64-byte buffer plus 16 new
            // bytes needs 65, so the buffer grows to 128.
            Slice newSlice = Slices.allocate(curSliceLength);

            // Copying the whole old buffer carries over the header and all records, so writing
            // resumes at the old used-bytes mark.
            newSlice.setBytes(0, slice);

            int position = curSliceUsedBytes;

            for (int i = 0; i < maxSteps; i++) {
                int index = (int) INTEGER.getLong(indexList, i);
                if (index >= 0) {
                    // seq[i] >= 0
                    newSlice.setLong(position, (xwhen * 100) + index);
                    position += 8;
                    newSlice.setDouble(position, groupAttr);
                    position += 8;
                }
            }
            newSlice.setInt(0, position);
            state.setSlice(newSlice);
        }
    }

    /**
     * An empty state takes the other state's buffer as is. Otherwise the other buffer's records,
     * without its 17-byte header, go after this buffer's used bytes, and the used count becomes
     * the sum less one header: 60 + 49 - 17 = 92.
     */
    @CombineFunction
    public static void combine(SliceState state,
                               SliceState otherState) {
        Slice slice = state.getSlice();
        Slice otherSlice = otherState.getSlice();
        if (slice == null) {
            // current slice is null, use other state
            state.setSlice(otherSlice);
        } else {
            int curSliceUsedLength = slice.getInt(0);
            int otherUsedLength = otherSlice.getInt(0);
            int curSliceTotalLength = slice.length();
            int otherSliceTotalLength = otherSlice.length();
            int maxSliceLength = Math.max(curSliceTotalLength, otherSliceTotalLength);
            // 合二为一
            if (curSliceUsedLength + otherUsedLength - FLAG_LENGTH <= maxSliceLength) {
                // When the records fit in the larger of the two buffers they are appended there in
                // place; if that is the other state's buffer, its header is kept and this state
                // ends up holding that same Slice object.
                if (curSliceTotalLength == maxSliceLength) {
                    mergeSlices(state, slice, otherSlice);
                } else {
                    mergeSlices(state, otherSlice, slice);
                }
            }
            // 无法合二为一 两倍扩容
            else {
                // Otherwise a buffer twice the larger capacity is built: 92 used bytes exceed two
                // 64-byte buffers, so 128 bytes are allocated.
                Slice newSlice = Slices.allocate(maxSliceLength << 1);
                newSlice.setBytes(0, slice.getBytes(0, curSliceUsedLength));
                newSlice.setBytes(curSliceUsedLength, otherSlice, FLAG_LENGTH, otherUsedLength - FLAG_LENGTH);
                newSlice.setInt(0, curSliceUsedLength + otherUsedLength - FLAG_LENGTH);
                state.setSlice(newSlice);
            }
        }
    }

    /**
     * Appends the record area of otherSlice after slice's used bytes and raises slice's used count
     * by otherSlice's record bytes; the caller has already checked that slice has room.
     */
    private static void mergeSlices(SliceState state, Slice slice, Slice otherSlice) {
        slice.setBytes(slice.getInt(0), otherSlice, FLAG_LENGTH, otherSlice.getInt(0) - FLAG_LENGTH);
        slice.setInt(0, slice.getInt(0) + otherSlice.getInt(0) - FLAG_LENGTH);
        state.setSlice(slice);
    }

    /**
     * A group with no buffer yields null. With step count 3, window 1000 and records (100, step 0,
     * attr 1), (300, step 1, attr 1), (700, step 2, attr 2) replayed in that order, the path [100,
     * 0] moves to step 1 and then step 2, so attribute 1 reports 3 for its start day and as its
     * total, provided that day is below dayLength.
     */
    @OutputFunction("array(array(double))")
    public static void output(SliceState state, BlockBuilder out) {
        Slice slice = state.getSlice();
        if (slice == null) {
            out.appendNull();
        } else {
            int maxSteps = slice.getByte(4);
            long windows = slice.getLong(5);
            int dayLength = slice.getInt(13);
            int sliceUsedSize = slice.getInt(0);
            // 16 bytes per record after the header, so 49 used bytes hold (49 - 17) / 16 = 2
            // events.
            int eventsLength = (sliceUsedSize - FLAG_LENGTH) / 16;
            FunnelEvent[] events = new FunnelEvent[eventsLength];

            int eventIndex = 0, index = FLAG_LENGTH;
            while (index < sliceUsedSize) {
                long xwhenXwhat = slice.getLong(index);
                double groupAttr = slice.getDouble(index + 8);
                // Division and remainder undo the xwhen * 100 + step packing done in input.
                events[eventIndex] = new FunnelEvent(xwhenXwhat / 100, (int) (xwhenXwhat % 100), groupAttr);
                index += 16;
                eventIndex += 1;
            }
            // A path only advances on events processed after its start event, so the order this
            // sort gives decides which steps count.
            Arrays.sort(events);

            // per group attribute: paths of [start xwhen, reached step]
            Map<Double, List<List<Long>>> attrEvent = new HashMap<>();
            for (FunnelEvent event : events) {
                // A step-0 event opens a path [start time, 0] under its attribute, unless that
                // attribute's newest path already starts at the same time or the start's day index
                // is at or past dayLength; the latter keeps the day array in the result loop in
                // range.
                if (event.xwhat == 0) {
                    if (attrEvent.containsKey(event.groupAttr) && (attrEvent.get(event.groupAttr).get(attrEvent.get(event.groupAttr).size() - 1).get(0) == event.xwhen)) {
                        continue;
                    }
                    if ((event.xwhen / ONE_DAY_MILLISECONDS) >= dayLength) {
                        continue;
                    }

                    List<Long> path = new ArrayList<>(2);
                    path.add(event.xwhen);
                    path.add((long) event.xwhat);
                    if (attrEvent.containsKey(event.groupAttr)) {
                        List<List<Long>> arrayList = attrEvent.get(event.groupAttr);
                        arrayList.add(path);
                        attrEvent.put(event.groupAttr, arrayList);
                    } else {
                        List<List<Long>> arrayList = new ArrayList<>();
                        arrayList.add(path);
                        attrEvent.put(event.groupAttr, arrayList);
                    }
                } else if (event.xwhat < (maxSteps - 1)) {
                    if (attrEvent.containsKey(event.groupAttr)) {
                        int p = attrEvent.get(event.groupAttr).size();
                        while (p-- > 0) {
                            List<Long> path = attrEvent.get(event.groupAttr).get(p);
                            if ((event.xwhen - path.get(0)) < windows &&
                                    (path.get(1) + 1) >= event.xwhat &&
                                    (path.get(1) + 1) != maxSteps &&
                                    event.xwhat > path.get(1)) {
                                path.set(1, path.get(1) + 1);
                            }
                        }
                    }
                } else if (event.xwhat == (maxSteps - 1)) {
                    Set<Double> keySet = attrEvent.keySet();
                    for (Double key : keySet) {
                        int p = attrEvent.get(key).size();
                        while (p-- > 0) {
                            List<Long> path = attrEvent.get(key).get(p);
                            if (path.get(1) == (maxSteps - 2) &&
                                    (event.xwhen - path.get(0)) < windows) {
                                path.set(1, (long) event.xwhat);
                            }
                        }
                    }
                }
            }

            // The rows are built as one entry in a scratch page builder and then copied into out
            // as a single value.
            PageBuilder anotherPageBuilder = new PageBuilder(ImmutableList.of(doubleArrayType));
            BlockBuilder anotherBlockBuilder = anotherPageBuilder.getBlockBuilder(0);
            BlockBuilder parentBlockBuilder = anotherBlockBuilder.beginBlockEntry();
            Set<Double> keySet = attrEvent.keySet();
            for (Double key : keySet) {
                int totStep = 0;
                int i, curDay, value;
                // eachDaySteps keeps the best stored step + 1 among paths starting on each day,
                // and totStep the best overall; a path still at step 0 counts as 1, so every
                // attribute in the map has totStep of at least 1.
                int[] eachDaySteps = new int[dayLength];
                i = attrEvent.get(key).size();
                while (i-- > 0) {
                    List<Long> path = attrEvent.get(key).get(i);
                    curDay = (int) (path.get(0) / ONE_DAY_MILLISECONDS);

                    value = (int) (path.get(1) + 1);
                    eachDaySteps[curDay] = value > eachDaySteps[curDay] ? value : eachDaySteps[curDay];

                    totStep = value > totStep ? value : totStep;
                }
                if (totStep != 0) {
                    for (i = 0; i < dayLength; i += 1) {
                        // Days with no starting path are skipped; each row is written as three
                        // doubles: day, attribute, steps.
                        if (eachDaySteps[i] != 0) {
                            BlockBuilder blockBuilder = parentBlockBuilder.beginBlockEntry();
                            DOUBLE.writeDouble(blockBuilder, i);
                            DOUBLE.writeDouble(blockBuilder, key);
                            DOUBLE.writeDouble(blockBuilder, eachDaySteps[i]);
                            parentBlockBuilder.closeEntry();
                        }
                    }
                    BlockBuilder blockBuilder = parentBlockBuilder.beginBlockEntry();
                    DOUBLE.writeDouble(blockBuilder, -1);
                    DOUBLE.writeDouble(blockBuilder, key);
                    DOUBLE.writeDouble(blockBuilder, totStep);
                    parentBlockBuilder.closeEntry();
                }
            }
            anotherBlockBuilder.closeEntry();
            anotherPageBuilder.declarePosition();
            // The finished outer array is read back from the scratch builder's last position and
            // written as the group's single value; if every step-0 event was filtered out it is an
            // empty array.
            doubleArrayType.writeObject(out, doubleArrayType.getObject(anotherBlockBuilder, anotherBlockBuilder.getPositionCount() - 1));
        }
    }

    /**
     * Replays 20 fixed events through the same path building and per-day counting as output, with
     * step count 3, window 86400 and 2 days, and prints day:attribute:steps and -1:attribute:total
     * lines instead of building blocks.
     */
    public static void main(String[] args) throws ParseException {
        int maxSteps = 3;
        long windows = 86400;
        int dayLength = 2;
        FunnelEvent[] events = new FunnelEvent[20];

        events[0] = new FunnelEvent(100, 0, 0);
        events[1] = new FunnelEvent(200, 2, 1);
        events[2] = new FunnelEvent(300, 1, 0);
        events[3] = new FunnelEvent(400, 1, 0);
        events[4] = new FunnelEvent(500, 1, 2);
        events[5] = new FunnelEvent(600, 1, 1);
        events[6] = new FunnelEvent(700, 1, 3);
        events[7] = new FunnelEvent(800, 1, 1);
        events[8] = new FunnelEvent(900, 0, 3);
        events[9] = new FunnelEvent(1000, 2, 0);
        events[10] = new FunnelEvent(1100, 1, 1);
        events[11] = new FunnelEvent(1200, 0, 4);
        events[12] = new FunnelEvent(1300, 1, 1);
        events[13] = new FunnelEvent(1400, 2, 4);
        events[14] = new FunnelEvent(1500, 1, 3);
        events[15] = new FunnelEvent(1600, 2, 3);
        events[16] = new FunnelEvent(1700, 2, 3);
        events[17] = new FunnelEvent(1800, 1, 4);
        events[18] = new FunnelEvent(1900, 1, 5);
        // This step-0 event is far later than the others and opens a path only if its day index is
        // below dayLength, 2.
        events[19] = new FunnelEvent(86400100, 0, 0);

        Arrays.sort(events);

        Map<Double, List<List<Long>>> attrEvent = new HashMap<>();
        for (FunnelEvent event : events) {
            if (event.xwhat == 0) {
                if (attrEvent.containsKey(event.groupAttr) && (attrEvent.get(event.groupAttr).get(attrEvent.get(event.groupAttr).size() - 1).get(0) == event.xwhen)) {
                    continue;
                }
                if ((event.xwhen / ONE_DAY_MILLISECONDS) >= dayLength) {
                    continue;
                }

                List<Long> path = new ArrayList<>(2);
                path.add(event.xwhen);
                path.add((long) event.xwhat);
                if (attrEvent.containsKey(event.groupAttr)) {
                    List<List<Long>> arrayList = attrEvent.get(event.groupAttr);
                    arrayList.add(path);
                    attrEvent.put(event.groupAttr, arrayList);
                } else {
                    List<List<Long>> arrayList = new ArrayList<>();
                    arrayList.add(path);
                    attrEvent.put(event.groupAttr, arrayList);
                }
            } else if (event.xwhat < (maxSteps - 1)) {
                if (attrEvent.containsKey(event.groupAttr)) {
                    int p = attrEvent.get(event.groupAttr).size();
                    while (p-- > 0) {
                        List<Long> path = attrEvent.get(event.groupAttr).get(p);
                        if ((event.xwhen - path.get(0)) < windows &&
                                (path.get(1) + 1) >= event.xwhat &&
                                (path.get(1) + 1) != maxSteps &&
                                event.xwhat > path.get(1)) {
                            path.set(1, path.get(1) + 1);
                        }
                    }
                }
            } else if (event.xwhat == (maxSteps - 1)) {
                Set<Double> keySet = attrEvent.keySet();
                for (Double key : keySet) {
                    int p = attrEvent.get(key).size();
                    while (p-- > 0) {
                        List<Long> path = attrEvent.get(key).get(p);
                        if (path.get(1) == (maxSteps - 2) &&
                                (event.xwhen - path.get(0)) < windows) {
                            path.set(1, (long) event.xwhat);
                        }
                    }
                }
            }
        }

        PageBuilder anotherPageBuilder = new PageBuilder(ImmutableList.of(doubleArrayType));
        BlockBuilder anotherBlockBuilder = anotherPageBuilder.getBlockBuilder(0);
        anotherBlockBuilder.beginBlockEntry();
        Set<Double> keySet = attrEvent.keySet();
        for (Double key : keySet) {
            int totStep = 0;
            int i, curDay, value;
            int[] eachDaySteps = new int[dayLength];
            i = attrEvent.get(key).size();
            while (i-- > 0) {
                List<Long> path = attrEvent.get(key).get(i);
                curDay = (int) (path.get(0) / ONE_DAY_MILLISECONDS);

                value = (int) (path.get(1) + 1);
                eachDaySteps[curDay] = value > eachDaySteps[curDay] ? value : eachDaySteps[curDay];

                totStep = value > totStep ? value : totStep;
            }
            if (totStep != 0) {
                for (i = 0; i < dayLength; i += 1) {
                    if (eachDaySteps[i] != 0) {
                        System.out.println("++++++++++++++++++++++++++++++++++++++++++++++");
                        System.out.println(i + ":" + key + ":" + eachDaySteps[i]);
                    }
                }
                System.out.println("++++++++++++++++++++++++++++++++++++++++++++++");
                System.out.println("-1:" + key + ":" + totStep);
            }
        }
    }
}
