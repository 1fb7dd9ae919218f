/*
 * Counts, per start day, how many rows started on that day and how many of those returned on each
 * later day, summing across rows. The state is a flat table of 32-bit ints with beginLength rows
 * of endLength+2 slots: slot 0 holds the start count and slot 1+k the returns k days after the
 * start. Combine adds tables element-wise, and output emits the table row by row as one integer
 * array.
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
import io.trino.spi.type.IntegerType;

@AggregationFunction("retention_sum")
public class RetentionSum extends AggreBase {

    @InputFunction
    public static void input(SliceState state,
            @SqlType("array(integer)") Block indexList,
            @SqlType("integer") long beginLength,
            @SqlType("integer") long endLength) {
        Slice slice = state.getSlice();
        // 分布依次为：起始事件发生总数，然后依次为回访各个天数事件的计数
        if (slice == null) {
            // Sized from the first row's lengths; later rows reuse this table. For example,
            // beginLength 2 and endLength 1 give 2 rows of 3 ints, 24 bytes.
            int maxLength = 4 * (int) beginLength * ((int) endLength + 2);
            slice = Slices.allocate(maxLength);
            int length = maxLength / 4;
            for (int i = 0; i < length; i++) {
                slice.setInt(i, 0);
            }
        }

        // 第一天从indexBegin开始，如果发生过该事件，则该用户在该天进行计数 0 ~ indexBegin
        for (int indexBegin = 0; indexBegin < beginLength; indexBegin++) {
            // indexList holds beginLength start flags followed by return flags. The return window
            // for start day indexBegin begins at index beginLength+indexBegin, so the list needs
            // at least 2*beginLength+endLength entries. Any non-zero value counts as a start; a 1
            // counts as a return, and a 2 (a return in a start row) counts on any day after the start.
            if (IntegerType.INTEGER.getLong(indexList, indexBegin) == 0) {
                continue;
            }
            // Byte offset of this start day's row, which holds endLength+2 ints of 4 bytes each.
            int startPosition = indexBegin * ((int) endLength + 2) * 4;
            slice.setInt(startPosition, slice.getInt(startPosition) + 1);
            // 考察第(1+indexEnd)天是否发生，如果发生了，则该用户在第(1+indexEnd)天计数
            for (int indexEnd = 0; indexEnd < endLength + 1; indexEnd++) {
                long flag = IntegerType.INTEGER.getLong(indexList, indexBegin + (int) beginLength + indexEnd);
                // Example with beginLength 2, endLength 1, indexList [1,0,1,2,1]: day 0 is a
                // start, so slot 0 gets 1; index 2 (flag 1, k=0) adds to slot 1 and index 3 (flag
                // 2, k=1) to slot 2; day 1 is skipped, giving [1,1,1,0,0,0].
                if (flag == 1 || (flag == 2 && indexEnd > 0)) {
                    slice.setInt(startPosition + (1 + indexEnd) * 4, slice.getInt(startPosition + (1 + indexEnd) * 4) + 1);
                }
            } 
        }
        state.setSlice(slice);
    }

    @CombineFunction
    public static void combine(SliceState state,
            SliceState otherState) {
        Slice slice = state.getSlice();
        Slice otherSlice = otherState.getSlice();
        if (slice != null) {
            int length = slice.length() / 4;
            for (int i = 0; i < length; i++) {
                // Element-wise sum over this table's length; both tables are expected to share the
                // same shape.
                slice.setInt(i * 4, otherSlice.getInt(i * 4) + slice.getInt(i * 4));
            }
            state.setSlice(slice);
        } else {
            // With no local table, the other state's slice is taken over directly.
            state.setSlice(otherSlice);
        }
    }

    @OutputFunction("array(integer)")
    public static void output(SliceState state,
            BlockBuilder out) {
        Slice slice = state.getSlice();
        if (slice == null) {
            out.appendNull();
            return;
        }
        BlockBuilder blockBuilder = out.beginBlockEntry();
        int length = slice.length() / 4;
        for (int i = 0; i < length; i++) {
            // Rows are flattened in order, so entry i*(endLength+2)+k is slot k of start day i.
            IntegerType.INTEGER.writeLong(blockBuilder, slice.getInt(i * 4));
        }
        out.closeEntry();
    }

}
