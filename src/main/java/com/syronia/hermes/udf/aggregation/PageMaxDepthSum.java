/*
 * Counts, for each step-sized bucket, how many rows reached at least that far, treating every row
 * as starting at bucket 0. The state Slice holds one int counter per bucket up to the deepest one
 * seen; input adds one to buckets 0..end, combine adds the shorter state into the longer one, and
 * output writes each counter.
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

@AggregationFunction("page_maxdepth_sum")
public class PageMaxDepthSum extends AggreBase {

    //    input函数，第一个是中间状态变量，会传递给combine,
    //     其余是该函数的参数，用@SqlType注解
    @InputFunction
    public static void input(SliceState state,
                             @SqlType(StandardTypes.DOUBLE) double end_nums,
                             @SqlType(StandardTypes.INTEGER) long step)
            throws Exception {

        Slice slice = state.getSlice();
        int start = 0;
        // The end maps to bucket ceil(end_nums/step)-1, clamped at 0; with step 5, 10 gives bucket
        // 1 and 11 gives bucket 2, so a row at 11 counts in buckets 0, 1 and 2.
        int end = end_nums % step == 0 ? (int)(end_nums/step)-1 : (int)(end_nums/step);

        end = end < 0 ? 0 : end;

        //如果是空 则创建数组
        if (slice == null) {
            slice = Slices.allocate( 4 * (end + 1) );
            for (int j=start ;j<=end;j++){
                slice.setInt(4 * j,1);
            }
            state.setSlice(slice);
            return;
        }
        //如果不是空，判断slice的长度，不够就加一层。
        int length = slice.length();
        // Growth is needed when slot end, at offset 4*end, lies past the current slice; the old
        // counters move to the front and the new ones start at 0.
        if (4 * end >= length) {
            Slice newSlice = Slices.allocate(4 * (end + 1));
            newSlice.setBytes(0,slice);
            for (int j=start ;j<=end;j++){
                newSlice.setInt(4 * j, 1+newSlice.getInt(4 * j));
            }
            state.setSlice(newSlice);
            return;
        }
        //够的情况就直接累加
        for (int j=start ;j<=end;j++){
            slice.setInt(4 * j,1 + slice.getInt(4 * j));
        }

        state.setSlice(slice);
    }

    @CombineFunction
    public static void combine(SliceState state, SliceState otherState) {

        Slice slice = state.getSlice();
        Slice otherSlice = otherState.getSlice();

        if (slice != null) {
//          如果长度比otherSlice 大或者 相等，直接逐位相加，否则加到otherSlice上。

            if (slice.length() >= otherSlice.length()) {
                // Adding the shorter slice into the longer one keeps every counter; e.g. states
                // from rows ending in buckets 2 and 0 combine to 2, 1, 1.
                for (int i = 0; i < otherSlice.length(); i += 4) {
                    slice.setInt(i,otherSlice.getInt(i)+slice.getInt(i));
                }
                state.setSlice(slice);
                return;
            }
            for (int i = 0; i < slice.length(); i += 4) {
                otherSlice.setInt(i,otherSlice.getInt(i)+slice.getInt(i));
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
        // Counters never increase from bucket 0 onward, since every row counts from bucket 0 up to
        // its end.
        for (int index= 0; index<slice.length();index +=4){
            INTEGER.writeLong(bb, slice.getInt(index));
        }
        out.closeEntry();
    }


}
