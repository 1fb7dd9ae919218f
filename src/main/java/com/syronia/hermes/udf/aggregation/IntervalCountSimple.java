/*
 * Implements a Trino aggregation that pairs step-0 start events with later step-1 end events in
 * one group's rows. For each completed pair it reports the start day, a group value, the xwhen
 * difference and, optionally, how many stored events fell between the two. input appends
 * fixed-width records behind a 17-byte parameter header in one byte slice. combine joins two such
 * slices under one header. output decodes and sorts the records, then runs one pairing pass. The
 * first row's header fixes the record layout, so every row of a group must pass the same
 * linkAttrSymbol and groupAttrIndex. main repeats the pairing on fixed events and prints the rows,
 * including rows for pairs that never closed.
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static io.trino.spi.type.DoubleType.DOUBLE;
import static io.trino.spi.type.IntegerType.INTEGER;

@AggregationFunction("interval_count_simple")
public class IntervalCountSimple extends AggreBase {
    /**
     * Adds the stored link and group values to Event's time and step, so the pairing pass can test
     * link equality and pick a group value for each pair.
     */
    private static class FunnelEvent extends Event {
        double linkAttr, groupAttr;
        int filter;

        FunnelEvent(int xwhen, int xwhat, double linkAttr, int filter, double groupAttr) {
            super(xwhen, xwhat);
            this.linkAttr = linkAttr;
            this.filter = filter;
            this.groupAttr = groupAttr;
        }
    }

    /**
     * Header size: byte 0 is the OR of the bitByte masks of steps seen, and bytes 1 to 4 hold
     * maxSteps, linkAttrSymbol, gapSymbol and groupAttrIndex as one byte each. Ints at 5, 9 and 13
     * hold windows, dayLength and the event count, so 5 + 3 * 4 = 17.
     */
    private static final int FLAG_LENGTH = 17;

    /**
     * Rows with negative xwhen are ignored. Each non-negative entry of indexList is a step id this
     * row counts as, and linkAttrList is read at the same position. Every match appends a record
     * of a 4-byte code, then an 8-byte linkAttr if linkAttrSymbol >= 0, then an 8-byte groupAttr
     * if groupAttrIndex >= 0, so a record is 4, 12 or 20 bytes.
     */
    @InputFunction
    public static void input(SliceState state, @SqlType("array(integer)") Block indexList,
                             @SqlType("integer") long xwhen, @SqlType("integer") long windows,
                             @SqlType("integer") long dayLength, @SqlType("integer") long groupAttrIndex,
                             @SqlType("double") double groupAttr,
                             @SqlType("integer") long linkAttrSymbol, @SqlType("array(double)") Block linkAttrList,
                             @SqlType("integer") long gapSymbol) throws Exception {
        if(xwhen < 0){
            return;
        }
        int maxSteps = indexList.getPositionCount();
        Slice state_slice = state.getSlice();
        // The first row writes the header, and each parameter kept in a single byte reads back
        // correctly only within -128..127.
        if(state_slice == null){  // 初始flag
            state_slice = Slices.allocate(FLAG_LENGTH);
            state_slice.setByte(0, 0);
            state_slice.setByte(1, maxSteps);
            state_slice.setByte(2, (int)linkAttrSymbol);
            state_slice.setByte(3, (int)gapSymbol);
            state_slice.setByte(4, (int)groupAttrIndex);
            state_slice.setInt(5, (int)windows);
            state_slice.setInt(9, (int)dayLength);
            state_slice.setInt(13, 0); // 事件数量
            state.setSlice(state_slice);
        }

        boolean otherEvent = true;
        // 存一个事件
        int position = state_slice.length();
        for(int i = 0; i < maxSteps; ++i){
            int localStepId = (int)INTEGER.getLong(indexList, i);
            if(localStepId >= 0){  // 当前步骤有值
                otherEvent = false;  // 当前事件属于某一步骤
                state_slice = state.getSlice();
                int length = state_slice.length() + 4;
                length += (linkAttrSymbol >= 0) ? 8 : 0;
                length += (groupAttrIndex >= 0) ? 8 : 0;
                // Each record is added by copying the whole slice into a new one exactly one
                // record longer.
                Slice temp = Slices.allocate(length);
                temp.setBytes(0, state_slice);
                // 标记该步骤已出现
                temp.setByte(0, temp.getByte(0) | bitByte.get(localStepId));
                temp.setInt(13, temp.getInt(13) + 1);  // 更新事件数量
                // Time and step share one int as xwhen * 10 + step, so step ids must be 0..9 and
                // xwhen * 10 must fit in an int; e.g. xwhen 40 at step 1 stores 401, which output
                // splits back into 40 and 1.
                temp.setInt(position, (int)xwhen * 10 + localStepId);
                position += 4;
                if(linkAttrSymbol >= 0){
                    temp.setDouble(position, DOUBLE.getDouble(linkAttrList, i));
                    position += 8;
                }
                if(groupAttrIndex >= 0) {
                    temp.setDouble(position, groupAttr);
                    position += 8;
                }
                state.setSlice(temp);
            }
        }
        // A row matching no step is still stored once, with step code 2, and leaves the seen-steps
        // byte unchanged. In output such events open and close no pair but are counted as gap
        // events.
        if(otherEvent) {  // 其他事件
            state_slice = state.getSlice();
            int length = state_slice.length() + 4;
            length += (linkAttrSymbol >= 0) ? 8 : 0;
            length += (groupAttrIndex >= 0) ? 8 : 0;
            Slice temp = Slices.allocate(length);
            temp.setBytes(0, state_slice);
            temp.setInt(13, temp.getInt(13) + 1);  // 更新事件数量
            temp.setInt(position, (int)xwhen * 10 + 2);
            position += 4;
            if(linkAttrSymbol >= 0){
                // HASH_INVALID fills the link field so this record has the same size as step
                // records when linkAttrSymbol >= 0.
                temp.setDouble(position, HASH_INVALID);
                position += 8;
            }
            if(groupAttrIndex >= 0) {
                temp.setDouble(position, groupAttr);
                position += 8;
            }
            state.setSlice(temp);
        }
    }

    /**
     * The result keeps state's header, ORs the seen-steps bytes, sums the event counts and appends
     * otherState's records without its header. Record order does not matter because output sorts.
     * E.g. slices of 17 + 24 and 17 + 12 bytes give 17 + 36.
     */
    @CombineFunction
    public static void combine(SliceState state, SliceState otherState) throws Exception {
        Slice slice1 = state.getSlice();
        Slice slice2 = otherState.getSlice();
        if (slice1 == null) {
            state.setSlice(slice2);  //若state为空, 则将重置为otherState的值
        } else {
            Slice temp = Slices.allocate(slice1.length() + slice2.length() - FLAG_LENGTH);  // 去掉一个flag
            temp.setBytes(0 , slice1);
            temp.setBytes(slice1.length() , slice2, FLAG_LENGTH, slice2.length() - FLAG_LENGTH);
            temp.setByte(0, slice1.getByte(0) | slice2.getByte(0));  // 修改flag, 融合两个slice
            temp.setInt(13, slice1.getInt(13) + slice2.getInt(13));  // 设置事件数量
            state.setSlice(temp);
        }
    }

    /**
     * Returns null when there is no state or calMaxSteps gives 0 for the seen-steps byte.
     * Otherwise it returns one array of rows, one per completed pair plus a day -1 copy for pairs
     * in totalSet.
     */
    @OutputFunction("array(array(double))")
    public static void output(SliceState state, BlockBuilder out) throws Exception {
        Slice stateSlice = state.getSlice();
        if(stateSlice == null || calMaxSteps(stateSlice.getByte(0)) == 0) {
            out.appendNull();
        } else {
            // Header bytes are signed, so a negative linkAttrSymbol, gapSymbol or groupAttrIndex
            // reads back negative and switches its field off.
            int maxSteps = stateSlice.getByte(1);
            int linkAttrSymbol = stateSlice.getByte(2);
            int gapSymbol = stateSlice.getByte(3);
            int groupAttrIndex = stateSlice.getByte(4);
            int windows = stateSlice.getInt(5);
            int dayLength = stateSlice.getInt(9);
            int eventNum = stateSlice.getInt(13);
            FunnelEvent[] sequence = new FunnelEvent[eventNum];
            // Records are read from offset 17 with the same optional-field rules as input.
            // eventNum matches the record count because input and combine update it with every
            // appended record.
            int position = FLAG_LENGTH, slot = 0;
            while(position < stateSlice.length()) {
                int xwhenXwhat = stateSlice.getInt(position);
                position += 4;
                int xwhen = xwhenXwhat / 10, xwhat = xwhenXwhat % 10;

                double linkAttr = HASH_INVALID;
                if(linkAttrSymbol >= 0) {
                    linkAttr = stateSlice.getDouble(position);
                    position += 8;
                }

                // filter is not stored in records, so every decoded event gets -1.
                int filter = -1;

                double groupAttr = HASH_INVALID;
                if(groupAttrIndex >= 0) {
                    groupAttr = stateSlice.getDouble(position);
                    position += 8;
                }

                sequence[slot++] = new FunnelEvent(xwhen, xwhat, linkAttr, filter, groupAttr);
            }
            // The pass below depends on this order: the end scan walks pairs newest first and
            // stops at the first start that is windows or more before the end.
            Arrays.sort(sequence);
            // arrayList holds [start, end] pairs; dayList (start day) and intervalList (gap count,
            // only when gapSymbol >= 0) stay index-parallel to it. daySet holds days that already
            // have a completed pair; totalSet holds indices also emitted with day -1.
            Set<Integer> daySet = new HashSet<>(), totalSet = new HashSet<>();
            List<Integer> intervalList = new ArrayList<>(20), dayList = new ArrayList<>(20);
            List<FunnelEvent[]> arrayList = new ArrayList<>(20);
            for(FunnelEvent item: sequence) {
                // With D = ONE_DAY_SECONDS, xwhen 2 * D + 5 gives day 2, the same day number that
                // is stored in dayList and daySet.
                int day = item.xwhen / ONE_DAY_SECONDS;
                // On reaching a later day, a completed newest pair marks its day in daySet, so
                // later ends no longer close older open pairs of that day.
                if(arrayList.size() >= 1 &&
                        day > dayList.get(dayList.size() - 1) &&
                        arrayList.get(arrayList.size() - 1)[1] != null) {
                    daySet.add(dayList.get(dayList.size() - 1));
                }
                if(item.xwhat == 0){
                    // A start at the same xwhen as the newest pair's start is dropped even if that
                    // pair is already closed; only the newest pair is compared.
                    if(arrayList.size() > 0 && arrayList.get(arrayList.size() - 1)[0].xwhen == item.xwhen){
                        continue;   // 跳过一个xwhen内过多重复的0事件
                    }
                    // Starts on day dayLength or later open no pair, but they still take part in
                    // the gap counting below.
                    if(day < dayLength){  //只取前dayLength天的事件
                        FunnelEvent[] newFlag = new FunnelEvent[2];
                        newFlag[0] = item;
                        arrayList.add(newFlag);
                        dayList.add(day);
                        if(gapSymbol >= 0) {
                            intervalList.add(0);
                        }
                    }
                }else if(item.xwhat == 1){
                    // currentDayNeed lets the end close at most one pair of its own day, and it
                    // limits totalSet to one index per end event.
                    boolean currentDayNeed = true;
                    int removeNum = 0;
                    for (int i = arrayList.size() - 1; i >= 0; --i) {
                        FunnelEvent[] flag = arrayList.get(i);
                        // E.g. with windows 100, an end at 150 still reaches a start at 60 (90
                        // apart) but stops at a start at 50, and every older pair is skipped with
                        // it.
                        if(item.xwhen - flag[0].xwhen >= windows){  // 窗口大小判断
                            break;  // 后续序列不会再满足
                        }
                        // item.xwhat - 1 is 0 here, so this compares with the start, and a start
                        // and an end at the same xwhen never pair.
                        if(flag[item.xwhat - 1].xwhen == item.xwhen) {
                            continue;  // 起始事件与当前事件同一时间则跳过
                        }
                        // Same-day pairs are tried newest first. An already closed one ends the
                        // search for this day, a start with a different link value is passed over,
                        // and the first linkable one is closed.
                        if(dayList.get(i) == day){
                            // 当前天的结果只取一个
                            if(currentDayNeed){
                                // 当前天需要该slice
                                if(flag[item.xwhat] != null){
                                    // 当前天该步骤已经被采样
                                    currentDayNeed = false;
                                } else if(linkAttrSymbol < 0
                                        || item.linkAttr == HASH_INVALID
                                        || flag[0].linkAttr == HASH_INVALID
                                        || flag[0].linkAttr == item.linkAttr){
                                    // 当前天的该步骤未采样，可以进行采样
                                    flag[item.xwhat] = item;
                                    currentDayNeed = false;
                                    // All pairs newer than index i are dropped after the scan;
                                    // e.g. with 4 pairs and i = 1, removeNum is 2.
                                    removeNum = arrayList.size() - 1 - i;
                                    // A same-day close always adds a second output row under day
                                    // -1.
                                    totalSet.add(i);
                                }
                            }
                        }else if(daySet.contains(flag[0].xwhen / ONE_DAY_SECONDS)
                                || flag[item.xwhat] != null){
                            // 本天序列满足需求或者该步骤已采样，不会使用该slice
                            ;
                        }else if(linkAttrSymbol < 0
                                || item.linkAttr == HASH_INVALID
                                || flag[0].linkAttr == HASH_INVALID
                                || flag[0].linkAttr == item.linkAttr){
                            // 本天序列不满足，且可以进行采样
                            flag[item.xwhat] = item;
                            // Marking the start's day complete makes this end skip every older
                            // pair of that day.
                            daySet.add(flag[0].xwhen / ONE_DAY_SECONDS);
                            // One end can close open pairs on several earlier days, once per day,
                            // but totalSet gets at most one index per end event.
                            if(currentDayNeed) {
                                totalSet.add(i);
                                currentDayNeed = false;
                            }
                        }
                    }
                    // Removal is from the tail, so indices already in totalSet stay valid.
                    if(removeNum > 0) {  // 移除多余slice
                        for(int i = 0; i < removeNum; ++i) {
                            arrayList.remove(arrayList.size() - 1);
                            dayList.remove(dayList.size() - 1);
                            if(gapSymbol >=0) {
                                intervalList.remove(intervalList.size() - 1);
                            }
                        }
                    }
                }

                if(gapSymbol >= 0) {  // 增加间隔事件计数
                    // Every stored event, step-2 rows included, adds one to each still-open pair;
                    // for a start that opened a pair, that new last pair is left out. E.g. start
                    // at 10, others at 20 and 30, end at 40 gives 2, because the end closes the
                    // pair before counting.
                    int allNum = item.xwhat == 0 && day < dayLength ? intervalList.size() - 1 : intervalList.size();
                    for(int i = 0; i < allNum; ++i){
                        if(arrayList.get(i)[1] == null){
                            intervalList.set(i, intervalList.get(i) + 1);
                        }
                    }
                }
            }

            // The nested array is built in a scratch PageBuilder with one doubleArrayType channel,
            // and only its last position is then copied into out.
            PageBuilder pageBuilder = new PageBuilder(ImmutableList.of(doubleArrayType));
            BlockBuilder blockBuilder = pageBuilder.getBlockBuilder(0);
            BlockBuilder subBuilder = blockBuilder.beginBlockEntry();
            for(int i = 0; i < arrayList.size(); ++i){
                FunnelEvent[] sample = arrayList.get(i);
                // Pairs that never got an end produce no row.
                if(sample[1] == null){  // 该天序列没有满足
                    continue;
                }
                // 获取groupAttr
                double groupAttr = HASH_INVALID;
                // groupAttrIndex 100 takes the first group value that is not HASH_INVALID from
                // slots 0..maxSteps-1 of the pair. Any other non-negative value reads that slot
                // directly, and a negative one leaves HASH_INVALID.
                if(groupAttrIndex == 100){
                    for(int j = 0; j < maxSteps; ++j){
                        if(sample[j].groupAttr != HASH_INVALID){
                            groupAttr = sample[j].groupAttr;
                            break;
                        }
                    }
                }else if(groupAttrIndex >= 0){
                    groupAttr = sample[groupAttrIndex].groupAttr;
                }
                BlockBuilder arrayBuilder = subBuilder.beginBlockEntry();
                // Row layout: day, group value, end xwhen minus start xwhen, then the gap count
                // when gapSymbol >= 0, all written as doubles.
                DOUBLE.writeDouble(arrayBuilder, dayList.get(i));
                DOUBLE.writeDouble(arrayBuilder, groupAttr);
                DOUBLE.writeDouble(arrayBuilder, sample[1].xwhen - sample[0].xwhen);
                if(gapSymbol >= 0){
                    DOUBLE.writeDouble(arrayBuilder, intervalList.get(i));
                }
                subBuilder.closeEntry();
                // Pairs in totalSet repeat the same values under day -1.
                if(totalSet.contains(i)) {
                    arrayBuilder = subBuilder.beginBlockEntry();
                    DOUBLE.writeDouble(arrayBuilder, -1);
                    DOUBLE.writeDouble(arrayBuilder, groupAttr);
                    DOUBLE.writeDouble(arrayBuilder, sample[1].xwhen - sample[0].xwhen);
                    if(gapSymbol >= 0){
                        DOUBLE.writeDouble(arrayBuilder, intervalList.get(i));
                    }
                    subBuilder.closeEntry();
                }
            }
            blockBuilder.closeEntry();
            pageBuilder.declarePosition();
            doubleArrayType.writeObject(out, doubleArrayType.getObject(blockBuilder,
                    blockBuilder.getPositionCount() - 1));
        }
    }

    /**
     * Runs the same pairing over fixed events and prints each row as a separator line followed by
     * its values. It also prints rows with -1 for duration and gap for pairs that never got an
     * end, both per day and overall at the end.
     */
    public static void main(String[] args) {
        int maxSteps = 2, linkAttrSymbol = -1, gapSymbol = 1, groupAttrIndex = 1,
        windows = 7 * ONE_DAY_SECONDS, dayLength = 13;

        // Constructor arguments are xwhen, step, linkAttr, filter and groupAttr; the event at 20
        // is the only end, and the rest are starts.
        FunnelEvent[] sequence = new FunnelEvent[7];
        sequence[0] = new FunnelEvent(10, 0, 111, -1, 777);
        sequence[1] = new FunnelEvent(20, 1, 222, -1, 888);
        sequence[2] = new FunnelEvent(30, 0, 333, -1, 999);
        sequence[3] = new FunnelEvent(40, 0, 111, -1, 999);
        sequence[4] = new FunnelEvent(50, 0, 222, -1, 0);
        sequence[5] = new FunnelEvent(60, 0, 333, -1, 0);
        sequence[6] = new FunnelEvent(70, 0, 111, -1, 0);

        Arrays.sort(sequence);
        Set<Integer> daySet = new HashSet<>(), totalSet = new HashSet<>();
        List<Integer> intervalList = new ArrayList<>(20), dayList = new ArrayList<>(20);
        List<FunnelEvent[]> arrayList = new ArrayList<>(20);
        for(FunnelEvent item: sequence) {
            int day = item.xwhen / ONE_DAY_SECONDS;
            if(arrayList.size() >= 1 &&
                    day > dayList.get(dayList.size() - 1) &&
                    arrayList.get(arrayList.size() - 1)[1] != null) {
                daySet.add(dayList.get(dayList.size() - 1));
            }
            if(item.xwhat == 0){
                if(arrayList.size() > 0 && arrayList.get(arrayList.size() - 1)[0].xwhen == item.xwhen){
                    continue;   // 跳过一个xwhen内过多重复的0事件
                }
                if(day < dayLength){  //只取前dayLength天的事件
                    FunnelEvent[] newFlag = new FunnelEvent[2];
                    newFlag[0] = item;
                    arrayList.add(newFlag);
                    dayList.add(day);
                    if(gapSymbol >= 0) {
                        intervalList.add(0);
                    }
                }
            }else if(item.xwhat == 1){
                boolean currentDayNeed = true;
                int removeNum = 0;
                for (int i = arrayList.size() - 1; i >= 0; --i) {
                    FunnelEvent[] flag = arrayList.get(i);
                    if(item.xwhen - flag[0].xwhen >= windows){  // 窗口大小判断
                        break;  // 后续序列不会再满足
                    }
                    if(flag[item.xwhat - 1].xwhen == item.xwhen) {
                        continue;  // 起始事件与当前事件同一时间则跳过
                    }
                    if(dayList.get(i) == day){
                        // 当前天的结果只取一个
                        if(currentDayNeed){
                            // 当前天需要该slice
                            if(flag[item.xwhat] != null){
                                // 当前天该步骤已经被采样
                                currentDayNeed = false;
                            } else if(linkAttrSymbol < 0
                                    || item.linkAttr == HASH_INVALID
                                    || flag[0].linkAttr == HASH_INVALID
                                    || flag[0].linkAttr == item.linkAttr){
                                // 当前天的该步骤未采样，可以进行采样
                                flag[item.xwhat] = item;
                                currentDayNeed = false;
                                removeNum = arrayList.size() - 1 - i;
                                totalSet.add(i);
                            }
                        }
                    }else if(daySet.contains(flag[0].xwhen / ONE_DAY_SECONDS)
                            || flag[item.xwhat] != null){
                        // 本天序列满足需求或者该步骤已采样，不会使用该slice
                        ;
                    }else if(linkAttrSymbol < 0
                            || item.linkAttr == HASH_INVALID
                            || flag[0].linkAttr == HASH_INVALID
                            || flag[0].linkAttr == item.linkAttr){
                        // 本天序列不满足，且可以进行采样
                        flag[item.xwhat] = item;
                        daySet.add(flag[0].xwhen / ONE_DAY_SECONDS);
                        if(currentDayNeed) {
                            totalSet.add(i);
                            currentDayNeed = false;
                        }
                    }
                }
                if(removeNum > 0) {  // 移除多余slice
                    for(int i = 0; i < removeNum; ++i) {
                        arrayList.remove(arrayList.size() - 1);
                        dayList.remove(dayList.size() - 1);
                        if(gapSymbol >=0) {
                            intervalList.remove(intervalList.size() - 1);
                        }
                    }
                }
            }

            if(gapSymbol >= 0) {  // 增加间隔事件计数
                int allNum = item.xwhat == 0 ? intervalList.size() - 1 : intervalList.size();
                for(int i = 0; i < allNum; ++i){
                    if(arrayList.get(i)[1] == null){
                        intervalList.set(i, intervalList.get(i) + 1);
                    }
                }
            }
        }

        // Group values of unfinished pairs, per day and overall. A completed pair removes its
        // value, from the overall set only when it is in totalSet.
        Set<Double> curDayPairSet = new HashSet<>(), allDayPairSet = new HashSet<>();
        // -1 means nothing pending, 1 that an unfinished pair was seen and 2 that a completed pair
        // was seen. Once a flag is 2, later unfinished pairs do not set it back to 1.
        byte curDayHasSecond = -1, allDayHasSecond = -1;
        for(int i = 0; i < arrayList.size(); ++i){
            FunnelEvent[] sample = arrayList.get(i);
            if(sample[1] == null){  // 无二步骤
                // With groupAttrIndex 0 or 100, the start's group value of the unfinished pair is
                // collected; with 1, only the flags are set.
                if(groupAttrIndex == 0 || groupAttrIndex == 100){
                    // 二步骤分组
                    curDayPairSet.add(sample[0].groupAttr);
                    allDayPairSet.add(sample[0].groupAttr);

                    // The day's collected values print when this pair is the last one or the next
                    // pair starts on another day.
                    if(curDayPairSet.size() > 0 &&
                            (i + 1 == arrayList.size() ||
                                    i + 1 < arrayList.size() &&
                                            dayList.get(i) != dayList.get(i + 1))){
                        // 输出当天的无第二步骤的分组结果
                        for (double groupAttrItem : curDayPairSet) {
                            System.out.println("====================");
                            System.out.println(dayList.get(i));
                            System.out.println(groupAttrItem);
                            System.out.println(-1);
                            System.out.println(-1);
                        }
                        curDayPairSet.clear();
                    }
                }else if(groupAttrIndex == 1){
                    // 二步骤条件
                    if(curDayHasSecond !=  2 ){
                        curDayHasSecond = 1;
                    }
                    if(allDayHasSecond != 2){
                        allDayHasSecond = 1;
                    }
                    if((curDayHasSecond == 1) &&
                            (i + 1 == arrayList.size() ||
                                    i + 1 < arrayList.size() &&
                                            dayList.get(i) != dayList.get(i + 1))) {
                        // 输出当天的无第二步骤的条件结果
                        System.out.println("====================");
                        System.out.println(dayList.get(i));
                        System.out.println(HASH_INVALID);
                        System.out.println(-1);
                        System.out.println(-1);
                        // Resetting after printing means an unfinished day prints at most one such
                        // row.
                        curDayHasSecond = -1;
                    }
                }
            }else{  // 有二步骤
                if(groupAttrIndex == 0 || groupAttrIndex == 100){
                    // 二步骤分组去掉
                    if(curDayPairSet.contains(sample[0].groupAttr)){
                        curDayPairSet.remove(sample[0].groupAttr);
                    }
                    // 无二步骤分组去掉
                    if(totalSet.contains(i) && allDayPairSet.contains(sample[0].groupAttr)){
                        allDayPairSet.remove(sample[0].groupAttr);
                    }
                    if(curDayPairSet.size() > 0 &&
                            (i + 1 == arrayList.size() ||
                                    i + 1 < arrayList.size() &&
                                            dayList.get(i) != dayList.get(i + 1))){
                        // 输出当天的无第二步骤的分组结果
                        for (double groupAttrItem : curDayPairSet) {
                            System.out.println("====================");
                            System.out.println(dayList.get(i));
                            System.out.println(groupAttrItem);
                            System.out.println(-1);
                            System.out.println(-1);
                        }
                        curDayPairSet.clear();
                    }
                }else if(groupAttrIndex == 1){
                    // 二步骤条件去掉
                    curDayHasSecond = 2;
                    // 无二步骤个数去掉
                    if(totalSet.contains(i)){
                        allDayHasSecond = 2;
                    }
                    // At a day boundary, the day flag goes back to -1 so the next day starts
                    // fresh.
                    if(i + 1 == arrayList.size() ||
                            i + 1 < arrayList.size() &&
                                    dayList.get(i) != dayList.get(i + 1)) {
                        // 当天有二步骤
                        curDayHasSecond = -1;
                    }
                }

                // Same group-value selection as in output.
                double groupAttr = HASH_INVALID;
                if(groupAttrIndex == 100){
                    for(int j = 0; j < maxSteps; ++j){
                        if(sample[j].groupAttr != HASH_INVALID){
                            groupAttr = sample[j].groupAttr;
                            break;
                        }
                    }
                }else if(groupAttrIndex >= 0){
                    groupAttr = sample[groupAttrIndex].groupAttr;
                }

                // 当天个数不需要去重
                System.out.println("====================");
                System.out.println(dayList.get(i));
                System.out.println(groupAttr);
                System.out.println(sample[1].xwhen - sample[0].xwhen);
                if(gapSymbol >= 0) {
                    System.out.println(intervalList.get(i));
                }

                // 总体个数需要去重
                if(totalSet.contains(i)) {
                    System.out.println("====================");
                    System.out.println(-1);
                    System.out.println(groupAttr);
                    System.out.println(sample[1].xwhen - sample[0].xwhen);
                    if(gapSymbol >= 0) {
                        System.out.println(intervalList.get(i));
                    }
                }
            }
        }
        // Overall leftovers print under day -1. With groupAttrIndex 0 or 100, every remaining
        // group value prints. With 1, one HASH_INVALID row prints only when some pair stayed
        // unfinished and no pair was in totalSet.
        if(groupAttrIndex == 0 || groupAttrIndex == 100){
            // 无结束事件和无二步骤分组
            for (double groupAttrItem : allDayPairSet) {
                System.out.println("====================");
                System.out.println(-1);
                System.out.println(groupAttrItem);
                System.out.println(-1);
                System.out.println(-1);
            }
        }else if(groupAttrIndex == 1){
            if(allDayHasSecond == 1){
                // 当天无第二步骤
                System.out.println("====================");
                System.out.println(-1);
                System.out.println(HASH_INVALID);
                System.out.println(-1);
                System.out.println(-1);
            }
        }
    }
}
