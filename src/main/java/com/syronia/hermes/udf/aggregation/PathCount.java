/*
 * Implements a Trino aggregation that counts, per group, the steps taken from a flagged start
 * event through later events that fall inside a time window. The input method appends each row as
 * a compact record to a growable byte slice held in SliceState, and combine joins two such slices'
 * event regions under a single header. The output method decodes and sorts the events, walks them
 * to build counts keyed by step index and one or two event ids (optionally with attribute values),
 * and writes every key and its count as a pair of varbinary values. The header at the start of the
 * slice is shared by every method, so its offsets (0, 4, 8, 9, 10) must stay in step everywhere.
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
import java.util.Objects;
import java.util.Set;

import static io.trino.spi.type.VarbinaryType.VARBINARY;
import static io.trino.spi.type.VarcharType.VARCHAR;

@AggregationFunction("path_count")
public class PathCount extends AggreBase {
    /*
     * slice format:
     * usedLength(4 byte) + windows(4 byte) + flagValue(1 byte) + useAttr(1 byte) + eventCount(4 byte) + events
     * event: head(1 byte) + xwhen(4 byte) + xwhat(4 byte) [+ attr(8 byte)]
     * head format(1 byte): low 4 bits are the event flag, bit 4 is set when the event has an attr
     */
    private static final int FLAG_LENGTH = 14;
    private static final int MAX_STEPS = 10; //max path length
    /**
     * Sentinel attribute meaning "no attribute": input compares xattr with it within THRESHOLD to
     * decide whether to store the 8 attribute bytes, and decoders put it back for records stored
     * without them.
     */
    private static final double HASH_INVALID = Slices.utf8Slice("").hashCode();  //default value double
    /**
     * With a 14-byte header and 9-byte records, 64 bytes holds five events (14+45=59), so the
     * sixth one triggers the first doubling.
     */
    private static final int SLICE_INITIAL_LENGTH = 64;
    /**
     * The same sentinel as an int, used to fill the unused second slot of the xwhats buffer.
     */
    private static final int INT_HASH_INVALID = Slices.utf8Slice("").hashCode(); //default value int
    private static final double THRESHOLD = 1e-6;                       //Threshold that is used to decide whether two double is same

    /**
     * Decoded event used when the attribute mode is on; xflag holds the low 4 bits of the record
     * head.
     */
    private static class PathEventWithAttr extends Event {
        double xattr;
        byte xflag;

        /**
         * The time goes to Event unchanged when the first positive flag stored in header byte 8 is
         * 1, and negated for any other flag value.
         */
        PathEventWithAttr(int xwhen, int xwhat, double xattr, byte xflag, int flagValue) {
            super(flagValue == 1 ? xwhen : -xwhen, xwhat);
            this.xattr = xattr;
            this.xflag = xflag;
        }
    }

    /**
     * Decoded event used when the attribute mode is off; it carries no attribute field.
     */
    private static class PathEventWithoutAttr extends Event {
        byte xflag;

        PathEventWithoutAttr(int xwhen, int xwhat, byte xflag, int flagValue) {
            super(flagValue == 1 ? xwhen : -xwhen, xwhat);
            this.xflag = xflag;
        }
    }

    /**
     * Map key for one counted step: index is the step position within a window run, and xwhats has
     * length 1 for a single event or length 2 for a move from one event to the next.
     */
    static class PathWithoutAttr {
        byte index;
        int[] xwhats;

        public PathWithoutAttr(byte index, int[] xwhats) {
            this.index = index;
            this.xwhats = xwhats;
        }

        /**
         * Compares array contents rather than references, because every key is built from a fresh
         * Arrays.copyOf, and identical steps from different runs must land on the same map entry.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof PathWithoutAttr)) return false;
            PathWithoutAttr path = (PathWithoutAttr) o;
            if (this.index != path.index || !Arrays.equals(this.xwhats, path.xwhats)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // Combines the same fields that equals compares, keeping the hashCode/equals contract
            // for HashMap.
            int result = Objects.hash(index);
            result = 31 * result + Arrays.hashCode(xwhats);
            return result;
        }

        @Override
        public String toString() {
            return "Path{" +
                    "index=" + index +
                    ", xwhats=" + Arrays.toString(xwhats) +
                    '}';
        }
    }

    /**
     * Like PathWithoutAttr, with attrs running parallel to xwhats; Arrays.equals on double arrays
     * is exact, so attributes within THRESHOLD of each other still form separate keys.
     */
    static class PathWithAttr {
        byte index;
        int[] xwhats;
        double[] attrs;

        public PathWithAttr(byte index, int[] xwhats, double[] attrs) {
            this.index = index;
            this.xwhats = xwhats;
            this.attrs = attrs;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof PathWithAttr)) return false;
            PathWithAttr path = (PathWithAttr) o;
            if (this.index != path.index || !Arrays.equals(this.xwhats, path.xwhats) || !Arrays.equals(this.attrs, path.attrs)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            int result = Objects.hash(index);
            result = 31 * result + Arrays.hashCode(xwhats);
            result = 31 * result + Arrays.hashCode(attrs);
            return result;
        }

        @Override
        public String toString() {
            return "Path{" +
                    "index=" + index +
                    ", xwhats=" + Arrays.toString(xwhats) +
                    ", attrs=" + Arrays.toString(attrs) +
                    '}';
        }
    }



    /**
     * Accumulates one row; windows and useAttr are written only when the slice is first created,
     * so values on later rows of the group do not change the header.
     */
    @InputFunction
    public static void input(SliceState state,
                             @SqlType(StandardTypes.INTEGER) long xwhat,
                             @SqlType(StandardTypes.INTEGER) long xwhen,
                             @SqlType(StandardTypes.INTEGER) long useAttr,
                             @SqlType(StandardTypes.DOUBLE) double xattr,
                             @SqlType(StandardTypes.INTEGER) long xflag,
                             @SqlType(StandardTypes.INTEGER) long windows
    ) {
        Preconditions.checkArgument(useAttr == 0L || useAttr == 1L, "useAttr must be 0 or 1");
        // Rows with negative time are dropped before any state exists, so a group made only of
        // such rows keeps a null slice and outputs null.
        if (xwhen < 0) {
            return;
        }
        Slice slice = state.getSlice();
        if (slice == null) {
            // New header: used length 14, window, flag byte 0 (no positive flag yet), attribute
            // mode, event count 0.
            slice = Slices.allocate(SLICE_INITIAL_LENGTH);
            slice.setInt(0, FLAG_LENGTH);
            slice.setInt(4, (int) windows);
            slice.setByte(8, 0);
            slice.setByte(9, (int) useAttr);
            slice.setInt(10, 0);
        }
        int curSliceUsedLength = slice.getInt(0);
        int curSliceTotalLength = slice.length();
        byte head;
        int eventLength;
        // The head keeps xflag's low 4 bits (values above 15 lose their high bits), and bit 4
        // marks a stored attribute; for example, xflag 3 with an attribute gives head 0x13 and a
        // 17-byte record, while without one it gives 0x03 and a 9-byte record.
        if (useAttr == 1) {
            if (isDoubleEquals(xattr, HASH_INVALID)) {
                head = (byte) ((xflag & 0x0F));
                eventLength = 9;
            } else {
                head = (byte) (0x10 | (xflag & 0x0F));
                eventLength = 17;
            }
        } else {
            head = (byte) (xflag & 0x0F);
            eventLength = 9;
        }
        // The record fits in the current capacity, so it is written in place.
        if (curSliceUsedLength + eventLength <= curSliceTotalLength) {
            slice.setInt(0, curSliceUsedLength + eventLength);
            // Byte 8 holds the first positive xflag in arrival order; output treats 0 there as "no
            // start event" and returns null.
            if (slice.getByte(8) == 0 && xflag > 0) {
                slice.setByte(8, (int) xflag);  //keep the first positive flag
            }
            // Record layout: head at the used offset, xwhen at +1, xwhat at +5, and the optional
            // attribute at +9.
            slice.setByte(curSliceUsedLength, head);
            slice.setInt(curSliceUsedLength + 1, (int) xwhen);
            slice.setInt(curSliceUsedLength + 1 + 4, (int) xwhat);
            if (useAttr == 1 && !isDoubleEquals(xattr, HASH_INVALID)) {
                slice.setDouble(curSliceUsedLength + 1 + 8, xattr);
            }
            // The event count at offset 10 sizes the decoders' arrays, so it must grow with every
            // record.
            slice.setInt(10, slice.getInt(10) + 1);
            state.setSlice(slice);
        } else { //allocate the current slice*2
            // Doubling once is enough for the first growth: from 64 to 128 bytes leaves room for
            // the largest 17-byte record.
            Slice newSlice = Slices.allocate(curSliceTotalLength << 1);
            // Copies the header and all existing records, then updates the used length in the
            // copy.
            newSlice.setBytes(0, slice, 0, curSliceUsedLength);
            newSlice.setInt(0, curSliceUsedLength + eventLength);
            if (newSlice.getByte(8) == 0 && xflag > 0) {
                newSlice.setByte(8, (int) xflag);  //keep the first positive flag
            }
            newSlice.setByte(curSliceUsedLength, head);
            newSlice.setInt(curSliceUsedLength + 1, (int) xwhen);
            newSlice.setInt(curSliceUsedLength + 1 + 4, (int) xwhat);
            if (useAttr == 1 && !isDoubleEquals(xattr, HASH_INVALID)) {
                newSlice.setDouble(curSliceUsedLength + 1 + 8, xattr);
            }
            newSlice.setInt(10, newSlice.getInt(10) + 1);
            state.setSlice(newSlice);
        }
    }

    /**
     * Merges a partial state into this one; the header of whichever slice ends up receiving the
     * data (its window and attribute mode) is kept.
     */
    @CombineFunction
    public static void combine(SliceState state, SliceState otherState) {
        Slice slice = state.getSlice();
        Slice otherSlice = otherState.getSlice();
        if (slice == null) {
            // Afterwards both states refer to the same Slice object, so in-place writes made later
            // through one state also appear in the other.
            state.setSlice(otherSlice); //share the same address
        } else {
            int curSliceUsedLength = slice.getInt(0);
            int otherSliceUsedLength = otherSlice.getInt(0);
            int curSliceTotalLength = slice.length();
            int otherSliceTotalLength = otherSlice.length();
            int maxSliceLength = Math.max(curSliceTotalLength, otherSliceTotalLength);

            // The joined used length is the sum minus one header; if it fits in the larger
            // capacity, records are appended in place. For example, used 40 with capacity 64 and
            // used 50 with capacity 128 give 76 ≤ 128, so this slice's records are appended to the
            // other slice.
            if ((curSliceUsedLength + otherSliceUsedLength - FLAG_LENGTH) <= maxSliceLength) {
                if (curSliceTotalLength < otherSliceTotalLength) { //use the otherSlice
                    // After this call the state holds otherSlice, so the record order changes,
                    // which output's sort makes harmless.
                    mergeSlices(state, otherSlice, slice); //here is to merge current slice to otherSlice
                } else {
                    mergeSlices(state, slice, otherSlice); //merge otherSlice into current slice
                }
            } else {
                // Exact-size slice: the whole current slice is copied, then the other slice's
                // records are appended without their header.
                Slice newSlice = Slices.allocate(curSliceUsedLength + otherSliceUsedLength - FLAG_LENGTH);
                newSlice.setBytes(0, slice, 0, curSliceUsedLength);
                newSlice.setBytes(curSliceUsedLength, otherSlice, FLAG_LENGTH, otherSliceUsedLength - FLAG_LENGTH);
                // The current slice's first flag wins; the other slice's flag is taken only when
                // the current one has none.
                if (slice.getByte(8) == 0 && otherSlice.getByte(8) > 0) {
                    newSlice.setByte(8, otherSlice.getByte(8));
                }
                newSlice.setInt(0, curSliceUsedLength + otherSliceUsedLength - FLAG_LENGTH);
                newSlice.setInt(10, slice.getInt(10) + otherSlice.getInt(10));
                state.setSlice(newSlice);
            }
        }
    }

    /**
     * Appends the event region of otherSlice after the used bytes of slice (the destination),
     * updates its header and makes it the state's slice; the caller must already have checked that
     * the data fits.
     */
    private static void mergeSlices(SliceState state, Slice slice, Slice otherSlice) {
        slice.setBytes(slice.getInt(0), otherSlice, FLAG_LENGTH, otherSlice.getInt(0) - FLAG_LENGTH);
        if (slice.getByte(8) == 0 && otherSlice.getByte(8) > 0) {
            slice.setByte(8, otherSlice.getByte(8));
        }
        slice.setInt(0, slice.getInt(0) + otherSlice.getInt(0) - FLAG_LENGTH);
        slice.setInt(10, slice.getInt(10) + otherSlice.getInt(10));
        state.setSlice(slice);
    }

    /**
     * Emits null when there is no state or no positive flag was ever seen; otherwise it emits one
     * inner array per counted key, holding the encoded path bytes and the 4-byte count.
     */
    @OutputFunction("array(array(varbinary))")
    public static void output(SliceState state, BlockBuilder out) {
        Slice slice = state.getSlice();

        if (slice == null || slice.getByte(8) == 0) {
            out.appendNull();
        } else {
            int windows = slice.getInt(4);
            boolean useAttr = slice.getByte(9) == 1;
            // The nested array is built in a one-column temporary page, then its last position is
            // read back and written into out.
            PageBuilder pageBuilder = new PageBuilder(ImmutableList.of(varbinaryArrayType));
            BlockBuilder blockBuilder = pageBuilder.getBlockBuilder(0);
            BlockBuilder entryBuilder = blockBuilder.beginBlockEntry();  //for each output row
            if (useAttr) {
                PathEventWithAttr[] eventWithAttrs = getEventsWithAttrFromSlice(slice);
                HashMap<PathWithAttr, Integer> pathWithAttrCountMap = getPathWithAttrsAndCountMap(eventWithAttrs, windows);
                writePathWithAttrMapToOutPut(pathWithAttrCountMap, entryBuilder);
            } else {
                PathEventWithoutAttr[] eventWithoutAttrs = getEventsWithoutAttrFromSlice(slice);
                HashMap<PathWithoutAttr, Integer> pathWithoutAttrCountMap = getPathWithoutAttrsAndCountMap(eventWithoutAttrs, windows);
                writePathWithoutAttrMapToOutPut(pathWithoutAttrCountMap, entryBuilder);
            }
            blockBuilder.closeEntry();
            pageBuilder.declarePosition();
            varbinaryArrayType.writeObject(out, varbinaryArrayType.getObject(blockBuilder, blockBuilder.getPositionCount() - 1));
        }
    }

    /**
     * Walks records from offset 14 up to the used length, advancing 17 bytes when head bit 4 is
     * set and 9 otherwise; records without an attribute get the HASH_INVALID sentinel.
     */
    private static PathEventWithAttr[] getEventsWithAttrFromSlice(Slice slice) {
        int sliceUsedLength = slice.getInt(0);
        int flagValue = slice.getByte(8);
        int eventNum = slice.getInt(10);
        PathEventWithAttr[] res = new PathEventWithAttr[eventNum];

        int i = 0;
        int index = FLAG_LENGTH;
        while (index < sliceUsedLength) {
            byte head = slice.getByte(index);
            byte xflag = ((byte) (head & 0x0F));
            int xwhen = slice.getInt(index + 1);
            int xwhat = slice.getInt(index + 1 + 4);
            double attr = HASH_INVALID;
            byte isValidAttr = (byte) ((head & 0x10) >> 4);
            if (isValidAttr == 1) {
                attr = slice.getDouble(index + 1 + 8);
                index += 17;  //event length
            } else {
                index += 9;
            }
            res[i] = new PathEventWithAttr(xwhen, xwhat, attr, xflag, flagValue);
            i++;
        }
        // Sorted by the ordering Event defines, so the path walk sees events in that order,
        // whatever order input and combine stored them in.
        Arrays.sort(res);
        return res;
    }

    /**
     * In this mode input never sets head bit 4, so every record is 9 bytes long.
     */
    private static PathEventWithoutAttr[] getEventsWithoutAttrFromSlice(Slice slice) {
        int sliceUsedLength = slice.getInt(0);
        int flagValue = slice.getByte(8);
        int eventNum = slice.getInt(10);
        PathEventWithoutAttr[] res = new PathEventWithoutAttr[eventNum];

        int i = 0;
        int index = FLAG_LENGTH;
        while (index < sliceUsedLength) {
            byte head = slice.getByte(index);
            byte xflag = ((byte) (head & 0x0F));
            int xwhen = slice.getInt(index + 1);
            int xwhat = slice.getInt(index + 1 + 4);
            index += 9;
            res[i] = new PathEventWithoutAttr(xwhen, xwhat, xflag, flagValue);
            i++;
        }
        Arrays.sort(res);
        return res;
    }


    /**
     * A run opens on a positive-flag event and counts key (0,[what]); each later event within
     * windows of the run start counts an edge (index,[prev,cur]) and a node (index,[cur]), then
     * index grows. Example with windows 100: A at 10 with flag 1, B at 50, C at 200 with flag 0
     * give (0,[A]), (1,[A,B]) and (1,[B]); C is out of the window and cannot open a new run.
     */
    private static HashMap<PathWithAttr, Integer> getPathWithAttrsAndCountMap(PathEventWithAttr[] eventWithAttrs, int windows) {
        int xwhenStart = 0;
        boolean ignore = false;
        HashMap<PathWithAttr, Integer> pathCountMap = new HashMap<>(256);
        int[] xwhats = new int[2];
        double[] attrs = new double[2];
        Arrays.fill(xwhats, INT_HASH_INVALID);
        Arrays.fill(attrs, HASH_INVALID);
        byte index = 0;
        for (PathEventWithAttr pathEventWithAttr : eventWithAttrs) {
            // A value of 0 means no run is open, so only an event with a positive flag can start
            // one.
            if (xwhenStart == 0) {
                if (pathEventWithAttr.xflag > 0) {
                    xwhenStart = pathEventWithAttr.xwhen;
                    xwhats[0] = pathEventWithAttr.xwhat;
                    attrs[0] = pathEventWithAttr.xattr;
                    xwhats[1] = INT_HASH_INVALID;
                    attrs[1] = HASH_INVALID;
                    PathWithAttr pathWithAttr = new PathWithAttr(index, Arrays.copyOf(xwhats, 1), Arrays.copyOf(attrs, 1));
                    pathCountMap.put(pathWithAttr, pathCountMap.getOrDefault(pathWithAttr, 0) + 1);
                    index++;
                }
            } else {
                if (pathEventWithAttr.xwhen - xwhenStart < windows) {
                    if (!ignore) {
                        xwhats[1] = pathEventWithAttr.xwhat; //maintain the last two events
                        attrs[1] = pathEventWithAttr.xattr;
                        PathWithAttr pathWithAttrFront = new PathWithAttr(index, Arrays.copyOf(xwhats, 2), Arrays.copyOf(attrs, 2));
                        pathCountMap.put(pathWithAttrFront, pathCountMap.getOrDefault(pathWithAttrFront, 0) + 1);
                        xwhats[0] = xwhats[1];
                        attrs[0] = attrs[1];
                        xwhats[1] = INT_HASH_INVALID;
                        attrs[1] = HASH_INVALID;
                        PathWithAttr pathWithAttrAfter = new PathWithAttr(index, Arrays.copyOf(xwhats, 1), Arrays.copyOf(attrs, 1));
                        pathCountMap.put(pathWithAttrAfter, pathCountMap.getOrDefault(pathWithAttrAfter, 0) + 1);
                        index++;
                        // Once index reaches MAX_STEPS, further events in the window are skipped,
                        // so a run yields indices 0 to 9: one node at 0 and at most nine edges.
                        if (index >= MAX_STEPS) {
                            ignore = true;
                        }
                    }
                } else { //time is out of window
                    // An event outside the window always closes the run, clears the buffers, and
                    // reopens a run only if its own flag is positive.
                    ignore = false;
                    xwhenStart = 0;
                    if (index > 0) {
                        index = 0;
                        Arrays.fill(xwhats, INT_HASH_INVALID);
                        Arrays.fill(attrs, HASH_INVALID);
                    }
                    if (pathEventWithAttr.xflag > 0) {
                        xwhenStart = pathEventWithAttr.xwhen;
                        xwhats[0] = pathEventWithAttr.xwhat;
                        attrs[0] = pathEventWithAttr.xattr;
                        xwhats[1] = INT_HASH_INVALID;
                        attrs[1] = HASH_INVALID;
                        PathWithAttr pathWithAttr = new PathWithAttr(index, Arrays.copyOf(xwhats, 1), Arrays.copyOf(attrs, 1));
                        pathCountMap.put(pathWithAttr, pathCountMap.getOrDefault(pathWithAttr, 0) + 1);
                        index++;
                    }
                }
            }
        }
        return pathCountMap;
    }

    /**
     * Same walk as the attribute version, over event ids only.
     */
    private static HashMap<PathWithoutAttr, Integer> getPathWithoutAttrsAndCountMap(PathEventWithoutAttr[] eventWithoutAttrs, int windows) {
        int xwhenStart = 0;
        boolean ignore = false;
        HashMap<PathWithoutAttr, Integer> pathCountMap = new HashMap<>(256);
        int[] xwhats = new int[2];
        Arrays.fill(xwhats, INT_HASH_INVALID);
        byte index = 0;
        for (PathEventWithoutAttr pathEventWithoutAttr : eventWithoutAttrs) {
            if (xwhenStart == 0) {
                if (pathEventWithoutAttr.xflag > 0) {
                    xwhenStart = pathEventWithoutAttr.xwhen;
                    xwhats[0] = pathEventWithoutAttr.xwhat;
                    xwhats[1] = INT_HASH_INVALID;
                    PathWithoutAttr pathWithoutAttr = new PathWithoutAttr(index, Arrays.copyOf(xwhats, 1));
                    pathCountMap.put(pathWithoutAttr, pathCountMap.getOrDefault(pathWithoutAttr, 0) + 1);
                    index++;
                }
            } else {
                if (pathEventWithoutAttr.xwhen - xwhenStart < windows) {
                    if (!ignore) {
                        xwhats[1] = pathEventWithoutAttr.xwhat; //maintain the last two events
                        PathWithoutAttr pathWithoutFront = new PathWithoutAttr(index, Arrays.copyOf(xwhats, 2));
                        pathCountMap.put(pathWithoutFront, pathCountMap.getOrDefault(pathWithoutFront, 0) + 1);
                        xwhats[0] = xwhats[1];
                        xwhats[1] = INT_HASH_INVALID;
                        PathWithoutAttr pathWithoutAttrAfter = new PathWithoutAttr(index, Arrays.copyOf(xwhats, 1));
                        pathCountMap.put(pathWithoutAttrAfter, pathCountMap.getOrDefault(pathWithoutAttrAfter, 0) + 1);
                        index++;
                        if (index >= MAX_STEPS) {
                            ignore = true;
                        }
                    }
                } else { //time is out of window
                    ignore = false;
                    xwhenStart = 0;
                    if (index > 0) {
                        index = 0;
                        // A new buffer is safe here because every key already holds its own copy
                        // made with Arrays.copyOf.
                        xwhats = new int[2];
                        Arrays.fill(xwhats, INT_HASH_INVALID);
                    }
                    if (pathEventWithoutAttr.xflag > 0) {
                        xwhenStart = pathEventWithoutAttr.xwhen;
                        xwhats[0] = pathEventWithoutAttr.xwhat;
                        xwhats[1] = INT_HASH_INVALID;
                        PathWithoutAttr pathWithoutFront = new PathWithoutAttr(index, Arrays.copyOf(xwhats, 1));
                        pathCountMap.put(pathWithoutFront, pathCountMap.getOrDefault(pathWithoutFront, 0) + 1);
                        index++;
                    }
                }
            }
        }
        return pathCountMap;
    }

    /**
     * The path head puts the step index in the high nibble; a node is index<<4|0x05 with 13 bytes
     * (head, xwhat, attr) and an edge is index<<4|0x0B with 25 bytes. For example, an edge at
     * index 2 gives 0x2B.
     */
    public static void writePathWithAttrMapToOutPut(HashMap<PathWithAttr, Integer> pathWithAttrCountMap, BlockBuilder entryBuilder) {
        Set<PathWithAttr> paths = pathWithAttrCountMap.keySet();
        for (PathWithAttr path : paths) {
            Integer count = pathWithAttrCountMap.get(path);
            if (count == null) {
                System.out.println(path.toString());
                continue;
            }
            // The count is written as a 4-byte int, the second element of each inner array.
            Slice countSlice = Slices.allocate(4);
            countSlice.setInt(0, pathWithAttrCountMap.get(path));

            byte position = path.index;
            int[] xwhats = path.xwhats;
            double[] attrs = path.attrs;
            BlockBuilder arrayBuilder = entryBuilder.beginBlockEntry();
            if (xwhats.length == 1) {
                Slice curSlice = Slices.allocate(13);
                // 0x04 marks a single event and 0x01 marks one attribute value.
                byte pathHead = (byte) (((position) << 4) | 0x04 | (0x01));
                curSlice.setByte(0, pathHead);
                curSlice.setInt(1, xwhats[0]);
                curSlice.setDouble(5, attrs[0]);
                VARBINARY.writeSlice(arrayBuilder, curSlice);
            } else {
                // 0x08 marks a two-event step and 0x03 marks two attribute values.
                byte pathHead = (byte) (((position) << 4) | 0x08 | (0x03));
                Slice curSlice = Slices.allocate(25);
                curSlice.setByte(0, pathHead);
                curSlice.setInt(1, xwhats[0]);
                curSlice.setDouble(5, attrs[0]);
                curSlice.setInt(13, xwhats[1]);
                curSlice.setDouble(17, attrs[1]);
                VARBINARY.writeSlice(arrayBuilder, curSlice);
            }
            VARBINARY.writeSlice(arrayBuilder, countSlice);
            entryBuilder.closeEntry();
        }
    }

    /**
     * Same encoding without attributes: a node is index<<4|0x04 in 5 bytes (head, xwhat), and an
     * edge is index<<4|0x08 in 9 bytes (head, two xwhats); for example, an edge at index 1 gives
     * 0x18.
     */
    public static void writePathWithoutAttrMapToOutPut(HashMap<PathWithoutAttr, Integer> pathWithoutAttrCountMap, BlockBuilder entryBuilder) {
        Set<PathWithoutAttr> pathWithoutAttrs = pathWithoutAttrCountMap.keySet();
        for (PathWithoutAttr pathWithoutAttr : pathWithoutAttrs) {
            Integer count = pathWithoutAttrCountMap.get(pathWithoutAttr);
            if (count == null) {
                System.out.println(pathWithoutAttr.toString());
                continue;
            }
            // The count as a 4-byte int, written after the path bytes in the same inner array.
            Slice countSlice = Slices.allocate(4);
            countSlice.setInt(0, pathWithoutAttrCountMap.get(pathWithoutAttr));
            byte position = pathWithoutAttr.index;
            int[] xwhats = pathWithoutAttr.xwhats;
            BlockBuilder arrayBuilder = entryBuilder.beginBlockEntry();
            if (xwhats.length == 1) {
                Slice curSlice = Slices.allocate(5);
                byte pathHead = (byte) (((position) << 4) | 0x04);
                curSlice.setByte(0, pathHead);
                curSlice.setInt(1, xwhats[0]);
                VARBINARY.writeSlice(arrayBuilder, curSlice);
            } else {
                byte pathHead = (byte) (((position) << 4) | 0x08);
                Slice curSlice = Slices.allocate(9);
                curSlice.setByte(0, pathHead);
                curSlice.setInt(1, xwhats[0]);
                curSlice.setInt(5, xwhats[1]);
                VARBINARY.writeSlice(arrayBuilder, curSlice);
            }
            VARBINARY.writeSlice(arrayBuilder, countSlice);
            entryBuilder.closeEntry();
        }
    }

    /**
     * Absolute difference below 1e-6, so 0.5 and 0.5000005 count as equal.
     */
    static boolean isDoubleEquals(double a, double b) {
        if (Math.abs(a - b) < THRESHOLD) {
            return true;
        }
        return false;
    }
}
