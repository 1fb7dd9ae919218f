/*
 * Collects event rows into one byte slice per group and, at output, rebuilds step chains to report
 * how far events progressed through a funnel. The input function appends one fixed-layout record
 * per active step index after a 17-byte header, reallocating the slice on each call. The combine
 * function appends another state's records and merges its flag byte and event count. The output
 * function decodes and sorts the records, links steps into chains that start at step 0 and stay
 * within the window, tracks the deepest chain per start day and overall, then writes one double
 * array per reported day.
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static io.trino.spi.type.DoubleType.DOUBLE;
import static io.trino.spi.type.IntegerType.INTEGER;

@AggregationFunction("funnel_count_old")
public class FunnelCount
    extends AggreBase
{
    /**
     * Header size: flag byte at 0, step count, link, filter and group settings at bytes 1 to 4,
     * window at 5, day count at 9 and event count at 13; records begin right after.
     */
    private static final int FLAG_LENGTH = 17;
    /**
     * Decoded record; linkAttr and groupAttr hold HASH_INVALID and filter holds -1 when the
     * matching setting is negative.
     */
    private static class FunnelEvent
        extends Event
    {
        double linkAttr;
        int filter;
        double groupAttr;

        FunnelEvent(int xwhen, int xwhat, double linkAttr, int filter, double groupAttr)
        {
            super(xwhen, xwhat);
            this.linkAttr = linkAttr;
            this.filter = filter;
            this.groupAttr = groupAttr;
        }
    }

    @InputFunction
    public static void input(SliceState state,
                             @SqlType("array(integer)") Block indexList,
                             @SqlType("integer") long linkAttrSymbol,
                             @SqlType("array(double)") Block linkAttrList,
                             @SqlType("integer") long filterSymbol,
                             @SqlType("array(integer)") Block filterList,
                             @SqlType("integer") long xwhen,
                             @SqlType("integer") long windows,
                             @SqlType("integer") long dayLength,
                             @SqlType("integer") long groupAttrIndex,
                             @SqlType("double") double groupAttr)
    {
        // Rows with a negative time leave the state untouched, even when it is still null.
        if (xwhen < 0) {
            return;
        }
        int maxSteps = indexList.getPositionCount();
        Slice slice = state.getSlice();
        // The header settings come from the first row that reaches a group; later rows' window,
        // day count and symbols are not compared with them.
        if (slice == null) {
            slice = Slices.allocate(FLAG_LENGTH);
            slice.setByte(0, 0);//bit flags of the steps seen
            slice.setByte(1, maxSteps);
            slice.setByte(2, (int) linkAttrSymbol);
            slice.setByte(3, (int) filterSymbol);
            slice.setByte(4, (int) groupAttrIndex);
            slice.setInt(5, (int) windows);
            slice.setInt(9, (int) dayLength);
            slice.setInt(13, 0);//event count
        }
        int length = slice.length();

        // The first pass sizes the new slice at 4 bytes per active step plus 8, 1 and 8 for each
        // enabled optional field, e.g. two active steps with link and group attributes add
        // 2*(4+8+8)=40 bytes.
        for (int i = 0; i < maxSteps; i++) {
            if (INTEGER.getLong(indexList, i) >= 0) {
                length += 4;
                length += (linkAttrSymbol >= 0) ? 8 : 0;
                length += (filterSymbol >= 0) ? 1 : 0;
                length += (groupAttrIndex >= 0) ? 8 : 0;
            }
        }
        Slice newSlice = Slices.allocate(length);
        newSlice.setBytes(0, slice);

        int position = slice.length();
        for (int i = 0; i < maxSteps; i++) {
            int index = (int) INTEGER.getLong(indexList, i);
            if (index >= 0) {
                byte flag = newSlice.getByte(0);
                // ORs in bitByte's value for this step; output passes the result to calMaxSteps to
                // choose between null and a result.
                newSlice.setByte(0, flag | bitByte.get(index));
                newSlice.setInt(13, newSlice.getInt(13) + 1);
                // Time and step share one int: time 3600 at step 2 becomes 36002, which output
                // splits back with /10 and %10, so the step must be a single digit and xwhen*10
                // must fit in an int.
                newSlice.setInt(position, (int) xwhen * 10 + index);
                position += 4;
                if (linkAttrSymbol >= 0) {
                    // Field order here must match the read order in output: link attribute, filter
                    // byte, group attribute.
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
        state.setSlice(newSlice);
    }

    @CombineFunction
    public static void combine(SliceState state, SliceState otherState)
    {
        Slice slice = state.getSlice();
        Slice otherSlice = otherState.getSlice();
        if (otherSlice == null) {
            return;
        }
        // An empty state takes the other slice object as is, header included.
        if (slice == null) {
            state.setSlice(otherSlice);
        }
        else {
            // The other slice's header is dropped and its records are appended after this one's;
            // this state's settings win, so both sides are expected to share them.
            Slice newSlice = Slices.allocate(slice.length() + otherSlice.length() - FLAG_LENGTH);
            newSlice.setBytes(0, slice);
            newSlice.setBytes(slice.length(), otherSlice, FLAG_LENGTH, otherSlice.length() - FLAG_LENGTH);
            newSlice.setByte(0, slice.getByte(0) | otherSlice.getByte(0));
            newSlice.setInt(13, slice.getInt(13) + otherSlice.getInt(13));
            state.setSlice(newSlice);
        }
    }

    @OutputFunction("array(array(double))")
    public static void output(SliceState state,
                              BlockBuilder out)
    {
        Slice slice = state.getSlice();

        if (slice == null || calMaxSteps(slice.getByte(0)) == 0) {
            out.appendNull();
            return;
        }

        int maxSteps = slice.getByte(1);
        int attrSymbol = slice.getByte(2);
        int filterSymbol = slice.getByte(3);
        int groupAttrIndex = slice.getByte(4);
        int windows = slice.getInt(5);
        int dayLength = slice.getInt(9);
        FunnelEvent[] events = new FunnelEvent[slice.getInt(13)];
        int eventIndex = 0;
        int offset = FLAG_LENGTH;
        // Records are read until the slice ends; the count at byte 13 sizes the array and matches
        // the record total, because input and combine update both together.
        while (offset < slice.length()) {
            int xwhenXwhat = slice.getInt(offset);
            offset += 4;
            double linkAttr = HASH_INVALID;
            if (attrSymbol >= 0) {
                linkAttr = slice.getDouble(offset);
                offset += 8;
            }
            int filter = -1;
            if (filterSymbol >= 0) {
                filter = slice.getByte(offset);
                offset += 1;
            }
            double groupAttr = HASH_INVALID;
            if (groupAttrIndex >= 0) {
                groupAttr = slice.getDouble(offset);
                offset += 8;
            }
            events[eventIndex] = new FunnelEvent(xwhenXwhat / 10, xwhenXwhat % 10, linkAttr, filter, groupAttr);
            eventIndex++;
        }
        // Sorting uses Event's ordering, so chain building sees events in that order.
        Arrays.sort(events);

        // Each chain has step slots 0 to 7, plus slot 8 holding the event whose link attribute the
        // chain must match.
        List<FunnelEvent[]> arrayList = new ArrayList<>(20);
        // Index day holds the deepest step count for chains starting that day and the chain that
        // reached it; index dayLength holds the best over all tracked days.
        int[] maxStepsDayList = new int[dayLength + 1];
        int[] maxIndexDayList = new int[dayLength + 1];
        for (FunnelEvent event : events) {
            if (event.xwhat != 0) {
                // Chains are scanned newest first, and the scan stops at the first chain that
                // fails the window or slot test; one event may extend several chains before that.
                for (int c = arrayList.size() - 1; c >= 0; c--) {
                    FunnelEvent[] chain = arrayList.get(c);
                    // Join only within the window (strictly less than windows from the chain
                    // start), while the following slot is empty (the last step has none), and not
                    // when this is the last step and it is already filled.
                    if (event.xwhen - chain[0].xwhen < windows
                            && ((event.xwhat + 1) == maxSteps || chain[event.xwhat + 1] == null)
                            && !(chain[event.xwhat] != null && (event.xwhat + 1) == maxSteps)) {
                        // A step joins only after the previous step and at a different timestamp.
                        // A middle step that is already filled is replaced while its next slot is
                        // empty, so the later event is kept.
                        if (chain[event.xwhat - 1] != null
                                && chain[event.xwhat - 1].xwhen != event.xwhen) {

                            // Passes when link matching is off or either side lacks a value;
                            // otherwise the two values must be equal.
                            if (attrSymbol < 0 || event.linkAttr == HASH_INVALID || chain[8].linkAttr == HASH_INVALID || chain[8].linkAttr == event.linkAttr) {
                                chain[event.xwhat] = event;

                                // A chain whose start has no link value adopts the first joining
                                // event that has one, binding later steps to that value.
                                if (attrSymbol >= 0 && event.linkAttr != HASH_INVALID && chain[8].linkAttr == HASH_INVALID) {
                                    chain[8] = event;
                                }

                                int day = chain[0].xwhen / ONE_DAY_SECONDS;
                                // The <= lets a later chain that reaches the same depth replace
                                // the recorded one; chains starting on or after day dayLength are
                                // never counted, even in the overall slot.
                                if (day < dayLength && maxStepsDayList[day] <= event.xwhat) {
                                    maxStepsDayList[day] = event.xwhat + 1;
                                    maxIndexDayList[day] = c;
                                    if (maxStepsDayList[dayLength] < maxStepsDayList[day]) {
                                        maxStepsDayList[dayLength] = maxStepsDayList[day];
                                        maxIndexDayList[dayLength] = maxIndexDayList[day];
                                    }
                                }
                            }
                        }
                    }
                    else {
                        break;
                    }
                }
            }
            else if ((arrayList.size() > 0 && arrayList.get(arrayList.size() - 1)[0].xwhen != event.xwhen) || arrayList.size() <= 0) {
                // A step-0 event opens a chain unless the newest chain started at the same time.
                FunnelEvent[] chain = new FunnelEvent[9];
                chain[0] = event;
                chain[8] = event; //link attr
                arrayList.add(chain);

                int day = chain[0].xwhen / ONE_DAY_SECONDS;
                if (day < dayLength && maxStepsDayList[day] <= event.xwhat) {
                    maxStepsDayList[day] = event.xwhat + 1;
                    maxIndexDayList[day] = arrayList.size() - 1;
                    if (maxStepsDayList[dayLength] < maxStepsDayList[day]) {
                        maxStepsDayList[dayLength] = maxStepsDayList[day];
                        maxIndexDayList[dayLength] = maxIndexDayList[day];
                    }
                }
            }
        }

        // Results are built in a one-column page so that the nested array can be closed and read
        // back as one value.
        PageBuilder pageBuilder = new PageBuilder(ImmutableList.of(doubleArrayType));
        BlockBuilder blockBuilder = pageBuilder.getBlockBuilder(0);
        BlockBuilder entryBuilder = blockBuilder.beginBlockEntry();

        for (int day = 0; day <= dayLength; day++) {
            int maxStepsDay = maxStepsDayList[day];
            if (maxStepsDay == 0) {
                continue;
            }
            FunnelEvent[] chain = arrayList.get(maxIndexDayList[day]);

            double trueOrFalse = 1;
            // Mode 1 keeps the result when any reached step has filter 1; mode 2 drops it when any
            // has filter 0; other values keep it.
            if (filterSymbol == 1) {
                trueOrFalse = 0;
                for (int step = 0; step < maxStepsDay; step++) {
                    if (chain[step].filter == 1) {
                        trueOrFalse = 1;
                        break;
                    }
                }
            }
            else if (filterSymbol == 2) {
                trueOrFalse = 1;
                for (int step = 0; step < maxStepsDay; step++) {
                    if (chain[step].filter == 0) {
                        trueOrFalse = 0;
                        break;
                    }
                }
            }
            if (trueOrFalse != 0) {
                double groupAttr = HASH_INVALID;
                // Group mode 100 takes the first reached step that has a group value; a step index
                // takes that step's value only if the chain reached it.
                if (groupAttrIndex == 100) {
                    for (int step = 0; step < maxStepsDay; step++) {
                        if (chain[step].groupAttr != HASH_INVALID) {
                            groupAttr = chain[step].groupAttr;
                            break;
                        }
                    }
                }
                else if (groupAttrIndex >= 0 && groupAttrIndex < maxStepsDay) {
                    groupAttr = chain[groupAttrIndex].groupAttr;
                }

                BlockBuilder arrayBuilder = entryBuilder.beginBlockEntry();
                // Row layout: day (or -1 for overall), group value, steps reached, filter result,
                // then gaps between consecutive steps; steps at 100, 160 and 400 give gaps of 60
                // and 240.
                DOUBLE.writeDouble(arrayBuilder, day == dayLength ? -1 : day);
                DOUBLE.writeDouble(arrayBuilder, groupAttr);
                DOUBLE.writeDouble(arrayBuilder, maxStepsDay);
                DOUBLE.writeDouble(arrayBuilder, trueOrFalse);
                // Every slot below maxStepsDay is filled, since a step joins only after its
                // predecessor.
                for (int step = 1; step < maxStepsDay; step++) {
                    DOUBLE.writeDouble(arrayBuilder, chain[step].xwhen - chain[step - 1].xwhen);
                }
                entryBuilder.closeEntry();
            }
        }

        blockBuilder.closeEntry();
        pageBuilder.declarePosition();

        // The single array entry built above is copied out as the function's result.
        doubleArrayType.writeObject(out, doubleArrayType.getObject(blockBuilder, blockBuilder.getPositionCount() - 1));
    }
}
