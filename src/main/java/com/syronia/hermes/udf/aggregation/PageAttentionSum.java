/*
 * Sums a per-row duration into every step-sized bucket that a row's range touches, and counts the
 * rows that added anything. The state Slice holds an int row count at offset 0, then one long sum
 * per bucket at offset 8*j+4, growing to the highest bucket seen. input adds to buckets, combine
 * adds the shorter state into the longer one, and output writes the count followed by every bucket
 * sum.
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

import static io.trino.spi.type.BigintType.BIGINT;

@AggregationFunction("page_attention_sum")
public class PageAttentionSum extends AggreBase {

    @InputFunction
    public static void input(SliceState state,
                             @SqlType(StandardTypes.DOUBLE) double begin_nums,
                             @SqlType(StandardTypes.DOUBLE) double end_nums,
                             @SqlType(StandardTypes.INTEGER) long step,
                             @SqlType(StandardTypes.INTEGER) long dua )  throws Exception{

        Slice slice = state.getSlice();

        // Rows with no positive duration are neither summed nor counted.
        if(dua<=0){
            return;
        }
        // Bucket j covers (j*step, (j+1)*step]; with step 5, begin 10 lands in bucket 1 and begin
        // 11 in bucket 2, and values at or below 0 are clamped to bucket 0.
        int start = begin_nums % step == 0 ? (int)(begin_nums/step)-1 : (int)(begin_nums/step);
        int end = end_nums % step == 0 ? (int)(end_nums/step)-1 : (int)(end_nums/step);

        start = start < 0 ? 0 : start;
        end = end < 0 ? 0 : end;

        //如果是空 则创建数组
        if (slice == null) {
            // Fresh slices are zero-filled, so buckets below start stay 0 and the count starts at
            // this row's 1.
            slice = Slices.allocate( 8 * (end + 1) + 4);
            slice.setInt(0,1);
            for (int j=start ;j<=end;j++){
                slice.setLong(8 * j+4,dua);
            }
            state.setSlice(slice);
            return;
        }
        //如果不是空，判断slice的长度，不够就加一层。
        int length = slice.length();
        if (8 * (end + 1)+4 > length) {
            Slice newSlice = Slices.allocate(8 * (end + 1)+4);
            // The old count and sums are copied to the front; the new tail starts at zero before
            // this row is added.
            newSlice.setBytes(0,slice);
            newSlice.setInt(0,newSlice.getInt(0)+1);
            for (int j=start ;j<=end;j++){
                newSlice.setLong(8 * j+4,dua+newSlice.getLong(8 * j+4));
            }
            state.setSlice(newSlice);
            return;
        }
        //够的情况就直接累加
        slice.setInt(0,slice.getInt(0)+1);
        for (int j=start ;j<=end;j++){
            slice.setLong(8 * j+4,dua + slice.getLong(8 * j+4));
        }
        state.setSlice(slice);
    }

    @CombineFunction
    public static void combine(SliceState state, SliceState otherState) {

        Slice slice = state.getSlice();
        Slice otherSlice = otherState.getSlice();

        if (slice != null) {
//          如果长度比otherSlice 大或者 相等，直接逐位相加 第一个int是计数，后面是数据。

            if (slice.length() >= otherSlice.length()) {
                slice.setInt(0,slice.getInt(0) + otherSlice.getInt(0));
                // Offsets step by 8 from 4 so only the long sums are visited; the count at offset
                // 0 was already summed above.
                for (int i = 4; i < otherSlice.length(); i += 8) {
                    slice.setLong(i,otherSlice.getLong(i) + slice.getLong(i));
                }
                state.setSlice(slice);
                return;
            }
            otherSlice.setInt(0,slice.getInt(0) + otherSlice.getInt(0));
            for (int i = 4; i < slice.length(); i += 8) {
                otherSlice.setLong(i,otherSlice.getLong(i) + slice.getLong(i));
            }
            state.setSlice(otherSlice);
            return;
        }
        state.setSlice(otherSlice);
        return;
    }

    @OutputFunction("array(Bigint)")
    public static void output(SliceState state, BlockBuilder out) {
        Slice slice = state.getSlice();

        if (slice == null) {
            out.appendNull();
            return;
        }
        BlockBuilder bb = out.beginBlockEntry();
        // The count goes first, so the array holds one element more than there are buckets.
        BIGINT.writeLong(bb, slice.getInt(0));
        for (int index= 4; index<slice.length();index +=8){
            BIGINT.writeLong(bb, slice.getLong(index));
        }
        out.closeEntry();
    }

}
