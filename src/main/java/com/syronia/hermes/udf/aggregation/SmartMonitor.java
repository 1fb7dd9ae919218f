/*
 * Sums values into fixed per-period slots and turns the totals into z-scores. input adds each
 * row's value into slot xwhenDiff of a slice of length doubles, combine adds the slots pairwise,
 * and output standardizes each slot against the mean and population deviation of all of them.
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
 * 指标监控：按周期累加指标值，输出每个周期相对整个序列的z-score
 */
@AggregationFunction("smart_monitor")
public class SmartMonitor extends AggreBase {

    /**
     * State is length doubles, one per period, allocated by the first kept row. Rows whose
     * xwhenDiff is outside [0, length) are skipped, as array_fill skips its indexes.
     */
    @InputFunction
    public static void input(SliceState state, @SqlType(StandardTypes.DOUBLE) double value,
                             @SqlType(StandardTypes.INTEGER) long xwhenDiff, @SqlType(StandardTypes.INTEGER) long length) {
        if (xwhenDiff < 0 || xwhenDiff >= length) return;
        Slice slice = state.getSlice();
        if (slice == null) {
            // The first kept row's length sets the slot count; later rows' length is used only by
            // the range check.
            slice = Slices.allocate((int) length * 8);
        }
        int index = (int) xwhenDiff * 8;
        slice.setDouble(index, slice.getDouble(index) + value);
        state.setSlice(slice);
    }

    @CombineFunction
    public static void combine(SliceState state, SliceState otherState) {
        Slice slice = state.getSlice();
        Slice otherSlice = otherState.getSlice();
        if (slice == null) {
            state.setSlice(otherSlice);
        } else if (otherSlice != null) {
            // Walks this slice's slots and adds the matching slot of the other slice into each.
            for (int index = 0; index < slice.length(); index += 8) {
                slice.setDouble(index, slice.getDouble(index) + otherSlice.getDouble(index));
            }
            state.setSlice(slice);
        }
    }

    /**
     * (x - mean) / stddev per period, with the population standard deviation of all periods;
     * 0 for every period when the deviation is 0.
     */
    @OutputFunction("array(double)")
    public static void output(SliceState state, BlockBuilder out) {
        Slice slice = state.getSlice();
        if (slice == null) {
            out.appendNull();
            return;
        }
        int length = slice.length() / 8;
        double sum = 0;
        for (int i = 0; i < length; i++) {
            sum += slice.getDouble(i * 8);
        }
        double mean = sum / length;
        double squareSum = 0;
        for (int i = 0; i < length; i++) {
            squareSum += (slice.getDouble(i * 8) - mean) * (slice.getDouble(i * 8) - mean);
        }
        // With 10, 10, 10, 40: mean 17.5, squared deviations 56.25 three times and 506.25,
        // variance 675 / 4 = 168.75, stddev about 12.99, so -7.5 maps to about -0.577 and 22.5 to
        // about 1.732.
        double stddev = Math.sqrt(squareSum / length);
        BlockBuilder blockBuilder = out.beginBlockEntry();
        for (int i = 0; i < length; i++) {
            DoubleType.DOUBLE.writeDouble(blockBuilder, stddev == 0 ? 0 : (slice.getDouble(i * 8) - mean) / stddev);
        }
        out.closeEntry();
    }
}
