/*
 * A lighter retention aggregate that stores one byte flag per slot. input marks start slots
 * 0..beginLength-1 and return slots beginLength and above for each row, combine merges two slices
 * byte by byte, and output returns every byte as an integer array. A byte is 1 when seen, 2 when a
 * return has so far appeared only in a row that also set a start, and 0 when unseen.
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
import io.trino.spi.type.StandardTypes;

import static io.trino.spi.type.IntegerType.INTEGER;

@AggregationFunction("retention_count2")
public class RetentionCount2 extends AggreBase {
    // slice layout: one byte per slot
    private static final int INDEX_BEGIN = 0;

    @InputFunction
    public static void input(
            SliceState state,
            @SqlType("array(integer)") Block indexList,
            @SqlType(StandardTypes.INTEGER) long xwhenDiff,
            @SqlType(StandardTypes.INTEGER) long beginLength,
            @SqlType(StandardTypes.INTEGER) long endLength) {
        // Rows with offsets outside 0 to beginLength+endLength-1 are dropped, even before the
        // slice exists.
        if (xwhenDiff < 0 || xwhenDiff >= beginLength + endLength) {
            return;
        }

        Slice slice = state.getSlice();
        if (slice == null) {
            // one byte per slot: beginLength * 2 + endLength
            int maxLength = (int) (beginLength * 2 + endLength) * 1;
            slice = Slices.allocate(maxLength);
        }

        // update state
        int isRepeat = 0;
        for (int i = 0; i < indexList.getPositionCount(); i++) {
            int index = (int) IntegerType.INTEGER.getLong(indexList, i);
            // only index 0 (start, within 0..beginLength-1) and index 1 (return) are kept
            if (index == INDEX_BEGIN || index == 1) {
                if (index == INDEX_BEGIN) {
                    if (xwhenDiff >= beginLength) {
                        continue;
                    }
                    // A later return in the same row that hits an empty byte is marked 2, repeat.
                    isRepeat = 1;
                    // A start at offset xwhenDiff writes byte xwhenDiff, since index is 0.
                    slice.setByte(index * (int) beginLength + (int) xwhenDiff, 1);
                } else if (isRepeat == 1 && slice.getByte(index * (int) beginLength + (int) xwhenDiff) == 0) {
                    slice.setByte(index * (int) beginLength + (int) xwhenDiff, 2);
                } else {
                    // Any other return writes 1, overwriting an earlier 2 at that byte.
                    slice.setByte(index * (int) beginLength + (int) xwhenDiff, 1);
                }
            }
        }
        // save state
        state.setSlice(slice);
    }

    /**
     * Merge per byte: empty takes other's, and 2 becomes 1 when other is 1 or 2. The length
     * follows state's slice, so both slices must come from the same lengths.
     */
    @CombineFunction
    public static void combine(SliceState state, SliceState otherState) {
        Slice slice = state.getSlice();
        Slice otherSlice = otherState.getSlice();

        if (otherSlice == null) {
            return;
        }

        if (slice != null) {
            // retention array
            for (int i = 0; i < slice.length() / 1; i++) {
                if (slice.getByte(i) == 0) {
                    // 0 null
                    slice.setByte(i, otherSlice.getByte(i));
                } else if (slice.getByte(i) == 2 && otherSlice.getByte(i) > 0) {
                    // 2 repeat, other side set
                    slice.setByte(i, 1);
                }
            }
            // combine state
            state.setSlice(slice);
        } else {
            // State without a slice takes otherSlice unchanged.
            state.setSlice(otherSlice);
        }

    }

    @OutputFunction("array(integer)")
    public static void output(SliceState state, BlockBuilder out) {
        Slice slice = state.getSlice();
        if (slice == null) {
            out.appendNull();
            return;
        }
        // The array length equals the slice length, for example 21 for lengths 7 and 7; each byte
        // becomes one integer.
        BlockBuilder blockBuilder = out.beginBlockEntry();
        for (int i = 0; i < slice.length() / 1; i++) {
            INTEGER.writeLong(blockBuilder, slice.getByte(i * 1));
        }
        out.closeEntry();
    }
}
