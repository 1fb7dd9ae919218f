/*
 * Counts, for each position of an integer array, how many rows had a positive value there. The
 * state Slice grows to the longest array seen; input adds one per positive position, combine adds
 * the shorter state into the longer one, and output writes each counter as an integer.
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

import static io.trino.spi.type.IntegerType.INTEGER;

@AggregationFunction("page_depth_sum")
public class PageDepthSum extends AggreBase {

    //    input函数，第一个是中间状态变量，会传递给combine,
    //     其余是该函数的参数，用@SqlType注解
    @InputFunction
    public static void input(SliceState state,@SqlType("array(integer)") Block indexList)
    throws Exception {

        // One 4-byte counter per array position. A position counts when its value is above 0.
        int maxSteps = indexList.getPositionCount();
        Slice slice = state.getSlice();

        //如果是空 则创建数组
        if (slice == null) {
            // Slices.allocate zero-fills, so positions with no positive value read 0; e.g. [3, 0,
            // 5] gives counters 1, 0, 1.
            slice = Slices.allocate(4 * maxSteps);
            for (int i =0;i<maxSteps;i++){
                if( INTEGER.getLong(indexList,i)>0L){
                    slice.setInt(4 * i,1);
                }
            }
            state.setSlice(slice);
            return;
        }
        //如果不是空，判断slice的长度，不够就加一层。
        if (4 * maxSteps > slice.length()) {
            // An array longer than the state forces a bigger slice; the old counters are copied to
            // the front and the new ones start at 0 before this row is added.
            Slice newSlice = Slices.allocate(4 * maxSteps);
            newSlice.setBytes(0,slice);
            for (int i =0;i<maxSteps;i++){
                if( INTEGER.getLong(indexList,i)>0L){
                    newSlice.setInt(4 * i,1+newSlice.getInt(4 * i));
                }
            }
            state.setSlice(newSlice);
            return;
        }

        //够的情况就直接累加
        for (int i =0;i<maxSteps;i++){
            // Shorter arrays only touch their own positions, leaving counters past their end
            // unchanged.
            if( INTEGER.getLong(indexList,i)>0L){
                slice.setInt(4 * i,1+slice.getInt(4 * i));
            }
        }

        state.setSlice(slice);
        return;
    }

    @CombineFunction
    public static void combine(SliceState state, SliceState otherState)
    throws Exception {

        Slice slice = state.getSlice();
        Slice otherSlice = otherState.getSlice();

        if (slice != null) {
//          如果长度比otherSlice 大或者 相等，直接逐位相加，否则加到otherSlice上。

            if (slice.length() >= otherSlice.length()) {
                // Adding into the longer slice keeps every counter, and the shorter side's missing
                // positions count as 0, e.g. 1,2,3 and 4,5 give 5,7,3.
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
    public static void output(SliceState state, BlockBuilder out) throws Exception{
        Slice slice = state.getSlice();

        if (slice == null) {
            out.appendNull();
            return;
        }
        BlockBuilder bb = out.beginBlockEntry();
        // Each 4-byte counter becomes one element, so the array length equals the longest input
        // array.
        for (int index= 0; index<slice.length();index +=4){
            INTEGER.writeLong(bb, slice.getInt(index));
        }
        out.closeEntry();
    }

    public static void main(String[] args) {
        // Prints a double literal and then (1+3)/2, which integer division makes 2.
        System.out.println(2.0999999999999996);

        int c = (1+3)/2;
        System.out.println(c);
    }

}
