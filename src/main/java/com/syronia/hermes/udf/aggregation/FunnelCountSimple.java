/*
 * Counts how many funnel steps a group reached as a Trino aggregation, keeping every step event as
 * a packed int in a SliceState buffer behind a 5-byte header of a flag byte and the window. Input
 * copies the buffer into a new one 4 bytes longer per non-negative step index, combine
 * concatenates two buffers' events under the OR of their flag bytes, and output sorts the events,
 * replays them into paths and returns the deepest step reached plus one.
 */
package com.syronia.hermes.udf.aggregation;

import com.syronia.hermes.udf.state.SliceState;

import io.airlift.slice.Slice;
import io.airlift.slice.Slices;
import io.trino.spi.block.Block;
import io.trino.spi.block.BlockBuilder;
import io.trino.spi.function.AggregationFunction;
import io.trino.spi.function.CombineFunction;
import io.trino.spi.function.InputFunction;
import io.trino.spi.function.OutputFunction;
import io.trino.spi.function.SqlType;
import io.trino.spi.type.StandardTypes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static io.trino.spi.type.IntegerType.INTEGER;

@AggregationFunction("funnel_count_simple")
public class FunnelCountSimple extends AggreBase {
    /**
     * Header: flag byte at offset 0 and window int at 1; events start at byte 5, and the buffer
     * length is exactly header plus 4 bytes per event.
     */
    private static final int FLAG_LENGTH = 5;

    /**
     * Each event is stored as xwhen * 10 + step, so time 1234 at step 2 becomes 12342; decoding
     * needs a step from 0 to 9 and a result within int range. windows is only read when the buffer
     * is first created.
     */
    @InputFunction
    public static void input(SliceState state,
                             @SqlType("array(integer)") Block indexList,
                             @SqlType(StandardTypes.INTEGER) long xwhen,
                             @SqlType(StandardTypes.INTEGER) long windows
    ) {
        // filter
        if (xwhen < 0) {
            return;
        }

        // init
        Slice slice = state.getSlice();
        if (slice == null) {
            // header: bit flags of seen steps (byte), window (int)
            slice = Slices.allocate(FLAG_LENGTH);
            slice.setByte(0, 0);
            slice.setInt(1, (int) windows);
        }
        int length = slice.length(); // current used length
        for (int i = 0; i < indexList.getPositionCount(); i++) {
            if (INTEGER.getLong(indexList, i) >= 0) {
                // seq[i] >= 0
                length += 4;
            }
        }

        Slice newSlice = Slices.allocate(length);
        newSlice.setBytes(0, slice);
        length = slice.length(); // reuse

        for (int i = 0; i < indexList.getPositionCount(); i++) {
            int index = (int) INTEGER.getLong(indexList, i);
            if (index >= 0) {
                // The flag byte ORs together the bitByte values of every step seen; output passes
                // it to calMaxSteps and returns 0 when that gives 0.
                newSlice.setByte(0, newSlice.getByte(0) | bitByte.get(index));
                newSlice.setInt(length, (int) (xwhen * 10 + index));
                length += 4;
            }
        }

        state.setSlice(newSlice);
    }

    /**
     * Keeps this state's header and window, appends the other buffer's events without its header
     * and ORs the two flag bytes.
     */
    @CombineFunction
    public static void combine(SliceState state,
                               SliceState otherState) {
        Slice slice = state.getSlice();
        Slice otherSlice = otherState.getSlice();
        if (slice == null) {
            state.setSlice(otherSlice);
        } else {
            Slice newSlice = Slices.allocate(slice.length() + otherSlice.length() - FLAG_LENGTH);
            newSlice.setBytes(0, slice);
            newSlice.setBytes(slice.length(), otherSlice, FLAG_LENGTH, otherSlice.length() - FLAG_LENGTH);
            newSlice.setByte(0, slice.getByte(0) | otherSlice.getByte(0));
            state.setSlice(newSlice);
        }
    }

    /**
     * A missing buffer or a flag byte for which calMaxSteps gives 0 returns 0 without decoding any
     * events.
     */
    @OutputFunction("integer")
    public static void output(SliceState state, BlockBuilder out) {
        Slice slice = state.getSlice();
        if (slice == null || calMaxSteps(slice.getByte(0)) == 0) {
            out.writeInt(0);
        } else {
            int windows = slice.getInt(1);
            int[] xwhen_xwhat_list = new int[(slice.length() - FLAG_LENGTH) / 4];
            int i = 0, index = FLAG_LENGTH;
            int xwhen;
            int xwhat;
            int max_xwhat = 0;
            List<int[]> array_list = new ArrayList<>(20);
            while (index < slice.length()) {
                xwhen_xwhat_list[i++] = slice.getInt(index);
                index += 4;
            }
            // Sorting the packed ints orders events by time and, at equal times, by step, so a
            // path's start is seen before its later steps.
            Arrays.sort(xwhen_xwhat_list);

            for (int xwhen_xwhat : xwhen_xwhat_list) {
                xwhen = xwhen_xwhat / 10;
                xwhat = xwhen_xwhat % 10;
                if (xwhat != 0) {
                    // attach the step to the latest open path that reached the previous step
                    i = array_list.size();
                    // Paths were opened in time order, so once one is out of the window every
                    // older one is too and the scan stops; it also stops at a path whose next step
                    // is already set. With window 100, events (10,0), (20,1), (30,2) fill one path
                    // and the result is 3.
                    while (i-- > 0) {
                        int[] flag = array_list.get(i);
                        if (xwhen - flag[0] >= windows || flag[xwhat + 1] >= 0) {
                            break;
                        } else if (flag[xwhat - 1] >= 0 && flag[xwhat + 1] < 0) {
                            flag[xwhat] = xwhen;
                            if (max_xwhat < xwhat) {
                                max_xwhat = xwhat;
                            }
                            break;
                        }
                    }
                } else {
                    // flag[0] is the start xwhen and flag[k] the time step k was reached, -1 until
                    // then (time 0 is a real time); length 9 holds steps 0..7, the bits of the flag
                    // byte, and the next slot read.
                    int[] flagArray = new int[9];
                    Arrays.fill(flagArray, -1);
                    flagArray[0] = xwhen; // start xwhen
                    array_list.add(flagArray);
                }
            }
            // If no step above 0 was matched, max_xwhat stays 0 and the result is 1.
            out.writeInt(max_xwhat + 1);
        }
    }
}
