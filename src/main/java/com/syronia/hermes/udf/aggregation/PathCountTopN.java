/*
 * Aggregates encoded path records into node and edge counts per step, and keeps at most eleven
 * nodes per step. Each input row reads a one-byte header and up to two (event, attribute) pairs
 * from a varbinary value. It appends them as one fixed 29-byte record to a growable slice held in
 * SliceState, and combine concatenates two such record buffers. Output groups records by step,
 * sorts each step's nodes by count and folds the tail into one other node. It then redirects edges
 * that touch folded nodes to that other node and sums the resulting duplicates. The result is a
 * single array of [key, count] varchar pairs, with all nodes first and then all edges.
 */
package com.syronia.hermes.udf.aggregation;

import com.syronia.hermes.udf.state.SliceState;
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
import io.trino.spi.type.VarcharType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/*
每条记录: 步骤号 1 byte + 起始事件 4 byte + 起始属性 8 byte + 结束事件 4 byte + 结束属性 8 byte + 次数 4 byte = 29 byte
最大10步 每步最多11个事件 最后一个代表其他
头部 4 byte 为记录数 初始 100 条 2900+4=2904 byte 每次扩容 100 条
 */
@AggregationFunction("path_count_topN")
public class PathCountTopN extends AggreBase {

    /**
     * Records added each time the buffer grows; the first buffer holds 100 records, 4 + 29 * 100 =
     * 2904 bytes.
     */
    private static final int incr = 100;
    /**
     * Offsets inside a record: step at 0, start event at 1, start attribute at 5, end event at 13,
     * end attribute at 17, count at 25.
     */
    private static final int RECORD_LENGTH = 29;
    /**
     * Number of step buckets built in output; a record's step byte is used directly as a bucket
     * index, so it must lie in 0 to 9.
     */
    private static final int MAX_STEPS = 10;
    /**
     * A step keeps its top 10 nodes plus one other node once it has more than 11 nodes.
     */
    private static final int MAX_STEPS_EVENT = 11;
    /**
     * Event code given to the node that absorbs a folded tail, and to edge ends redirected to that
     * node.
     */
    private static final int OTHER_EVENT_CODE = 99999999;

    /**
     * A node of one step: event code, attribute (HASH_INVALID when absent) and count; its natural
     * order puts the largest count first.
     */
    private static class Point implements Comparable<Point> {

        int event;
        double attr;
        int count;

        Point(int event, double attr, int count) {
            this.event = event;
            this.count = count;
            this.attr = attr;
        }

        @Override
        public int compareTo(Point other) {
            if (other == null) {
                return 0;
            }
            if (this.count > other.count) {
                return -1;
            }
            if (this.count < other.count) {
                return 1;
            }
            if (this.event > other.event) {
                return 1;
            }
            if (this.event < other.event) {
                return -1;
            }
            if (this.attr > other.attr) {
                return 1;
            }
            if (this.attr < other.attr) {
                return -1;
            }
            return 0;
        }

        @Override
        public String toString() {
            return new StringBuilder("{").append(this.event).append(",")
                    .append(this.attr).append(",")
                    .append(this.count).append("}")
                    .toString();
        }
    }

    /**
     * Sentinel attribute meaning the record carries no attribute, taken from the hash of an empty
     * slice; it is compared with == throughout, and output prints an attribute equal to it as a
     * bare event code.
     */
    private static final double HASH_INVALID = Slices.utf8Slice("").hashCode();

    /**
     * An edge in one step from a start node to an end node, with its count; equals compares only
     * the four endpoint fields and ignores count, which lets output find a duplicate edge with
     * contains and indexOf and add to its count.
     */
    private static class Line {

        int startEvent;
        double startAttr;
        int endEvent;
        double endAttr;
        int count;

        public Line(int startEvent, double startAttr, int endEvent, double endAttr, int count) {
            this.startEvent = startEvent;
            this.startAttr = startAttr;
            this.endEvent = endEvent;
            this.endAttr = endAttr;
            this.count = count;
        }

        @Override
        public boolean equals(Object anObject) {
            if (anObject instanceof Line) {
                Line another = (Line) anObject;
                if (another.getStartEvent() == this.startEvent
                        && another.getStartAttr() == this.startAttr
                        && another.getEndEvent() == this.endEvent
                        && another.getEndAttr() == this.endAttr) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public String toString() {
            return new StringBuilder("{").append(this.startEvent).append(",")
                    .append(this.startAttr).append(",")
                    .append(this.endEvent).append(",")
                    .append(this.endAttr).append(",")
                    .append(this.count).append("}")
                    .toString();
        }

        public int getStartEvent() {
            return startEvent;
        }

        public void setStartEvent(int startEvent) {
            this.startEvent = startEvent;
        }

        public double getStartAttr() {
            return startAttr;
        }

        public void setStartAttr(double startAttr) {
            this.startAttr = startAttr;
        }

        public int getEndEvent() {
            return endEvent;
        }

        public void setEndEvent(int endEvent) {
            this.endEvent = endEvent;
        }

        public double getEndAttr() {
            return endAttr;
        }

        public void setEndAttr(double endAttr) {
            this.endAttr = endAttr;
        }

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }
    }

    /**
     * Decodes one encoded path element and appends it as a record. The header byte holds the step
     * in its top four bits, a node-or-edge flag in bits 2 and 3 (1 means a single node) and an
     * attribute flag in bits 0 and 1. For example, header 0x25 gives step 2, node flag 1 and
     * attribute flag 1, so the start event is read at byte 1 and its attribute at byte 5.
     */
    @InputFunction
    public static void input(SliceState state,
            @SqlType("varbinary") Slice value,
            @SqlType("bigint") long count) throws Exception {

        // Fields absent from the value keep these defaults, event 0 and the no-attribute sentinel;
        // an end event of 0 is what later marks the record as a node.
        int startWhat = 0;
        double startAttr = HASH_INVALID;
        int endWhat = 0;
        double endAttr = HASH_INVALID;

        byte head = value.getByte(0);

        byte pathNum = (byte) ((head & 0xFF) >>> 4);
        int eventNum = (byte) (((head & 0xFF) >>> 2) & 3);
        byte attrFlag = (byte) (head & 0xFF & 3);
        // Node case: only attribute flag 1 reads an attribute here; any other flag leaves the
        // sentinel.
        if (eventNum == 1) {
            startWhat = value.getInt(1);
            if (attrFlag == 1) {
                startAttr = value.getDouble(5);
            }
        } else {
            // Edge case: flag 0 has no attributes, 1 a start attribute, 2 an end attribute and 3
            // both; each double shifts later fields by 8 bytes, so flag 3 reads events at 1 and 13
            // and attributes at 5 and 17.
            if (attrFlag == 0) {
                startWhat = value.getInt(1);
                endWhat = value.getInt(5);
            } else if (attrFlag == 1) {
                startWhat = value.getInt(1);
                startAttr = value.getDouble(5);
                endWhat = value.getInt(13);
            } else if (attrFlag == 2) {
                startWhat = value.getInt(1);
                endWhat = value.getInt(5);
                endAttr = value.getDouble(9);
            } else { //3
                startWhat = value.getInt(1);
                startAttr = value.getDouble(5);
                endWhat = value.getInt(13);
                endAttr = value.getDouble(17);
            }
        }

        Slice slice = state.getSlice();
        // First row of a group: allocate room for 100 records and set the record count in the
        // header to zero.
        if (slice == null) {
            slice = Slices.allocate(RECORD_LENGTH * incr + 4);
            slice.setInt(0, 0);
        }

        int allCount = slice.getInt(0);

        // Capacity is (length - 4) / 29 records; when it is full, copy into a buffer 100 records
        // larger and write there. A buffer built by the merging branch of combine is sized
        // exactly, so the next input after such a combine takes this branch.
        if (allCount >= (slice.length() - 4) / RECORD_LENGTH) {
            Slice newSlice = Slices.allocate(slice.length() + RECORD_LENGTH * incr);
            newSlice.setBytes(0, slice);
            int index = 4 + allCount * RECORD_LENGTH;
            newSlice.setByte(index, pathNum);
            newSlice.setInt(index + 1, startWhat);
            newSlice.setDouble(index + 1 + 4, startAttr);
            newSlice.setInt(index + 1 + 4 + 8, endWhat);
            newSlice.setDouble(index + 1 + 4 + 8 + 4, endAttr);
            // The bigint count is narrowed to the record's 4-byte int field.
            newSlice.setInt(index + 1 + 8 + 16, (int) count);
            // Raising the header count after writing the fields is what makes the new record
            // visible to combine and output.
            newSlice.setInt(0, allCount + 1);

            state.setSlice(newSlice);
        } else {
            int index = 4 + allCount * RECORD_LENGTH;
            slice.setByte(index, pathNum);
            slice.setInt(index + 1, startWhat);
            slice.setDouble(index + 1 + 4, startAttr);
            slice.setInt(index + 1 + 4 + 8, endWhat);
            slice.setDouble(index + 1 + 8 + 8, endAttr);
            slice.setInt(index + 1 + 8 + 16, (int) count);
            slice.setInt(0, allCount + 1);

            state.setSlice(slice);
        }
    }

    /**
     * If this state is empty it takes the other buffer as it is, and an empty other state leaves
     * this state unchanged. When both hold data, a buffer of exactly the header plus both used
     * record areas is allocated, and any spare capacity is dropped.
     */
    @CombineFunction
    public static void combine(SliceState state, SliceState otherState) throws Exception {

        Slice slice = state.getSlice();
        Slice otherSlice = otherState.getSlice();

        if (slice == null) {
            state.setSlice(otherSlice);
        } else if (otherSlice != null) {
            Slice newSlice = Slices.allocate((slice.getInt(0) + otherSlice.getInt(0)) * RECORD_LENGTH + 4);
            newSlice.setInt(0, slice.getInt(0) + otherSlice.getInt(0));
            // Record areas start at byte 4; this state's records come first, then the other
            // state's.
            newSlice.setBytes(4, slice, 4, slice.getInt(0) * RECORD_LENGTH);
            newSlice.setBytes(4 + slice.getInt(0) * RECORD_LENGTH, otherSlice, 4,
                    otherSlice.getInt(0) * RECORD_LENGTH);
            state.setSlice(newSlice);
        }
    }

    @OutputFunction("array(array(varchar))")
    public static void output(SliceState state, BlockBuilder out) throws Exception {
        Slice slice = state.getSlice();
        // No records gives a SQL null rather than an empty array.
        if (slice == null || slice.getInt(0) == 0) {
            out.appendNull();
        } else {
            // One node list and one edge list per step, indexed by the record's step byte.
            ArrayList<ArrayList<Point>> pointList = new ArrayList<>(MAX_STEPS);
            ArrayList<ArrayList<Line>> lineList = new ArrayList<>(MAX_STEPS);

            for (int i = 0; i < MAX_STEPS; i++) {
                ArrayList<Point> stepPointList = new ArrayList<Point>();
                ArrayList<Line> stepLineList = new ArrayList<Line>();
                pointList.add(stepPointList);
                lineList.add(stepLineList);
            }

            int allCount = slice.getInt(0);

            for (int i = 0; i < allCount; i++) {
                int index = 4 + RECORD_LENGTH * i;
                // A non-zero end event makes the record an edge of its step; otherwise it is a
                // node.
                if (slice.getInt(index + 1 + 4 + 8) != 0) {
                    lineList.get(slice.getByte(index))
                            .add(new Line(slice.getInt(index + 1),
                                    slice.getDouble(index + 1 + 4),
                                    slice.getInt(index + 1 + 4 + 8),
                                    slice.getDouble(index + 1 + 8 + 8),
                                    slice.getInt(index + 1 + 8 + 16)));
                } else {
                    pointList.get(slice.getByte(index))
                            .add(new Point(
                                    slice.getInt(index + 1),
                                    slice.getDouble(index + 1 + 4),
                                    slice.getInt(index + 1 + 8 + 16)));
                }
            }
            // lastMerge tells whether the previous step was folded, so that edges of step i can be
            // checked at their start against step i-1 and at their end against step i.
            boolean lastMerge = false;
            boolean curMerge = false;

            for (int i = 0; i < pointList.size(); i++) {
                lastMerge = curMerge;
                curMerge = false;
                ArrayList<Point> stepPointList = pointList.get(i);
                // Sorting first makes the ten kept nodes the ten highest counts, with ties broken
                // by smaller event and then by smaller attribute.
                Collections.sort(stepPointList);
                // Example: 14 sorted nodes keep indexes 0 to 9, and the counts at indexes 10 to 13
                // are summed into one other node at index 10, which leaves 11 nodes.
                if (stepPointList.size() > MAX_STEPS_EVENT) {
                    //合并
                    int starti = MAX_STEPS_EVENT - 1;
                    int endi = stepPointList.size();
                    int allOtherCount = 0;
                    for (int j = starti; j < endi; j++) {
                        allOtherCount += stepPointList.get(j).count;
                    }
                    ArrayList<Point> newStepPointList = new ArrayList<Point>();
                    for (int j = 0; j < MAX_STEPS_EVENT - 1; j++) {
                        newStepPointList.add(stepPointList.get(j));
                    }
                    newStepPointList.add(new Point(OTHER_EVENT_CODE, HASH_INVALID, allOtherCount));
                    pointList.set(i, newStepPointList);
                    curMerge = true;
                }
                // Step 0 edges are never rewritten; in later steps edges change only when this
                // step or the previous one was folded.
                if (i > 0 && (curMerge || lastMerge)) {
                    //合并Line
                    ArrayList<Line> stepLineList = lineList.get(i);
                    // Positions of edges whose start or end was redirected; only these can be
                    // summed into an earlier equal edge.
                    Set<Integer> changePos = new HashSet<Integer>();
                    if (curMerge) {
                        //检查每条line的end是否在本步保留的事件中
                        for (int j = 0; j < stepLineList.size(); j++) {
                            boolean needReplace = true;
                            /*需要查看字段是否存在于新pointList 只有不存在才给others*/
                            ArrayList<Point> newStepPointList = pointList.get(i);
                            // Scans only the first size - 1 nodes, the ten kept ones, and skips
                            // the other node at the end; an end that matches none of them is
                            // redirected to the other node.
                            for (int k = 0; k < newStepPointList.size() - 1; k++) {
                                if (newStepPointList.get(k).event == stepLineList.get(j).endEvent
                                        && newStepPointList.get(k).attr == stepLineList.get(j).endAttr) {
                                    needReplace = false;
                                    break;
                                }
                            }
                            if (needReplace) {
                                stepLineList.get(j).setEndEvent(OTHER_EVENT_CODE);
                                stepLineList.get(j).setEndAttr(HASH_INVALID);
                                changePos.add(j);
                            }
                        }
                    }
                    if (lastMerge) {
                        for (int j = 0; j < stepLineList.size(); j++) {
                            boolean needReplace = true;
                            // The same check for the edge start against the previous step, which
                            // was folded and so also ends with its other node.
                            ArrayList<Point> newStepPointList = pointList.get(i - 1);
                            for (int k = 0; k < newStepPointList.size() - 1; k++) {
                                if (newStepPointList.get(k).event == stepLineList.get(j).startEvent
                                        && newStepPointList.get(k).attr == stepLineList.get(j).startAttr) {
                                    needReplace = false;
                                    break;
                                }
                            }
                            if (needReplace) {
                                stepLineList.get(j).setStartEvent(OTHER_EVENT_CODE);
                                stepLineList.get(j).setStartAttr(HASH_INVALID);
                                changePos.add(j);
                            }
                        }
                    }
                    //遍历stepLineList 碰到替换过的 判断有没有equal的 有就合并 没有就原样放
                    ArrayList<Line> newStepLineList = new ArrayList<Line>();
                    // A redirected edge equal to one already collected adds its count to that
                    // edge, and every other edge is appended as it is; redirected edges 3 to
                    // 99999999 with counts 4 and 2 become one edge with count 6.
                    for (int j = 0; j < stepLineList.size(); j++) {
                        if (changePos.contains(j) && newStepLineList.contains(stepLineList.get(j))) {
                            int tmpPos = newStepLineList.indexOf(stepLineList.get(j));
                            newStepLineList.get(tmpPos).setCount(
                                    newStepLineList.get(tmpPos).getCount() + stepLineList.get(j).getCount());
                        } else {
                            newStepLineList.add(stepLineList.get(j));
                        }
                    }
                    lineList.set(i, newStepLineList);
                }
            }

            // The result is built as one value of varcharArrayType in a single-channel page and
            // then copied to out.
            PageBuilder pageBuilder = new PageBuilder(ImmutableList.of(varcharArrayType));

            BlockBuilder blockBuilder = pageBuilder.getBlockBuilder(0);
            BlockBuilder entryBuilder = blockBuilder.beginBlockEntry();
            for (int i = 0; i < pointList.size(); i++) {
                ArrayList<Point> newStepPointList = pointList.get(i);
                for (int j = 0; j < newStepPointList.size(); j++) {
                    int pathIndex = i;
                    String value = "";
                    // A node key is step^^event, or step^^event##attribute with the attribute
                    // printed by %f; step 2, event 7, no attribute and count 15 emits [2^^7, 15].
                    if (newStepPointList.get(j).attr == HASH_INVALID) {
                        value = String.format("%d", newStepPointList.get(j).event);
                    } else {
                        value = String.format("%d##%f", newStepPointList.get(j).event, newStepPointList.get(j).attr);
                    }
                    int count = newStepPointList.get(j).count;
                    // Each pair is its own two-element inner array, key first and then count as
                    // text.
                    BlockBuilder arrayBuilder = entryBuilder.beginBlockEntry();
                    //path --> key
                    VarcharType.VARCHAR.writeString(arrayBuilder, String.format("%d^^%s", pathIndex, value));
                    //path --> count
                    VarcharType.VARCHAR.writeString(arrayBuilder, String.format("%d", count));
                    entryBuilder.closeEntry();
                }
            }
            // Edges come after all nodes, keyed as step^^start;;end, with each endpoint formatted
            // like a node key.
            for (int i = 0; i < lineList.size(); i++) {
                ArrayList<Line> newStepLineList = lineList.get(i);
                for (int j = 0; j < newStepLineList.size(); j++) {
                    int pathIndex = i;
                    String lastValue = "";
                    String value = "";
                    if (newStepLineList.get(j).startAttr == HASH_INVALID) {
                        lastValue = String.format("%d", newStepLineList.get(j).startEvent);
                    } else {
                        lastValue = String.format("%d##%f", newStepLineList.get(j).startEvent, newStepLineList.get(j).startAttr);
                    }
                    if (newStepLineList.get(j).endAttr == HASH_INVALID) {
                        value = String.format("%d", newStepLineList.get(j).endEvent);
                    } else {
                        value = String.format("%d##%f", newStepLineList.get(j).endEvent, newStepLineList.get(j).endAttr);
                    }
                    int count = newStepLineList.get(j).count;
                    BlockBuilder arrayBuilder = entryBuilder.beginBlockEntry();
                    //path --> key
                    VarcharType.VARCHAR.writeString(arrayBuilder, String.format("%d^^%s;;%s", pathIndex,
                            lastValue, value));
                    //path --> count
                    VarcharType.VARCHAR.writeString(arrayBuilder, String.format("%d", count));
                    entryBuilder.closeEntry();
                }
            }
            // Closes the outer array, declares it as the page's one position and writes that last
            // position to out.
            blockBuilder.closeEntry();
            pageBuilder.declarePosition();
            varcharArrayType.writeObject(out, varcharArrayType.getObject(blockBuilder, blockBuilder.getPositionCount() - 1));
        }
    }
}
