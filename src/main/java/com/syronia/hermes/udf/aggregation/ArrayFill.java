/*
 * Collects (index, value) rows into a fixed-length double array held as a raw Slice of 8-byte
 * slots. input writes each value at byte offset index * 8. combine merges a partial state by
 * filling this state's zero slots from the other state. output emits the slots in order. Slots
 * that never get a value stay 0.0 because Slices.allocate returns a zero-filled slice.
 */
package com.syronia.hermes.udf.aggregation;

import com.syronia.hermes.udf.state.SliceState;

import io.airlift.slice.Slice;
import io.airlift.slice.Slices;
import io.trino.spi.block.BlockBuilder;
import io.trino.spi.function.AggregationFunction;
import io.trino.spi.function.CombineFunction;
import io.trino.spi.function.InputFunction;
import io.trino.spi.function.OutputFunction;
import io.trino.spi.function.SqlType;
import io.trino.spi.type.DoubleType;
import io.trino.spi.type.StandardTypes;

/**
 * 按下标把值填入长度为maxLength的double数组，越界的下标忽略
 */
@AggregationFunction("array_fill")
public class ArrayFill extends AggreBase{

    @InputFunction
    public static void input(SliceState state, @SqlType(StandardTypes.BIGINT) long maxLength, @SqlType(StandardTypes.BIGINT) long curIndex, @SqlType(StandardTypes.DOUBLE) double curValue) {
        if(curIndex >= maxLength || curIndex < 0) return;
        Slice slice = state.getSlice();
        // The first in-range row creates the slice, sized from that row's maxLength, and later
        // rows reuse it. A repeated index in the same state overwrites the earlier value.
        if (slice == null) {
            slice = Slices.allocate((int)(maxLength) * 8);
        }
        slice.setDouble((int)curIndex * 8, curValue);
        state.setSlice(slice);
    }

    @CombineFunction
    public static void combine(SliceState state, SliceState otherState) {
        Slice slice = state.getSlice();
        Slice otherSlice = otherState.getSlice();
        if (slice != null) {
            if (otherSlice != null) {
                for (int index = 0; index < slice.length(); index += 8) {
                    // A slot holding 0.0 counts as empty here, so a real 0.0 in this state is
                    // replaced by the other state's nonzero value. Example: this [0, 5] with other
                    // [3, 7] gives [3, 5].
                    if (slice.getDouble(index) == 0 && otherSlice.getDouble(index) != 0) {
                        slice.setDouble(index, otherSlice.getDouble(index));
                    }
                }
            }
            state.setSlice(slice);
        } else {
            state.setSlice(otherSlice);
        }
    }

    @OutputFunction("array(double)")
    public static void output(SliceState state, BlockBuilder out) {
        Slice slice = state.getSlice();
        // The state is still null when no row had an index in [0, maxLength), so the result is SQL
        // NULL rather than an empty array.
        if (slice == null) {
            out.appendNull();
        } else {
            BlockBuilder blockBuilder = out.beginBlockEntry();
            for (int index = 0; index < slice.length(); index += 8) {
                DoubleType.DOUBLE.writeDouble(blockBuilder, slice.getDouble(index));
            }
            out.closeEntry();
        }
    }
}
