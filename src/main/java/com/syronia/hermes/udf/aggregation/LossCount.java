/*
 * Implements a Trino aggregation that keeps one signed byte per element of the input array and
 * returns them as an integer array. Element 0 of each row is a base day, firstNum. A row for day
 * thisday fills only slots 1 to thisday - firstNum + 1, slot 0 stays -1, and combine keeps the
 * larger byte in each slot.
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

import static io.trino.spi.type.DoubleType.DOUBLE;
import static io.trino.spi.type.IntegerType.INTEGER;

@AggregationFunction("loss_count")
public class LossCount extends AggreBase {
    @InputFunction
    public static void input(SliceState state, @SqlType("array(double)") Block indexList,
                             @SqlType("integer") long thisday) throws Exception
    {
        int maxSteps = indexList.getPositionCount();
        // Rows with fewer than two elements or a negative first element are ignored.
        int firstNum = maxSteps <= 1 ? -1 : (int)DOUBLE.getDouble(indexList, 0);
        if(firstNum < 0 || maxSteps <= 1) {
            return;
        }
        Slice state_slice = state.getSlice();
        if(state_slice == null){  // 初始化
            state_slice = Slices.allocate(maxSteps * 1);  // 一直维持固定长度
            for(int i = 0; i < maxSteps; ++i){
                // E.g. firstNum 5 and thisday 7 fill slots 1 to 3 and leave the rest at -1;
                // doubles are cut to int and then to a byte.
                if(i < 1 || i > thisday - firstNum + 1){
                    state_slice.setByte(i, -1);
                }else{
                    state_slice.setByte(i, (int)DOUBLE.getDouble(indexList, i));
                }
            }
            state.setSlice(state_slice);
        } else if(maxSteps != state_slice.length()) {
            return;
        } else {
            for(int i = 1; i <= thisday - firstNum + 1; ++i){
                if(i >= maxSteps){
                    break;
                }
                // Later rows only fill slots still below 1.
                if(state_slice.getByte(i) < 1) {
                    state_slice.setByte(i, (int)DOUBLE.getDouble(indexList, i));
                }
            }
            state.setSlice(state_slice);
        }
    }

    @CombineFunction
    public static void combine(SliceState state, SliceState otherState) {
        Slice slice1 = state.getSlice();
        Slice slice2 = otherState.getSlice();
        if(slice1 != null) {
            // Takes the element-wise maximum from slot 1 on and writes it into state's slice in
            // place.
            for(int i = 1; i < slice1.length(); ++i) {
                slice1.setByte(i, slice1.getByte(i) > slice2.getByte(i) ?
                        slice1.getByte(i) : slice2.getByte(i));
            }
            state.setSlice(slice1);
        } else {
            state.setSlice(slice2);
        }
    }

    @OutputFunction("array(integer)")
    public static void output(SliceState state, BlockBuilder out) {
        Slice state_slice = state.getSlice();
        if(state_slice == null){
            out.appendNull();
            return;
        }

        BlockBuilder blockBuilder = out.beginBlockEntry();
        for(int i = 0; i < state_slice.length(); ++i) {
            // Bytes are signed, so -1 comes back as -1.
            INTEGER.writeLong(blockBuilder, state_slice.getByte(i));
        }
        out.closeEntry();
    }

}
