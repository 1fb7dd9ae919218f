/*
 * Aggregates one group's timestamped events into per-key attribution totals. input appends each
 * row to a byte slice held in SliceState, combine joins two such slices, and output decodes the
 * slice, sorts the events newest first and walks them once. Events whose index is 0 act as
 * targets; each target's value is credited to the nonzero-index events that precede it in time
 * within the window, split by one of five modes. The result is one array of [key, occurrences,
 * path count, credit] per key, and main runs the same walk on fixed events and prints the totals.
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
import io.trino.spi.type.StandardTypes;
import io.trino.spi.type.Type;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import static io.trino.spi.type.DoubleType.DOUBLE;

/**
 * Registered as attribution_count_old; the state is one slice that grows by 8 or 16 bytes per kept
 * row and is only decoded in output.
 */
@AggregationFunction(value = "attribution_count_old")
public class AttributionCount extends AggreBaseLarge {
    /**
     * Header size: 1 byte mode + 1 byte aggtype + 8 bytes windows = 10, which is also the offset
     * where the first event starts in every slice.
     */
    private static final int FLAG_LENGTH = 10;

    /**
     * Decoded form of one stored event: xwhen is the timestamp, xwhat the row's index (0 marks a
     * target, other values a touch point), and attrvalue the stored value, or 1 when aggtype is 0.
     */
    private static class Attrevent extends EventLarge {
        double attrvalue;

        Attrevent(long xwhen, int xwhat, double attrvalue) {
            super(xwhen, xwhat);
            this.attrvalue = attrvalue;
        }

        // orders events newest first, then by descending event index
        @Override
        public int compareTo(EventLarge other) {

            // A null other compares as equal instead of throwing.
            if (other == null) {

                return 0;
            }
            // Larger xwhen sorts first, so Arrays.sort yields descending time; events at 40, 30
            // and 25 come out in that order.
            if (xwhen < other.xwhen) {
                return 1;
            }
            if (xwhen > other.xwhen) {
                return -1;
            }
            // On equal timestamps the larger index sorts first, so a touch point stamped at the
            // same time as a target is visited before it and never joins that target's path.
            if (xwhat < other.xwhat) {
                return 1;
            }
            if (xwhat > other.xwhat) {
                return -1;
            }

            return 0;
        }

    }

    @InputFunction

    public static void input(SliceState state, @SqlType(StandardTypes.INTEGER) long index, @SqlType(StandardTypes.BIGINT) long xwhen, @SqlType(StandardTypes.DOUBLE) double xwhat,
                             @SqlType(StandardTypes.BIGINT) long windows, @SqlType(StandardTypes.INTEGER) long mode, @SqlType(StandardTypes.INTEGER) long aggtype, @SqlType(StandardTypes.DOUBLE) double attrvalue) {
        // Rows with a negative timestamp are dropped before the state is touched, so a group made
        // only of such rows leaves the slice null and output writes SQL null.
        if (xwhen < 0) {
            return;
        }
        Slice slice = state.getSlice();

        // header: mode (byte), aggtype (byte), windows (long)
        if (slice == null) {
            // Mode, aggtype and windows come from the first kept row of this state; later rows
            // never rewrite the header, though each row's own aggtype still decides whether it
            // appends a value.
            slice = Slices.allocate(FLAG_LENGTH);
            // setByte keeps only the low 8 bits and output reads them back signed, so mode and
            // aggtype survive only within -128..127.
            slice.setByte(0, (int) mode);
            slice.setByte(1, (int) aggtype);
            slice.setLong(2, windows);
        }
        // each event: xwhen * 100 + index, followed by the value when aggtype > 0
        int length = slice.length();
        length += 8;
        length += (aggtype > 0) ? 8 : 0;
        Slice newSlice = Slices.allocate(length);
        newSlice.setBytes(0, slice);
        int position = slice.length();
        // Packing is undone in output as v / 100 and v % 100, so the index must lie in 0..99 to
        // decode; xwhen 1700 with index 3 packs to 170003.
        newSlice.setLong(position, xwhen * 100 + index);
        position += 8;
        // aggtype >= 1 is the same test as aggtype > 0 for an integer, so the 8 bytes reserved
        // above are always filled.
        if (aggtype >= 1) {
            newSlice.setDouble(position, attrvalue);
        }
        state.setSlice(newSlice);
    }

    /**
     * Appends the other state's events after this state's, skipping the other's 10-byte header, so
     * the merged slice keeps this state's mode, aggtype and windows. Event order in the slice does
     * not matter because output sorts before walking.
     */
    @CombineFunction
    public static void combine(SliceState state, SliceState otherState) {

        Slice slice = state.getSlice();
        Slice otherSlice = otherState.getSlice();

        // An empty state adopts the other state's slice as its own.
        if (slice == null) {
            state.setSlice(otherSlice);
        } else {
            // Size example: a 10 + 16 byte slice and a 10 + 32 byte slice merge into 10 + 48 = 58
            // bytes.
            Slice newSlice = Slices.allocate(slice.length() + otherSlice.length() - FLAG_LENGTH);
            newSlice.setBytes(0, slice);
            newSlice.setBytes(slice.length(), otherSlice, FLAG_LENGTH, otherSlice.length() - FLAG_LENGTH);
            state.setSlice(newSlice);
        }
    }

    /**
     * Decodes every event, walks them newest first while building per-key totals in eventPv, then
     * writes a single array of four-double arrays; it only reads the slice, so the state is left
     * as it was.
     */
    @OutputFunction("array(array(double))")
    public static void output(SliceState state, BlockBuilder out) throws Exception {
        Slice slice = state.getSlice();
        if (slice == null) {
            // No kept rows in the group gives SQL null rather than an empty array.
            out.appendNull();
        } else {
            int length = slice.length();
            int mode = slice.getByte(0);
            int aggtype = slice.getByte(1);

            long windows = slice.getLong(2);
            // Events are 8 bytes wide without values and 16 with; a 58-byte slice with aggtype 1
            // holds (58 - 10) / 16 = 3 events. The count matches the data only when every row was
            // written with the header's aggtype.
            int event_cnts = aggtype == 0 ? (length - FLAG_LENGTH) / 8 : (length - FLAG_LENGTH) / 16;
            Attrevent[] events = new Attrevent[event_cnts];

            int index = FLAG_LENGTH;
            for (int i = 0; i < event_cnts; i++) {
                long xwhenXwhat = slice.getLong(index);
                index += 8;
                // Without stored values each target contributes 1, so credit totals count targets
                // rather than summing values.
                double attrvalue = 1;
                if (aggtype > 0) {
                    attrvalue = slice.getDouble(index);
                    index += 8;
                }
                // Dividing and taking the remainder by 100 reverses the packing from input: 170003
                // gives xwhen 1700 and xwhat 3.
                events[i] = new Attrevent(xwhenXwhat / 100, (int) (xwhenXwhat % 100), attrvalue);
            }
            // After sorting, each target is followed in the array by the older events that may be
            // credited for it.
            Arrays.sort(events);

            // Walk state: xwhenStart and valueStart are the time and value of the current target,
            // ignore is true while that target's path is open, and pathList holds 0 followed by
            // the indexes of the touch points gathered for it, nearest first.
            Long xwhenStart = 0L;
            Double valueStart = 1.0;
            boolean ignore = false;
            List<Integer> pathList = new ArrayList<>();
            // Per key: [0] counts every occurrence of that index, [1] counts its appearances in
            // credited paths, [2] sums the credit it received. Key 0 instead counts targets that
            // had no touch points in [0] and [1] and sums their values in [2].
            Map<Integer, Double[]> eventPv = new HashMap<>();

            for (Attrevent event : events) {

                // A new target while a path is open closes that path before this target becomes
                // the current one.
                if (event.xwhat == 0 && ignore) {

                    if (pathList.size() == 1) {
                        // only the start event in the path, counted under key 0

                        int plength = pathList.size();
                        if (plength == 1) {
                            if (!eventPv.containsKey(0)) {
                                eventPv.put(0, new Double[]{0.0, 0.0, 0.0});
                            }
                            eventPv.get(0)[0] += 1.0;
                            eventPv.get(0)[1] += 1.0;
                            eventPv.get(0)[2] += valueStart;


                            // pathList still holds only 0, which serves as the new target's start
                            // entry, so only the time and value move on and ignore stays true.
                            xwhenStart = event.xwhen;
                            valueStart = event.attrvalue;

                        }
                    } else if (pathList.size() > 1) {

                        // Dropping the leading 0 leaves only touch points; a key that appears
                        // twice in one path is credited and counted once per appearance.
                        pathList.remove(0);
                        int plength = pathList.size();

                        // Each mode splits valueStart over the plength touch points, where
                        // position 0 is nearest the target and plength - 1 the oldest. A mode
                        // outside 0..4 credits nothing, yet the path is still discarded below.
                        switch (mode) {
                            case 0:
                                // Mode 0 gives the whole value to the touch point nearest the
                                // target.
                                eventPv.get(pathList.get(0))[2] += (1.0 * valueStart);
                                for (int path : pathList) {
                                    eventPv.get(path)[1] += 1.0;
                                }
                                break;
                            case 1:
                                // Mode 1 gives the whole value to the oldest touch point inside
                                // the window.
                                eventPv.get(pathList.get(plength - 1))[2] += (1.0 * valueStart);
                                for (int path : pathList) {
                                    eventPv.get(path)[1] += 1.0;
                                }
                                break;
                            case 2:
                                // Mode 2 splits evenly: a value of 90 over 3 touch points gives 30
                                // to each.
                                for (int path : pathList) {
                                    eventPv.get(path)[1] += 1.0;
                                    eventPv.get(path)[2] += 1.0 * valueStart / plength;
                                }
                                break;
                            case 3:
                                // With one touch point both halves land on the same key, which
                                // then gets the full value; with two, each gets half.
                                if (plength <= 2) {
                                    eventPv.get(pathList.get(0))[2] += 0.5 * valueStart;
                                    eventPv.get(pathList.get(plength - 1))[2] += 0.5 * valueStart;

                                    for (int path : pathList) {
                                        eventPv.get(path)[1] += 1.0;
                                    }

                                } else {
                                    // first and last get 0.4 each, the middle ones share the rest
                                    for (int k = 0; k < plength; k++) {
                                        eventPv.get(pathList.get(k))[1] += 1.0;
                                        if (k == 0 || k == plength - 1) {
                                            eventPv.get(pathList.get(k))[2] += 0.4 * valueStart;
                                        } else {
                                            // Example: plength 4 and value 100 give 40 to the
                                            // first and last and 20 / 2 = 10 to each of the two
                                            // middle touch points.
                                            eventPv.get(pathList.get(k))[2] += (1.0 - 0.4 - 0.4) * valueStart / (plength - 2);
                                        }

                                    }
                                }
                                break;
                            case 4:
                                // x is 1 + ... + plength. For example, plength 4 gives x 10,
                                // and weights 4, 3, 2, 1 credit 4/10, 3/10, 2/10 and 1/10 of the value
                                // from nearest to oldest. plength 1 gives x 1.
                                int x = IntStream.range(1, plength + 1).sum();
                                // weight starts at plength for the nearest touch point and drops
                                // by 1 per step to 1 at the oldest, so the shares sum to the whole
                                // value.
                                double weight = plength;
                                for (int path : pathList) {
                                    eventPv.get(path)[1] += 1.0;
                                    eventPv.get(path)[2] += weight * valueStart / x;
                                    weight -= 1;
                                }

                                break;

                        }
                        // The closing target becomes the current one and pathList restarts with
                        // its 0 entry.
                        xwhenStart = event.xwhen;
                        valueStart = event.attrvalue;
                        pathList.clear();
                        pathList.add(event.xwhat);
                    }

                } else if (event.xwhat == 0 && !ignore) {

                    // Opens a path for this target; events visited earlier in the walk are newer
                    // than it and are never credited to it.
                    xwhenStart = event.xwhen;
                    valueStart = event.attrvalue;
                    ignore = true;
                    pathList.clear();
                    pathList.add(event.xwhat);


                } else {
                    // Every non-target event adds to [0] for its key, whether or not it ends up in
                    // a path.
                    if (!eventPv.containsKey(event.xwhat)) {
                        eventPv.put(event.xwhat, new Double[]{0.0, 0.0, 0.0});
                    }
                    eventPv.get(event.xwhat)[0] += 1.0;

                    // A touch point joins when it is at most windows older than the current
                    // target: a target at 1000 with windows 300 accepts 700 but not 699.
                    // xwhenStart != 0 keeps out events newer than every target, and since times
                    // only fall during the walk, the first event outside the window means all
                    // later non-targets are outside it as well.
                    if (xwhenStart - event.xwhen <= windows && xwhenStart != 0 && event.xwhat > 0) {
                        pathList.add(event.xwhat);


                    } else {

                        // An out-of-window touch point closes the open path; when no path is open
                        // it keeps only its [0] count.
                        if (ignore && pathList.size() == 1) {
                            // only the start event in the path, counted under key 0

                            int plength = pathList.size();
                            if (plength == 1) {
                                if (!eventPv.containsKey(0)) {
                                    eventPv.put(0, new Double[]{0.0, 0.0, 0.0});
                                }
                                eventPv.get(0)[0] += 1.0;
                                eventPv.get(0)[1] += 1.0;
                                eventPv.get(0)[2] += valueStart;


                                // With ignore cleared, no path is credited again until the next
                                // target opens one.
                                ignore = false;
                                pathList.clear();

                            }
                        } else if (ignore && pathList.size() > 1) {

                            pathList.remove(0);
                            int plength = pathList.size();

                            // Same crediting as when a target closes the path; here the path ends
                            // because the window ran out.
                            switch (mode) {
                                case 0:
                                    eventPv.get(pathList.get(0))[2] += (1.0 * valueStart);
                                    for (int path : pathList) {
                                        eventPv.get(path)[1] += 1.0;
                                    }
                                    break;
                                case 1:
                                    eventPv.get(pathList.get(plength - 1))[2] += (1.0 * valueStart);
                                    for (int path : pathList) {
                                        eventPv.get(path)[1] += 1.0;
                                    }
                                    break;
                                case 2:
                                    for (int path : pathList) {
                                        eventPv.get(path)[1] += 1.0;
                                        eventPv.get(path)[2] += 1.0 * valueStart / plength;
                                    }
                                    break;
                                case 3:
                                    if (plength <= 2) {
                                        eventPv.get(pathList.get(0))[2] += 0.5 * valueStart;
                                        eventPv.get(pathList.get(plength - 1))[2] += 0.5 * valueStart;

                                        for (int path : pathList) {
                                            eventPv.get(path)[1] += 1.0;
                                        }

                                    } else {
                                        for (int k = 0; k < plength; k++) {
                                            eventPv.get(pathList.get(k))[1] += 1.0;
                                            if (k == 0 || k == plength - 1) {
                                                eventPv.get(pathList.get(k))[2] += 0.4 * valueStart;
                                            } else {
                                                eventPv.get(pathList.get(k))[2] += (1.0 - 0.4 - 0.4) * valueStart / (plength - 2);
                                            }

                                        }
                                    }
                                    break;
                                case 4:
                                    int x = IntStream.range(1, plength + 1).sum();
                                    double weight = plength;
                                    for (int path : pathList) {
                                        eventPv.get(path)[1] += 1.0;
                                        eventPv.get(path)[2] += weight * valueStart / x;
                                        weight -= 1;
                                    }

                                    break;

                            }
                            // No new target becomes current here, so the event that closed the
                            // window is credited to nothing.
                            ignore = false;
                            pathList.clear();
                        }

                    }

                }

            }

            // flush the path still open after the last event
            if (ignore && pathList.size() == 1) {
                int plength = pathList.size();
                if (plength == 1) {
                    if (!eventPv.containsKey(0)) {
                        eventPv.put(0, new Double[]{0.0, 0.0, 0.0});
                    }
                    eventPv.get(0)[0] += 1.0;
                    eventPv.get(0)[1] += 1.0;
                    eventPv.get(0)[2] += valueStart;


                    ignore = false;
                    pathList.clear();

                }
            } else if (ignore && pathList.size() > 1) {

                // The oldest target's path is still open once the array is exhausted and is
                // credited here with the same five modes.
                pathList.remove(0);
                int plength = pathList.size();

                switch (mode) {
                    case 0:
                        eventPv.get(pathList.get(0))[2] += (1.0 * valueStart);
                        for (int path : pathList) {
                            eventPv.get(path)[1] += 1.0;
                        }
                        break;
                    case 1:
                        eventPv.get(pathList.get(plength - 1))[2] += (1.0 * valueStart);
                        for (int path : pathList) {
                            eventPv.get(path)[1] += 1.0;
                        }
                        break;
                    case 2:
                        for (int path : pathList) {
                            eventPv.get(path)[1] += 1.0;
                            eventPv.get(path)[2] += 1.0 * valueStart / plength;
                        }
                        break;
                    case 3:
                        if (plength <= 2) {
                            eventPv.get(pathList.get(0))[2] += 0.5 * valueStart;
                            eventPv.get(pathList.get(plength - 1))[2] += 0.5 * valueStart;

                            for (int path : pathList) {
                                eventPv.get(path)[1] += 1.0;
                            }

                        } else {
                            for (int k = 0; k < plength; k++) {
                                eventPv.get(pathList.get(k))[1] += 1.0;
                                if (k == 0 || k == plength - 1) {
                                    eventPv.get(pathList.get(k))[2] += 0.4 * valueStart;
                                } else {
                                    eventPv.get(pathList.get(k))[2] += (1.0 - 0.4 - 0.4) * valueStart / (plength - 2);
                                }

                            }
                        }
                        break;
                    case 4:
                        int x = IntStream.range(1, plength + 1).sum();
                        double weight = plength;
                        for (int path : pathList) {
                            eventPv.get(path)[1] += 1.0;
                            eventPv.get(path)[2] += weight * valueStart / x;
                            weight -= 1;
                        }

                        break;

                }
                ignore = false;
                pathList.clear();
            }


            // arrayType is the type of the only channel in the scratch PageBuilder, and the
            // finished value is read back through it.
            Type arrayType = doubleArrayType;

            PageBuilder pageBuilder = new PageBuilder(ImmutableList.of(arrayType));
            BlockBuilder blockBuilder = pageBuilder.getBlockBuilder(0);
            // One outer entry is opened and each key writes an inner array of four doubles into
            // it: key, occurrences, path count, credit.
            BlockBuilder entryBuilder = blockBuilder.beginBlockEntry();


            // Inner arrays follow HashMap iteration order, not key order.
            for (Integer key : eventPv.keySet()) {
                BlockBuilder arrayBuilder = entryBuilder.beginBlockEntry();
                // The integer key is widened to double, so key 3 is written as 3.0.
                DOUBLE.writeDouble(arrayBuilder, key);
                DOUBLE.writeDouble(arrayBuilder, eventPv.get(key)[0]);
                DOUBLE.writeDouble(arrayBuilder, eventPv.get(key)[1]);
                DOUBLE.writeDouble(arrayBuilder, eventPv.get(key)[2]);
                entryBuilder.closeEntry();
            }
            blockBuilder.closeEntry();

            // declarePosition records the finished row so it can be read back as the block's last
            // position.
            pageBuilder.declarePosition();

            // The value written to out is the row just built, read from the last position of the
            // scratch block.
            doubleArrayType.writeObject(out, arrayType.getObject(blockBuilder, blockBuilder.getPositionCount() - 1));
        }
    }


    /**
     * Runs the output walk on five fixed events with mode 0 and prints each key's totals; it never
     * uses SliceState or the slice format.
     */
    public static void main(String[] args) {
        int mode = 0;
        // aggtype plays no part here because values are set directly on the events.
        int aggtype = 0;
        long windows = ONE_DAY_MILLISECONDS;

        // Traced with windows of at least 10: sorted order is 40, 30, 25, 20, 10; target 30 closes
        // target 40's empty path, so key 0 gets 444, touch points 25 and 20 (both index 2) join
        // target 30's path, target 10 then credits 333 to key 2 counted twice, and the final flush
        // adds 1111 to key 0, giving key 0 [2, 2, 1555] and key 2 [2, 2, 333].
        Attrevent event1 = new Attrevent(10, 0, 1111.0);
        Attrevent event2 = new Attrevent(20, 2, 222.0);
        Attrevent event5 = new Attrevent(25, 2, 555.0);
        Attrevent event3 = new Attrevent(30, 0, 333.0);
        Attrevent event4 = new Attrevent(40, 0, 444.0);
                // Slots are filled out of time order; the sort below puts them newest first.
                Attrevent[] events = new Attrevent[5];
        events[0] = event1;
        events[1] = event2;
        events[4] = event5;
        events[2] = event3;
        events[3] = event4;

        Arrays.sort(events);

        Long xwhenStart = 0L;
        Double valueStart = 1.0;
        boolean ignore = false;
        List<Integer> pathList = new ArrayList<>();
        Map<Integer, Double[]> eventPv = new HashMap<>();

        // Same walk as in output, with the same meanings for xwhenStart, valueStart, ignore,
        // pathList and eventPv.
        for (Attrevent event : events) {

            if (event.xwhat == 0 && ignore) {

                if (pathList.size() == 1) {
                    // only the start event in the path, counted under key 0

                    int plength = pathList.size();
                    if (plength == 1) {
                        if (!eventPv.containsKey(0)) {
                            eventPv.put(0, new Double[]{0.0, 0.0, 0.0});
                        }
                        eventPv.get(0)[0] += 1.0;
                        eventPv.get(0)[1] += 1.0;
                        eventPv.get(0)[2] += valueStart;


                        xwhenStart = event.xwhen;
                        valueStart = event.attrvalue;

                    }
                } else if (pathList.size() > 1) {

                    pathList.remove(0);
                    int plength = pathList.size();

                    // With mode fixed at 0 only the first case runs in this demo.
                    switch (mode) {
                        case 0:
                            eventPv.get(pathList.get(0))[2] += (1.0 * valueStart);
                            for (int path : pathList) {
                                eventPv.get(path)[1] += 1.0;
                            }
                            break;
                        case 1:
                            eventPv.get(pathList.get(plength - 1))[2] += (1.0 * valueStart);
                            for (int path : pathList) {
                                eventPv.get(path)[1] += 1.0;
                            }
                            break;
                        case 2:
                            for (int path : pathList) {
                                eventPv.get(path)[1] += 1.0;
                                eventPv.get(path)[2] += 1.0 * valueStart / plength;
                            }
                            break;
                        case 3:
                            if (plength <= 2) {
                                eventPv.get(pathList.get(0))[2] += 0.5 * valueStart;
                                eventPv.get(pathList.get(plength - 1))[2] += 0.5 * valueStart;

                                for (int path : pathList) {
                                    eventPv.get(path)[1] += 1.0;
                                }

                            } else {
                                for (int k = 0; k < plength; k++) {
                                    eventPv.get(pathList.get(k))[1] += 1.0;
                                    if (k == 0 || k == plength - 1) {
                                        eventPv.get(pathList.get(k))[2] += 0.4 * valueStart;
                                    } else {
                                        eventPv.get(pathList.get(k))[2] += (1.0 - 0.4 - 0.4) * valueStart / (plength - 2);
                                    }

                                }
                            }
                            break;
                        case 4:
                            int x = IntStream.range(1, plength).sum();
                            double weight = plength;
                            for (int path : pathList) {
                                eventPv.get(path)[1] += 1.0;
                                eventPv.get(path)[2] += weight * valueStart / x;
                                weight -= 1;
                            }

                            break;

                    }
                    xwhenStart = event.xwhen;
                    valueStart = event.attrvalue;
                    pathList.clear();
                    pathList.add(event.xwhat);
                }

            } else if (event.xwhat == 0 && !ignore) {

                xwhenStart = event.xwhen;
                valueStart = event.attrvalue;
                ignore = true;
                pathList.clear();
                pathList.add(event.xwhat);


            } else {
                if (!eventPv.containsKey(event.xwhat)) {
                    eventPv.put(event.xwhat, new Double[]{0.0, 0.0, 0.0});
                }
                eventPv.get(event.xwhat)[0] += 1.0;

                // With the events above, 25 and 20 pass this test against target 30, while nothing
                // passes before the first target because xwhenStart is still 0.
                if (xwhenStart - event.xwhen <= windows && xwhenStart != 0 && event.xwhat > 0) {
                    pathList.add(event.xwhat);


                } else {

                    if (ignore && pathList.size() == 1) {
                        // only the start event in the path, counted under key 0

                        int plength = pathList.size();
                        if (plength == 1) {
                            if (!eventPv.containsKey(0)) {
                                eventPv.put(0, new Double[]{0.0, 0.0, 0.0});
                            }
                            eventPv.get(0)[0] += 1.0;
                            eventPv.get(0)[1] += 1.0;
                            eventPv.get(0)[2] += valueStart;


                            ignore = false;
                            pathList.clear();

                        }
                    } else if (ignore && pathList.size() > 1) {

                        pathList.remove(0);
                        int plength = pathList.size();

                        switch (mode) {
                            case 0:
                                eventPv.get(pathList.get(0))[2] += (1.0 * valueStart);
                                for (int path : pathList) {
                                    eventPv.get(path)[1] += 1.0;
                                }
                                break;
                            case 1:
                                eventPv.get(pathList.get(plength - 1))[2] += (1.0 * valueStart);
                                for (int path : pathList) {
                                    eventPv.get(path)[1] += 1.0;
                                }
                                break;
                            case 2:
                                for (int path : pathList) {
                                    eventPv.get(path)[1] += 1.0;
                                    eventPv.get(path)[2] += 1.0 * valueStart / plength;
                                }
                                break;
                            case 3:
                                if (plength <= 2) {
                                    eventPv.get(pathList.get(0))[2] += 0.5 * valueStart;
                                    eventPv.get(pathList.get(plength - 1))[2] += 0.5 * valueStart;

                                    for (int path : pathList) {
                                        eventPv.get(path)[1] += 1.0;
                                    }

                                } else {
                                    for (int k = 0; k < plength; k++) {
                                        eventPv.get(pathList.get(k))[1] += 1.0;
                                        if (k == 0 || k == plength - 1) {
                                            eventPv.get(pathList.get(k))[2] += 0.4 * valueStart;
                                        } else {
                                            eventPv.get(pathList.get(k))[2] += (1.0 - 0.4 - 0.4) * valueStart / (plength - 2);
                                        }

                                    }
                                }
                                break;
                            case 4:
                                int x = IntStream.range(1, plength).sum();
                                double weight = plength;
                                for (int path : pathList) {
                                    eventPv.get(path)[1] += 1.0;
                                    eventPv.get(path)[2] += weight * valueStart / x;
                                    weight -= 1;
                                }

                                break;

                        }
                        ignore = false;
                        pathList.clear();
                    }

                }

            }

        }

        // flush the path still open after the last event
        if (ignore && pathList.size() == 1) {
            int plength = pathList.size();
            if (plength == 1) {
                if (!eventPv.containsKey(0)) {
                    eventPv.put(0, new Double[]{0.0, 0.0, 0.0});
                }
                eventPv.get(0)[0] += 1.0;
                eventPv.get(0)[1] += 1.0;
                eventPv.get(0)[2] += valueStart;


                ignore = false;
                pathList.clear();

            }
        } else if (ignore && pathList.size() > 1) {

            pathList.remove(0);
            int plength = pathList.size();

            switch (mode) {
                case 0:
                    eventPv.get(pathList.get(0))[2] += (1.0 * valueStart);
                    for (int path : pathList) {
                        eventPv.get(path)[1] += 1.0;
                    }
                    break;
                case 1:
                    eventPv.get(pathList.get(plength - 1))[2] += (1.0 * valueStart);
                    for (int path : pathList) {
                        eventPv.get(path)[1] += 1.0;
                    }
                    break;
                case 2:
                    for (int path : pathList) {
                        eventPv.get(path)[1] += 1.0;
                        eventPv.get(path)[2] += 1.0 * valueStart / plength;
                    }
                    break;
                case 3:
                    if (plength <= 2) {
                        eventPv.get(pathList.get(0))[2] += 0.5 * valueStart;
                        eventPv.get(pathList.get(plength - 1))[2] += 0.5 * valueStart;

                        for (int path : pathList) {
                            eventPv.get(path)[1] += 1.0;
                        }

                    } else {
                        for (int k = 0; k < plength; k++) {
                            eventPv.get(pathList.get(k))[1] += 1.0;
                            if (k == 0 || k == plength - 1) {
                                eventPv.get(pathList.get(k))[2] += 0.4 * valueStart;
                            } else {
                                eventPv.get(pathList.get(k))[2] += (1.0 - 0.4 - 0.4) * valueStart / (plength - 2);
                            }

                        }
                    }
                    break;
                case 4:
                    int x = IntStream.range(1, plength).sum();
                    double weight = plength;
                    for (int path : pathList) {
                        eventPv.get(path)[1] += 1.0;
                        eventPv.get(path)[2] += weight * valueStart / x;
                        weight -= 1;
                    }

                    break;

            }
            ignore = false;
            pathList.clear();
        }


        Type arrayType = doubleArrayType;

        PageBuilder pageBuilder = new PageBuilder(ImmutableList.of(arrayType));
        BlockBuilder blockBuilder = pageBuilder.getBlockBuilder(0);
        BlockBuilder entryBuilder = blockBuilder.beginBlockEntry();


        // Keys come out in HashMap order, so the printed groups need not be sorted by key.
        for (Integer key : eventPv.keySet()) {
            BlockBuilder arrayBuilder = entryBuilder.beginBlockEntry();
            DOUBLE.writeDouble(arrayBuilder, key);
            DOUBLE.writeDouble(arrayBuilder, eventPv.get(key)[0]);
            DOUBLE.writeDouble(arrayBuilder, eventPv.get(key)[1]);
            DOUBLE.writeDouble(arrayBuilder, eventPv.get(key)[2]);
            // Each key's four values are printed one per line, as key, occurrences, path count and
            // credit.
            System.out.println(key);
            System.out.println(eventPv.get(key)[0]);
            System.out.println(eventPv.get(key)[1]);
            System.out.println(eventPv.get(key)[2]);
            entryBuilder.closeEntry();
        }


        blockBuilder.closeEntry();

        pageBuilder.declarePosition();
    }

}
