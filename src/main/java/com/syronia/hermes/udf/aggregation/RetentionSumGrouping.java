/*
 * Trino aggregation that counts users and, for each offset 0..endLength, how many of them reach
 * that offset under one of three rules chosen by isLoss. The state is a slice holding endLength at
 * byte 0, then a user count, then endLength+1 offset counters; input allocates it on first use and
 * raises these counters, combine adds two slices counter by counter, and output emits the user
 * count followed by the offset counts as an integer array, or null when no user was counted.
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
import io.trino.spi.type.DoubleType;
import io.trino.spi.type.IntegerType;
import io.trino.spi.type.StandardTypes;

@AggregationFunction("retention_sum_grouping")
public class RetentionSumGrouping extends AggreBase {

    private final static int FLAG_LENGTH = INTEGER_LENGTH;

    /**
     * indexList has one leading entry that is not read, then beginLength start flags from index 1,
     * then end flags at 1 + beginLength + indexBegin + i for offset i. beginLength is not stored,
     * so only endLength fixes the slice size.
     */
    @InputFunction
    public static void input(SliceState state,
                             @SqlType("array(double)") Block indexList,
                             @SqlType(StandardTypes.INTEGER) long beginLength,
                             @SqlType(StandardTypes.INTEGER) long endLength,
                             @SqlType(StandardTypes.INTEGER) long isLoss) {
        Slice slice = state.getSlice();
        if (slice == null) {
            int maxLength = INTEGER_LENGTH * ((int) endLength + 2) + FLAG_LENGTH;
            slice = Slices.allocate(maxLength);
            slice.setInt(0, (int) endLength);
        }
        /**
         * 每次输入一个用户与其最长连续留存期
         */

        // 先确定该用户是否命中任一起始分组
        int isUser = 0;
        int maxConti = -1;
        // isLoss -1: each offset is counted at most once per row, when any hit start group has
        // flag 1 there, or 2 beyond offset 0; the break skips the remaining groups at that offset.
        if (isLoss == -1) {
            for (int i = 0; i < endLength + 1; i++) {
                for (int indexBegin = 0; indexBegin < beginLength; indexBegin++) {
                    if (DoubleType.DOUBLE.getDouble(indexList, indexBegin + 1) != 0) {
                        isUser = 1;
                        if (DoubleType.DOUBLE.getDouble(indexList, 1 + indexBegin + (int) beginLength + i) == 1 ||
                                DoubleType.DOUBLE.getDouble(indexList, indexBegin + 1 + (int) beginLength + i) == 2 && i != 0) {
                            slice.setInt(FLAG_LENGTH + (i + 1) * INTEGER_LENGTH, 1 + slice.getInt(FLAG_LENGTH + (i + 1) * INTEGER_LENGTH));
                            break;
                        }
                    }
                }
            }
        }
        // 口径一：最长连续留存
        else if (isLoss == 0) {
            for (int indexBegin = 0; indexBegin < beginLength; indexBegin++) {
                if (DoubleType.DOUBLE.getDouble(indexList, indexBegin + 1) != 0) {
                    isUser = 1;
                    // For each hit group, walks offsets from 0 while the flag is 1 (or 2 past
                    // offset 0), keeps the farthest offset reached over all groups, and stops
                    // early once endLength is reached.
                    for (int i = 0; i < endLength + 1; i++) {
                        if (DoubleType.DOUBLE.getDouble(indexList, 1 + indexBegin + (int) beginLength + i) == 1 ||
                                DoubleType.DOUBLE.getDouble(indexList, indexBegin + 1 + (int) beginLength + i) == 2 && i != 0) {
                            maxConti = i >= maxConti ? i : maxConti;
                        } else {
                            break;
                        }
                        if (maxConti == endLength) break;
                    }
                }
            }
            // The user is counted at every offset up to maxConti, so counts never rise with
            // distance; e.g. flags 1,1,0 give maxConti 1 and raise offsets 0 and 1, while maxConti
            // -1 counts nothing.
            for (int i = 0; i < maxConti + 1; i++) {
                slice.setInt(FLAG_LENGTH + (i + 1) * INTEGER_LENGTH, 1 + slice.getInt(FLAG_LENGTH + (i + 1) * INTEGER_LENGTH));
            }

        }
        // 口径二：最长连续流失
        else if (isLoss == 1) {
            for (int indexBegin = 0; indexBegin < beginLength; indexBegin++) {
                if (DoubleType.DOUBLE.getDouble(indexList, indexBegin + 1) != 0) {
                    isUser = 1;
                    // The loss walk starts at offset 1 and continues while the flag is 0; if
                    // offset 1 already has a nonzero flag, that group adds no offset.
                    for (int i = 1; i < endLength + 1; i++) {
                        if (DoubleType.DOUBLE.getDouble(indexList, 1 + indexBegin + (int) beginLength + i) == 0 ||
                                DoubleType.DOUBLE.getDouble(indexList, indexBegin + 1 + (int) beginLength + i) == 2 && i == 0) {
                            maxConti = i >= maxConti ? i : maxConti;
                        } else {
                            break;
                        }
                        if (maxConti == endLength) break;
                    }
                }
            }
            // Offset 0 is raised together with the lost offsets whenever maxConti reaches at least
            // 1.
            for (int i = 0; i < maxConti + 1; i++) {
                slice.setInt(FLAG_LENGTH + (i + 1) * INTEGER_LENGTH, 1 + slice.getInt(FLAG_LENGTH + (i + 1) * INTEGER_LENGTH));
            }

        }
        // The user counter rises by at most one per row however many groups hit, and stays
        // unchanged for any isLoss outside -1, 0 and 1.
        slice.setInt(FLAG_LENGTH, slice.getInt(FLAG_LENGTH) + isUser);
        state.setSlice(slice);
    }

    @CombineFunction
    public static void combine(SliceState state,
                               SliceState otherState) {

        Slice slice = state.getSlice();
        Slice otherSlice = otherState.getSlice();

        if (slice != null) {
            // Both slices must share the endLength header, which is kept rather than summed; only
            // the user count and offset counters are added.
            int endLength = slice.getInt(0);
            int length = endLength + 2;
            for (int index = 0; index < length; index++) {
                slice.setInt(index * INTEGER_LENGTH + FLAG_LENGTH,otherSlice.getInt(index * INTEGER_LENGTH + FLAG_LENGTH) + slice.getInt(index * INTEGER_LENGTH + FLAG_LENGTH));
            }
            state.setSlice(slice);
        } else {
            state.setSlice(otherSlice);
        }
    }

    @OutputFunction("array(integer)")
    public static void output(SliceState state, BlockBuilder out) {
        Slice slice = state.getSlice();

        if(slice == null){
            out.appendNull();
            return ;
        }

        // Null is also returned when the user counter is zero, e.g. when no row had any start flag
        // set.
        if(slice.getInt(FLAG_LENGTH) == 0){
            out.appendNull();
            return ;
        }

        int endLength = slice.getInt(0);
        int length = endLength + 2;

        BlockBuilder blockBuilder = out.beginBlockEntry();
        for (int index = 0; index < length; index++) {
            IntegerType.INTEGER.writeLong(blockBuilder, slice.getInt(index * INTEGER_LENGTH + FLAG_LENGTH));
        }

        out.closeEntry();
    }
}
