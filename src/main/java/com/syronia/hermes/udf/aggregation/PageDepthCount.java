/*
 * Records, per step-sized bucket, whether any row reached it, as one byte that is 0 or 1. input
 * marks the row's bucket range plus a leading run, combine ORs two states into the longer one, and
 * output writes every byte as an integer, so the array has one element per bucket up to the
 * highest bucket seen.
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
import io.trino.spi.type.StandardTypes;

import static io.trino.spi.type.IntegerType.INTEGER;

@AggregationFunction("page_depth_count")
public class PageDepthCount extends AggreBase {

    //    input函数，第一个是中间状态变量，会传递给combine,
    //     其余是该函数的参数，用@SqlType注解
    @InputFunction
    public static void input(SliceState state,
                             @SqlType(StandardTypes.DOUBLE) double start_nums,
                             @SqlType(StandardTypes.DOUBLE) double end_nums,
                             @SqlType(StandardTypes.INTEGER) long step) {

        Slice slice = state.getSlice();

        // Both ends map to bucket ceil(x/step)-1, clamped at 0; with step 5, 10 gives bucket 1 and
        // 11 gives bucket 2.
        int start = start_nums % step == 0 ? (int)(start_nums/step)-1 : (int)(start_nums/step);
        start = start < 0 ? 0 : start;

        int end = end_nums % step == 0 ? (int)(end_nums/step)-1 : (int)(end_nums/step);
        end = end < 0 ? 0 : end;

        // The leading run also marks bytes 0..end-start-1; start 3 and end 4 give f_screen 0, so
        // bytes 0, 3 and 4 are set while 1 and 2 stay 0, and a negative f_screen adds no mark.
        int f_screen = end -start -1;

        //如果是空 则创建数组
        if (slice == null) {
            // A zero-filled slice of end+1 bytes leaves every unmarked bucket at 0.
            slice = Slices.allocate(end + 1);
            for(int i = start;i<=end;i++){
                slice.setByte(i,1);
            }
            for (int j = 0;j<=f_screen;j++){
                slice.setByte(j,1);
            }
            state.setSlice(slice);
            return;
        }
        //如果不是空，判断slice的长度，不够就加一层。
        int length = slice.length();
        // Growing copies the old marks to the front before marking, so earlier buckets keep their
        // 1s.
        if (end >= length) {
            Slice newSlice = Slices.allocate(end + 1);
            newSlice.setBytes(0,slice);
            for (int k=start ;k<=end;k++){
                newSlice.setByte(k,1);
            }
            for (int j = 0;j<=f_screen;j++){
                newSlice.setByte(j,1);
            }
            state.setSlice(newSlice);
            return;
        }
        //够的情况就直接赋值
        for (int i = start;i<=end;i++){
            // Marks are only ever set to 1, so repeated rows over the same buckets change nothing.
            slice.setByte(i,1);
        }
        for (int j = 0;j<=f_screen;j++){
            slice.setByte(j,1);
        }

        state.setSlice(slice);
        return;
    }

    @CombineFunction
    public static void combine(SliceState state, SliceState otherState) {

        Slice slice = state.getSlice();
        Slice otherSlice = otherState.getSlice();

        if (slice != null) {
//          如果长度比otherSlice 大或者 相等，把otherSlice的标记合并进来，否则反过来合并。

            if (slice.length() >= otherSlice.length()) {
                // Only bytes equal to 1 are copied, so the longer slice keeps its own marks beyond
                // the shorter one's end.
                for (int i = 0; i < otherSlice.length(); i ++) {
                    //如果是1 就直接赋值
                    if (otherSlice.getByte(i)==1){
                        slice.setByte(i,1);
                    }
                }
                state.setSlice(slice);
                return;
            }
            for (int i = 0; i < slice.length(); i ++) {
                //如果是1 就直接赋值
                if (slice.getByte(i)==1){
                    otherSlice.setByte(i,1);
                }
            }
            state.setSlice(otherSlice);
            return;
        }
        state.setSlice(otherSlice);
        return;
    }

    @OutputFunction("array(integer)")
    public static void output(SliceState state, BlockBuilder out) {
        Slice slice = state.getSlice();

        if (slice == null) {
            out.appendNull();
            return;
        }
        BlockBuilder bb = out.beginBlockEntry();
        for (int index= 0; index<slice.length();index ++){
            INTEGER.writeLong(bb, slice.getByte(index));
        }
        out.closeEntry();
    }

    public static void main(String[] args) {
        System.out.println(2.0999999999999996);

        int c = (1+3)/2;
        System.out.println(c);
    }

}
