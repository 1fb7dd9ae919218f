/*
 * Trino aggregate that pairs start events (step 0) with later completion events (step 1) and
 * reports the time between them. input appends records to a byte Slice whose first 17 bytes hold
 * settings and counters: one record per matching step, or one record with step 2 when no step
 * matches. combine concatenates two slices behind the first one's header. output decodes and sorts
 * the records, matches starts to completions within the window and day range, counts intervening
 * events when gapSymbol is non-negative, and writes one array of double rows. main runs the same
 * matching on seven fixed events and prints the rows.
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
import io.trino.spi.type.DoubleType;
import io.trino.spi.type.IntegerType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Registered as interval_count with a single SliceState, so every setting the output needs travels
 * inside the slice header rather than in separate state fields.
 */
@AggregationFunction("interval_count")
public class IntervalCount extends AggreBase {
    /**
     * Header size and record start. Byte 0 is the step-seen bitmask, byte 1 the step count, byte 2
     * the link-attribute symbol, byte 3 the gap symbol and byte 4 the group-attribute index. The
     * int at 5 is the window, the int at 9 the day range and the int at 13 the record count.
     * input, combine and output must all agree on this layout.
     */
    private static final int FLAG_LENGTH = 17;

    /**
     * One decoded record: xwhen and xwhat come from Event, the rest from the optional doubles that
     * follow each record's packed int.
     */
    private static class FunnelEvent extends Event {

        /**
         * Compared between a start and a completion to require equal values; HASH_INVALID when not
         * recorded.
         */
        double linkAttr;
        int filter;
        /**
         * Group attribute copied from the input row; output picks one per pair to label its rows.
         */
        double groupAttr;

        FunnelEvent(int xwhen, int xwhat, double linkAttr, int filter, double groupAttr) {
            super(xwhen, xwhat);
            this.linkAttr = linkAttr;
            this.filter = filter;
            this.groupAttr = groupAttr;
        }
    }

    /**
     * A negative xwhen drops the row. Otherwise one record is appended for each entry of indexList
     * that is 0 or more, using that entry as the step number. The header is written only on the
     * first call, so windows, dayLength and the symbols of later rows are ignored. Each append
     * copies the whole slice into a new one 4, 12 or 20 bytes longer. For example, with both
     * linkAttrSymbol and groupAttrIndex set, a 17-byte header plus two records is 57 bytes.
     */
    @InputFunction
    public static void input(SliceState state, @SqlType("array(integer)") Block indexList, @SqlType("integer") long xwhen, @SqlType("integer") long windows,
                             @SqlType("integer") long dayLength, @SqlType("integer") long groupAttrIndex, @SqlType("double") double groupAttr,
                             @SqlType("integer") long linkAttrSymbol, @SqlType("array(double)") Block linkAttrList, @SqlType("integer") long gapSymbol) throws Exception {
        if (xwhen < 0) {
            return;
        }

        // Stored in header byte 1, so only its low 8 bits survive.
        int maxSteps = indexList.getPositionCount();
        Slice slice = state.getSlice();
        if (slice == null) {
            slice = Slices.allocate(FLAG_LENGTH);
            slice.setByte(0, 0);
            slice.setByte(1, maxSteps);
            slice.setByte(2, (int) linkAttrSymbol);
            slice.setByte(3, (int) gapSymbol); // 时间间隔symbol
            slice.setByte(4, (int) groupAttrIndex);
            slice.setInt(5, (int) windows);
            slice.setInt(9, (int) dayLength);
            slice.setInt(13, 0);
            state.setSlice(slice);
        }

        boolean otherEvent = true;
        // Write offset for the next record. It is read once before any append and then advanced by
        // each record's size, so it tracks the tail even though the slice is replaced on every
        // append.
        int position = slice.length();
        for (int step = 0; step < maxSteps; step++) {
            // A negative entry means the row does not match that step.
            int index = (int) IntegerType.INTEGER.getLong(indexList, step);
            if (index >= 0) {
                otherEvent = false;
                // Re-read because the previous iteration may have replaced the state slice.
                slice = state.getSlice();
                int length = slice.length();
                length += 4;
                length += linkAttrSymbol >= 0 ? 8 : 0;
                length += groupAttrIndex >= 0 ? 8 : 0;
                Slice newSlice = Slices.allocate(length);
                newSlice.setBytes(0, slice);
                // Marks the step as seen through bitByte; output returns null when this byte
                // yields no steps.
                newSlice.setByte(0, newSlice.getByte(0) | bitByte.get(index));
                // The record count at offset 13 lets output size its event array without a first
                // scan.
                newSlice.setInt(13, newSlice.getInt(13) + 1);
                // Time and step are packed as xwhen*10+index and split again with /10 and %10,
                // which recovers the step only for values 0 to 9. For example, xwhen 1000 at step
                // 1 is stored as 10001.
                newSlice.setInt(position, (int) xwhen * 10 + index);
                position += 4;
                if (linkAttrSymbol >= 0) {
                    // The link attribute is taken from linkAttrList at the same position as the
                    // step entry.
                    newSlice.setDouble(position, DoubleType.DOUBLE.getDouble(linkAttrList, step));
                    position += 8;
                }
                if (groupAttrIndex >= 0) {
                    newSlice.setDouble(position, groupAttr);
                    position += 8;
                }
                state.setSlice(newSlice);
            }
        }

        // A row matching no step still gets a record with step 2, so output can count it as an
        // event between a start and its completion; the flag byte is not touched for it.
        if (otherEvent) {
            slice = state.getSlice();
            int length = slice.length();
            length += 4;
            length += linkAttrSymbol >= 0 ? 8 : 0;
            length += groupAttrIndex >= 0 ? 8 : 0;
            Slice newSlice = Slices.allocate(length);
            newSlice.setBytes(0, slice);
            newSlice.setInt(13, newSlice.getInt(13) + 1);
            newSlice.setInt(position, (int) xwhen * 10 + 2);
            position += 4;
            if (linkAttrSymbol >= 0) {
                // HASH_INVALID stands for a missing link attribute, which output's link test lets
                // match any value.
                newSlice.setDouble(position, HASH_INVALID);
                position += 8;
            }
            if (groupAttrIndex >= 0) {
                newSlice.setDouble(position, groupAttr);
                position += 8;
            }
            state.setSlice(newSlice);
        }
    }

    /**
     * Keeps this state's header and appends only the other state's records, so both sides must
     * have been built with the same symbols for the record sizes to line up.
     */
    @CombineFunction
    public static void combine(SliceState state, SliceState otherState) throws Exception {
        Slice slice = state.getSlice();
        Slice otherSlice = otherState.getSlice();
        if (slice == null) {
            // An empty state adopts the other slice as it is.
            state.setSlice(otherSlice);
        } else {
            // 另一个slice去掉头部FLAG_LENGTH个byte后追加到后面
            Slice newSlice = Slices.allocate(slice.length() + otherSlice.length() - FLAG_LENGTH);
            newSlice.setBytes(0, slice);
            newSlice.setBytes(slice.length(), otherSlice, FLAG_LENGTH, otherSlice.length() - FLAG_LENGTH);
            // Step bitmasks are ORed and record counts summed so the merged header covers both
            // sides.
            newSlice.setByte(0, slice.getByte(0) | otherSlice.getByte(0));
            newSlice.setInt(13, slice.getInt(13) + otherSlice.getInt(13));
            state.setSlice(newSlice);
        }
    }

    /**
     * Returns null when there is no state or the flag byte shows no step. Otherwise it writes rows
     * of the form [day, group attribute, duration, gap]. A completed pair gives its start day and
     * its duration in xwhen units, with the gap entry present only when gapSymbol is non-negative.
     * An uncompleted start gives a row ending in -1, -1. A day of -1 marks rows for the overall
     * total across days.
     */
    @OutputFunction("array(array(double))")
    public static void output(SliceState state, BlockBuilder out) throws Exception {
        Slice slice = state.getSlice();
        if (slice == null || calMaxSteps(slice.getByte(0)) == 0) {
            out.appendNull();
            return;
        }

        int maxSteps = slice.getByte(1);
        int attrSymbol = slice.getByte(2);
        int gapSymbol = slice.getByte(3);
        int groupAttrIndex = slice.getByte(4);
        int windows = slice.getInt(5);
        int dayLength = slice.getInt(9);

        // Sized by the header's record count; the decode loop fills it as long as record sizes
        // match the header symbols.
        FunnelEvent[] events = new FunnelEvent[slice.getInt(13)];
        int count = 0;
        int index = FLAG_LENGTH;
        while (index < slice.length()) {
            int xwhenXwhat = slice.getInt(index);
            index += 4;
            double linkAttr = HASH_INVALID;
            if (attrSymbol >= 0) {
                linkAttr = slice.getDouble(index);
                index += 8;
            }
            // No filtering is applied here; every decoded event carries -1.
            int filter = -1;
            double groupAttr = HASH_INVALID;
            if (groupAttrIndex >= 0) {
                groupAttr = slice.getDouble(index);
                index += 8;
            }
            events[count] = new FunnelEvent(xwhenXwhat / 10, xwhenXwhat % 10, linkAttr, filter, groupAttr);
            count++;
        }

        // Pairing below walks events in the order given by Event's comparison.
        Arrays.sort(events);

        // arrayList holds [start, completion] pairs, dayList the start day of each pair, and
        // intervalList a gap count per pair when gapSymbol >= 0; the three stay index-aligned.
        // daySet holds days whose starts may no longer be completed from a later day. totalSet
        // holds indexes of pairs counted once toward the overall total.
        Set<Integer> daySet = new HashSet<>();
        Set<Integer> totalSet = new HashSet<>();
        List<Integer> intervalList = new ArrayList<>(20);
        List<Integer> dayList = new ArrayList<>(20);
        List<FunnelEvent[]> arrayList = new ArrayList<>(20);
        for (FunnelEvent event : events) {
            // Day index by integer division, so all events within one ONE_DAY_SECONDS span share
            // it.
            int day = event.xwhen / ONE_DAY_SECONDS;
            // On the first event of a later day, if the newest pair was completed, its day is
            // closed: its starts no longer take completions arriving on other days.
            if (arrayList.size() >= 1 && day > dayList.get(dayList.size() - 1) && arrayList.get(arrayList.size() - 1)[1] != null) {
                daySet.add(dayList.get(dayList.size() - 1));
            }
            if (event.xwhat == 0) {
                // step1 去重
                if (arrayList.size() > 0 && arrayList.get(arrayList.size() - 1)[0].xwhen == event.xwhen) {
                    // A repeated start time is skipped entirely, including the gap count at the
                    // end of this iteration.
                    continue;
                }
                // step2 判断day是否小于分析时间范围
                if (day < dayLength) {
                    // A start on day dayLength or later makes no pair, but it still counts toward
                    // open pairs' gaps.
                    FunnelEvent[] flag = new FunnelEvent[2];
                    flag[0] = event;
                    arrayList.add(flag);
                    dayList.add(day);
                    if (gapSymbol >= 0) {
                        intervalList.add(0);
                    }
                }
            } else if (event.xwhat == 1) {
                // One completion can fill several pairs: at most one on its own day, plus one on
                // each older day not in daySet. Only the first pair it fills enters totalSet.
                boolean currentDayNeed = true;
                // Number of pairs newer than a same-day match to drop after the scan; removing
                // them inside the loop would shift indexes still in use.
                int removeNum = 0;
                // Goes from newest to oldest, so pairs on the current day are visited before older
                // days.
                for (int i = arrayList.size() - 1; i >= 0; i--) {
                    FunnelEvent[] flag = arrayList.get(i);
                    // step1 时间窗口判断
                    if (event.xwhen - flag[0].xwhen >= windows) {
                        // Older pairs started even earlier, so the scan stops at the first pair
                        // outside the window.
                        break;
                    }
                    // 上一步与当前事件时间相同时不能匹配
                    if (flag[event.xwhat - 1].xwhen == event.xwhen) {
                        // event.xwhat - 1 is 0 here, so this compares against the start's time.
                        continue;
                    }
                    // The Integer from dayList is unboxed against the int day, so this is a
                    // numeric test.
                    if (dayList.get(i) == day) {
                        // 如果当天需要已经不需要的话
                        if (currentDayNeed) {
                            if (flag[event.xwhat] != null) {
                                // A newer same-day pair that is already completed stops this
                                // completion from filling older pairs on the same day.
                                currentDayNeed = false;
                            } else if (!(attrSymbol >= 0 && event.linkAttr != HASH_INVALID && flag[0].linkAttr != HASH_INVALID && flag[0].linkAttr != event.linkAttr)) {
                                flag[event.xwhat] = event;
                                currentDayNeed = false;
                                // Same-day starts newer than the match are discarded. For example,
                                // with pairs 0 to 4 and a match at 2, removeNum is 2 and pairs 3
                                // and 4 go.
                                removeNum = arrayList.size() - 1 - i;
                                totalSet.add(i);
                            }
                        }
                        continue;
                    }
                    // step2根据day进行页面去重(这里只需要判断是否包含就行了，不需要更新元素日期)
                    if (daySet.contains(flag[0].xwhen / ONE_DAY_SECONDS)) {
                        continue;
                    }
                    // step3 只有对应流程事件位置为空才能放入该事件
                    if (flag[event.xwhat] != null) {
                        continue;
                    }
                    // 链接属性筛选
                    if (attrSymbol >= 0 && event.linkAttr != HASH_INVALID && flag[0].linkAttr != HASH_INVALID && flag[0].linkAttr != event.linkAttr) {
                        continue;
                    }
                    flag[event.xwhat] = event;
                    // Marks the start's day as used, so later completions on other days skip its
                    // remaining open starts.
                    daySet.add(flag[0].xwhen / ONE_DAY_SECONDS);
                    if (currentDayNeed) {
                        totalSet.add(i);
                        currentDayNeed = false;
                    }
                }
                if (removeNum > 0) {
                    // Trims the same count from all three lists so they stay index-aligned.
                    for (int i = 0; i < removeNum; i++) {
                        arrayList.remove(arrayList.size() - 1);
                        dayList.remove(dayList.size() - 1);
                        if (gapSymbol >= 0) {
                            intervalList.remove(intervalList.size() - 1);
                        }
                    }
                }
            }

            // Each still-open pair, except one this event just created, gains one intervening
            // event. Example on one day: a start at 10 opens pair 0 at gap 0, and another event at
            // 15 raises it to 1. A start at 20 opens pair 1 and raises pair 0 to 2. A completion
            // at 30 fills pair 1 and raises pair 0 to 3. Pair 1 reports duration 10 and gap 0.
            if (gapSymbol >= 0) {
                int allNum;
                if (event.xwhat == 0 && day < dayLength) {
                    // Leaves out the last pair, the one this start just created.
                    allNum = intervalList.size() - 1;
                } else {
                    allNum = intervalList.size();
                }
                for (int i = 0; i < allNum; i++) {
                    if (arrayList.get(i)[1] != null) {
                        continue;
                    }
                    intervalList.set(i, intervalList.get(i) + 1);
                }
            }
        }

        // A one-column page builder assembles a single array(array(double)) value, which is copied
        // to out at the end.
        PageBuilder pageBuilder = new PageBuilder(ImmutableList.of(doubleArrayType));
        BlockBuilder blockBuilder = pageBuilder.getBlockBuilder(0);
        BlockBuilder entryBuilder = blockBuilder.beginBlockEntry();
        // Only group modes 0 and 100 use these sets; they stay null otherwise and are touched only
        // under the same test.
        Set<Double> curDayPairSet = null;
        Set<Double> allDayPairSet = null;
        if (groupAttrIndex == 0 || groupAttrIndex == 100) {
            curDayPairSet = new HashSet<>();
            allDayPairSet = new HashSet<>();
        }
        // Per-day and overall markers for modes 1 and negative: -1 means nothing seen, 1 only open
        // pairs seen, 2 a completed pair seen.
        byte curDayHasSecond = -1;
        byte allDayHasSecond = -1;

        for (int i = 0; i < arrayList.size(); i++) {
            FunnelEvent[] funnelEvents = arrayList.get(i);
            if (funnelEvents[1] == null) {
                if (groupAttrIndex == 0 || groupAttrIndex == 100) {
                    // Open starts are grouped by their group value, so several open starts with
                    // equal values produce one row.
                    curDayPairSet.add(funnelEvents[0].groupAttr);
                    allDayPairSet.add(funnelEvents[0].groupAttr);
                    // Flushes at the last pair of a day, meaning the last pair overall or one
                    // whose next pair has another day. intValue() makes the comparison numeric
                    // rather than a comparison of Integer references.
                    if (curDayPairSet.size() > 0 && (i + 1 == arrayList.size() || (i + 1 < arrayList.size() && dayList.get(i).intValue() != dayList.get(i + 1).intValue()))) {
                        for (double groupAttrItem : curDayPairSet) {
                            BlockBuilder subBlockBuilder = entryBuilder.beginBlockEntry();
                            DoubleType.DOUBLE.writeDouble(subBlockBuilder, dayList.get(i));
                            DoubleType.DOUBLE.writeDouble(subBlockBuilder, groupAttrItem);
                            DoubleType.DOUBLE.writeDouble(subBlockBuilder, -1);
                            DoubleType.DOUBLE.writeDouble(subBlockBuilder, -1);
                            entryBuilder.closeEntry();
                        }
                        curDayPairSet.clear();
                    }
                } else if (groupAttrIndex == 1 || groupAttrIndex < 0) {
                    // A completed pair seen earlier on this day keeps the marker at 2, so the day
                    // gets no open row.
                    if (curDayHasSecond != 2) {
                        curDayHasSecond = 1;
                    }
                    if (allDayHasSecond != 2) {
                        allDayHasSecond = 1;
                    }
                    // For example, a day with two open pairs and no completed one writes the
                    // single row [day, HASH_INVALID, -1, -1].
                    if (curDayHasSecond == 1 && (i + 1 == arrayList.size() || (i + 1 < arrayList.size() && dayList.get(i).intValue() != dayList.get(i + 1).intValue()))) {
                        BlockBuilder subBlockBuilder = entryBuilder.beginBlockEntry();
                        DoubleType.DOUBLE.writeDouble(subBlockBuilder, dayList.get(i));
                        DoubleType.DOUBLE.writeDouble(subBlockBuilder, HASH_INVALID);
                        DoubleType.DOUBLE.writeDouble(subBlockBuilder, -1);
                        DoubleType.DOUBLE.writeDouble(subBlockBuilder, -1);
                        entryBuilder.closeEntry();
                        curDayHasSecond = -1;
                    } else if (i + 1 == arrayList.size() || dayList.get(i).intValue() != dayList.get(i + 1).intValue()) {
                        curDayHasSecond = -1; //当天以未匹配的配对结束时同样重置
                    }
                }
            } else {
                if (groupAttrIndex == 0 || groupAttrIndex == 100) {
                    // A completion removes its start's group value from the day's open set, which
                    // affects only values added by earlier pairs of that day.
                    if (curDayPairSet.contains(funnelEvents[0].groupAttr)) {
                        curDayPairSet.remove(funnelEvents[0].groupAttr);
                    }
                    // Only a pair in totalSet clears the value from the overall open set.
                    if (totalSet.contains(i) && allDayPairSet.contains(funnelEvents[0].groupAttr)) {
                        allDayPairSet.remove(funnelEvents[0].groupAttr);
                    }
                    if (curDayPairSet.size() > 0 && (i + 1 == arrayList.size() || (i + 1 < arrayList.size() && dayList.get(i).intValue() != dayList.get(i + 1).intValue()))) {
                        for (double groupAttrItem : curDayPairSet) {
                            BlockBuilder subBlockBuilder = entryBuilder.beginBlockEntry();
                            DoubleType.DOUBLE.writeDouble(subBlockBuilder, dayList.get(i));
                            DoubleType.DOUBLE.writeDouble(subBlockBuilder, groupAttrItem);
                            DoubleType.DOUBLE.writeDouble(subBlockBuilder, -1);
                            DoubleType.DOUBLE.writeDouble(subBlockBuilder, -1);
                            entryBuilder.closeEntry();
                        }
                        curDayPairSet.clear();
                    }
                } else if (groupAttrIndex == 1 || groupAttrIndex < 0) {
                    // Any completed pair on the day suppresses the day's open row, including open
                    // pairs listed after it.
                    curDayHasSecond = 2;
                    if (totalSet.contains(i)) {
                        allDayHasSecond = 2;
                    }
                    if (i + 1 == arrayList.size() || (i + 1 < arrayList.size() && dayList.get(i).intValue() != dayList.get(i + 1).intValue())) {
                        curDayHasSecond = -1;
                    }
                }

                double groupAttr = HASH_INVALID;
                // Mode 100 takes the first of start and completion that has a recorded group
                // value. Modes 0 and 1 take that step's event. A negative index leaves
                // HASH_INVALID.
                if (groupAttrIndex == 100) {
                    for (int step = 0; step < maxSteps; step++) {
                        if (funnelEvents[step].groupAttr != HASH_INVALID) {
                            groupAttr = funnelEvents[step].groupAttr;
                            break;
                        }
                    }
                } else if (groupAttrIndex >= 0) {
                    groupAttr = funnelEvents[groupAttrIndex].groupAttr;
                }

                BlockBuilder subBlockBuilder = entryBuilder.beginBlockEntry();
                DoubleType.DOUBLE.writeDouble(subBlockBuilder, dayList.get(i));
                DoubleType.DOUBLE.writeDouble(subBlockBuilder, groupAttr);
                // Duration is completion time minus start time, in xwhen units.
                DoubleType.DOUBLE.writeDouble(subBlockBuilder, funnelEvents[1].xwhen - funnelEvents[0].xwhen);
                if (gapSymbol >= 0) {
                    DoubleType.DOUBLE.writeDouble(subBlockBuilder, intervalList.get(i));
                }
                entryBuilder.closeEntry();
                // Pairs in totalSet write a second row with day -1, so each completion counts once
                // in the overall total.
                if (totalSet.contains(i)) {
                    subBlockBuilder = entryBuilder.beginBlockEntry();
                    DoubleType.DOUBLE.writeDouble(subBlockBuilder, -1);
                    DoubleType.DOUBLE.writeDouble(subBlockBuilder, groupAttr);
                    DoubleType.DOUBLE.writeDouble(subBlockBuilder, funnelEvents[1].xwhen - funnelEvents[0].xwhen);
                    if (gapSymbol >= 0) {
                        DoubleType.DOUBLE.writeDouble(subBlockBuilder, intervalList.get(i));
                    }
                    entryBuilder.closeEntry();
                }
            }
        }

        // Each group value still left in the overall open set gets one row with day -1.
        if (groupAttrIndex == 0 || groupAttrIndex == 100) {
            for (double groupAttrItem : allDayPairSet) {
                BlockBuilder subBlockBuilder = entryBuilder.beginBlockEntry();
                DoubleType.DOUBLE.writeDouble(subBlockBuilder, -1);
                DoubleType.DOUBLE.writeDouble(subBlockBuilder, groupAttrItem);
                DoubleType.DOUBLE.writeDouble(subBlockBuilder, -1);
                DoubleType.DOUBLE.writeDouble(subBlockBuilder, -1);
                entryBuilder.closeEntry();
            }
        } else if ((groupAttrIndex == 1 || groupAttrIndex < 0) && allDayHasSecond == 1) {
            BlockBuilder subBlockBuilder = entryBuilder.beginBlockEntry();
            DoubleType.DOUBLE.writeDouble(subBlockBuilder, -1);
            DoubleType.DOUBLE.writeDouble(subBlockBuilder, HASH_INVALID);
            DoubleType.DOUBLE.writeDouble(subBlockBuilder, -1);
            DoubleType.DOUBLE.writeDouble(subBlockBuilder, -1);
            entryBuilder.closeEntry();
        }
        // Closes the outer array, then reads that last position back and writes it to out as the
        // aggregate's value.
        blockBuilder.closeEntry();
        pageBuilder.declarePosition();
        doubleArrayType.writeObject(out, doubleArrayType.getObject(blockBuilder, blockBuilder.getPositionCount() - 1));
        return;
    }
	
    /**
     * Runs output's pairing and row logic on seven fixed events and prints each row after a line
     * of equals signs instead of building blocks. Here every start event leaves the newest pair
     * out of the gap count, even one past dayLength that creates no pair. Only group mode 1, not
     * negative modes, gets the open-row handling.
     */
    public static void main(String[] args) {
        int maxSteps = 2;
        int attrSymbol = -1;
        int gapSymbol = 1;
        int groupAttrIndex = 1;
        int windows = ONE_DAY_SECONDS * 7;
        int dayLength = 13;
        // Suppose the events run in xwhen order and ONE_DAY_SECONDS exceeds 70, so all fall on day
        // 0. The start at 10 and the completion at 20 form pair 0 with gap 0, and the starts at 30
        // to 70 form five open pairs. The output is a day row and a total row of 888, 10, 0, and
        // no open row because the day has a completed pair.
        FunnelEvent[] events = new FunnelEvent[7];
        events[0] = new FunnelEvent(10, 0, 111, -1, 777);
        events[1] = new FunnelEvent(20, 1, 222, -1, 888);
        events[2] = new FunnelEvent(30, 0, 333, -1, 999);
        events[3] = new FunnelEvent(40, 0, 111, -1, 999);
        events[4] = new FunnelEvent(50, 0, 222, -1, 0);
        events[5] = new FunnelEvent(60, 0, 333, -1, 0);
        events[6] = new FunnelEvent(70, 0, 111, -1, 0);

        Arrays.sort(events);

        Set<Integer> daySet = new HashSet<>();
        Set<Integer> totalSet = new HashSet<>();
        List<Integer> intervalList = new ArrayList<>(20);
        List<Integer> dayList = new ArrayList<>(20);
        List<FunnelEvent[]> arrayList = new ArrayList<>(20);
        // Same pairing pass as in output, with the gap rule described above.
        for (FunnelEvent event : events) {
            int day = event.xwhen / ONE_DAY_SECONDS;
            if (arrayList.size() >= 1 && day > dayList.get(dayList.size() - 1) && arrayList.get(arrayList.size() - 1)[1] != null) {
                daySet.add(dayList.get(dayList.size() - 1));
            }
            if (event.xwhat == 0) {
                // step1 去重
                if (arrayList.size() > 0 && arrayList.get(arrayList.size() - 1)[0].xwhen == event.xwhen) {
                    continue;
                }
                // step2 判断day是否小于分析时间范围
                if (day < dayLength) {
                    FunnelEvent[] flag = new FunnelEvent[2];
                    flag[0] = event;
                    arrayList.add(flag);
                    dayList.add(day);
                    if (gapSymbol >= 0) {
                        intervalList.add(0);
                    }
                }
            } else if (event.xwhat == 1) {
                boolean currentDayNeed = true;
                int removeNum = 0;
                for (int i = arrayList.size() - 1; i >= 0; i--) {
                    FunnelEvent[] flag = arrayList.get(i);
                    // step1 时间窗口判断
                    if (event.xwhen - flag[0].xwhen >= windows) {
                        break;
                    }
                    // 上一步与当前事件时间相同时不能匹配
                    if (flag[event.xwhat - 1].xwhen == event.xwhen) {
                        continue;
                    }
                    if (dayList.get(i) == day) {
                        // 如果当天需要已经不需要的话
                        if (currentDayNeed) {
                            if (flag[event.xwhat] != null) {
                                currentDayNeed = false;
                            } else if (!(attrSymbol >= 0 && event.linkAttr != HASH_INVALID && flag[0].linkAttr != HASH_INVALID && flag[0].linkAttr != event.linkAttr)) {
                                flag[event.xwhat] = event;
                                currentDayNeed = false;
                                removeNum = arrayList.size() - 1 - i;
                                totalSet.add(i);
                            }
                        }
                        continue;
                    }
                    // step2根据day进行页面去重
                    if (daySet.contains(flag[0].xwhen / ONE_DAY_SECONDS)) {
                        continue;
                    }
                    // step3 只有对应流程事件位置为空才能放入该事件
                    if (flag[event.xwhat] != null) {
                        continue;
                    }
                    // 链接属性筛选
                    if (attrSymbol >= 0 && event.linkAttr != HASH_INVALID && flag[0].linkAttr != HASH_INVALID && flag[0].linkAttr != event.linkAttr) {
                        continue;
                    }
                    flag[event.xwhat] = event;
                    daySet.add(flag[0].xwhen / ONE_DAY_SECONDS);
                    if (currentDayNeed) {
                        totalSet.add(i);
                        currentDayNeed = false;
                    }
                }
                if (removeNum > 0) {
                    for (int i = 0; i < removeNum; i++) {
                        arrayList.remove(arrayList.size() - 1);
                        dayList.remove(dayList.size() - 1);
                        if (gapSymbol >= 0) {
                            intervalList.remove(intervalList.size() - 1);
                        }
                    }
                }
            }

            if (gapSymbol >= 0) {
                int allNum;
                if (event.xwhat == 0) {
                    allNum = intervalList.size() - 1;
                } else {
                    allNum = intervalList.size();
                }
                for (int i = 0; i < allNum; i++) {
                    if (arrayList.get(i)[1] != null) {
                        continue;
                    }
                    intervalList.set(i, intervalList.get(i) + 1);
                }
            }
        }

        // Both sets are created unconditionally here, while output creates them only for modes 0
        // and 100.
        Set<Double> curDayPairSet = new HashSet<>();
        Set<Double> allDayPairSet = new HashSet<>();
        byte curDayHasSecond = -1;
        byte allDayHasSecond = -1;

        for (int i = 0; i < arrayList.size(); i++) {
            FunnelEvent[] funnelEvents = arrayList.get(i);
            if (funnelEvents[1] == null) {
                if (groupAttrIndex == 0 || groupAttrIndex == 100) {
                    curDayPairSet.add(funnelEvents[0].groupAttr);
                    allDayPairSet.add(funnelEvents[0].groupAttr);
                    if (curDayPairSet.size() > 0 && (i + 1 == arrayList.size() || (i + 1 < arrayList.size() && dayList.get(i) != dayList.get(i + 1)))) {
                        for (double groupAttrItem : curDayPairSet) {
                            System.out.println("====================");
                            System.out.println(dayList.get(i));
                            System.out.println(groupAttrItem);
                            System.out.println(-1);
                            System.out.println(-1);
                        }
                        curDayPairSet.clear();
                    }
                } else if (groupAttrIndex == 1) {
                    if (curDayHasSecond != 2) {
                        curDayHasSecond = 1;
                    }
                    if (allDayHasSecond != 2) {
                        allDayHasSecond = 1;
                    }
                    if (curDayHasSecond == 1 && (i + 1 == arrayList.size() || (i + 1 < arrayList.size() && dayList.get(i) != dayList.get(i + 1)))) {
                        System.out.println("====================");
                        System.out.println(dayList.get(i));
                        System.out.println(HASH_INVALID);
                        System.out.println(-1);
                        System.out.println(-1);
                        curDayHasSecond = -1;
                    }
                }
            } else {
                if (groupAttrIndex == 0 || groupAttrIndex == 100) {
                    if (curDayPairSet.contains(funnelEvents[0].groupAttr)) {
                        curDayPairSet.remove(funnelEvents[0].groupAttr);
                    }
                    if (totalSet.contains(i) && allDayPairSet.contains(funnelEvents[0].groupAttr)) {
                        allDayPairSet.remove(funnelEvents[0].groupAttr);
                    }
                    if (curDayPairSet.size() > 0 && (i + 1 == arrayList.size() || (i + 1 < arrayList.size() && dayList.get(i) != dayList.get(i + 1)))) {
                        for (double groupAttrItem : curDayPairSet) {
                            System.out.println("====================");
                            System.out.println(dayList.get(i));
                            System.out.println(groupAttrItem);
                            System.out.println(-1);
                            System.out.println(-1);
                        }
                        curDayPairSet.clear();
                    }
                } else if (groupAttrIndex == 1) {
                    curDayHasSecond = 2;
                    if (totalSet.contains(i)) {
                        allDayHasSecond = 2;
                    }
                    if (i + 1 == arrayList.size() || (i + 1 < arrayList.size() && dayList.get(i) != dayList.get(i + 1))) {
                        curDayHasSecond = -1;
                    }
                }

                double groupAttr = HASH_INVALID;
                if (groupAttrIndex == 100) {
                    for (int step = 0; step < maxSteps; step++) {
                        if (funnelEvents[step].groupAttr != HASH_INVALID) {
                            groupAttr = funnelEvents[step].groupAttr;
                            break;
                        }
                    }
                } else if (groupAttrIndex >= 0) {
                    groupAttr = funnelEvents[groupAttrIndex].groupAttr;
                }

                System.out.println("====================");
                System.out.println(dayList.get(i));
                System.out.println(groupAttr);
                System.out.println(funnelEvents[1].xwhen - funnelEvents[0].xwhen);
                if (gapSymbol >= 0) {
                    System.out.println(intervalList.get(i));
                }
                if (totalSet.contains(i)) {
                    System.out.println("====================");
                    System.out.println(-1);
                    System.out.println(groupAttr);
                    System.out.println(funnelEvents[1].xwhen - funnelEvents[0].xwhen);
                    if (gapSymbol >= 0) {
                        System.out.println(intervalList.get(i));
                    }
                }
            }
        }

        if (groupAttrIndex == 0 || groupAttrIndex == 100) {
            for (double groupAttrItem : allDayPairSet) {
                System.out.println("====================");
                System.out.println(-1);
                System.out.println(groupAttrItem);
                System.out.println(-1);
                System.out.println(-1);
            }
        } else if (groupAttrIndex == 1 && allDayHasSecond == 1) {
            System.out.println("====================");
            System.out.println(-1);
            System.out.println(HASH_INVALID);
            System.out.println(-1);
            System.out.println(-1);
        }
    }
}
