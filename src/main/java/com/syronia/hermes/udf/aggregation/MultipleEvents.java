/*
 * Marks which uid positions reached each event of a fixed-length list and reports whether all of
 * them were covered. The state is one Slice: a header byte holding the size of the first in-range
 * row's indexList, then one int slot per event. input ORs values into slots, combine ORs two
 * partial states slot by slot, and output compares the slots with a full mask.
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
import io.trino.spi.type.StandardTypes;

import static io.trino.spi.type.IntegerType.INTEGER;

@AggregationFunction("multiple_events")
public class MultipleEvents extends AggreBaseLarge {

    /**
     * Header size; slot i sits at offset 4*i+1, so Length 3 gives a 13-byte slice.
     */
    private final static int FLAG_LENGTH = 1;

    @InputFunction
    public static void input(SliceState state,
                             @SqlType("array(integer)") Block indexList,
                             @SqlType(StandardTypes.INTEGER) long xwhenDiff,
                             @SqlType(StandardTypes.INTEGER) long Length) {
        // xwhenDiff: index of event
        // Length: event list length

        long num = xwhenDiff;
        // Out-of-range rows return before allocation, so they never create a state.
        if(num<0 || num>=Length){
            return;
        }

        Slice slice = state.getSlice();

        if (slice == null) {
            // 第一个字节单独预留给flag
            int maxLength = (int)(Length*Integer.BYTES+FLAG_LENGTH); // event*4byte + 1byte
            slice = Slices.allocate(maxLength);

            slice.setByte(0, (byte) indexList.getPositionCount()); // Store the number of uid
            // set all events equals to 0.
            for (int i=0;i<Length;i++){
                slice.setInt((i*Integer.BYTES)+FLAG_LENGTH, 0);
            }

        }

        for(int i = 0; i < indexList.getPositionCount(); i++) {
            // 事件存在
            int uid = (int) INTEGER.getLong(indexList, i);
            // Negative uids are skipped; the others OR their bitByte value into this row's event
            // slot, so repeated uids change nothing.
            if(uid>=0){
                // 更新当前事件
                int prev_val = slice.getInt(((int)num*Integer.BYTES)+FLAG_LENGTH);
                slice.setInt(((int)num*Integer.BYTES)+FLAG_LENGTH, prev_val | bitByte.get(uid));
            }
        }
        state.setSlice(slice);
    }

    @CombineFunction
    public static void combine(SliceState state, SliceState otherState) {

        Slice slice = state.getSlice();
        Slice otherSlice = otherState.getSlice();

        if (slice != null) {

            // The slot count comes from this slice and the same offsets are read from otherSlice,
            // so both states need the same Length.
            int length = (slice.length()-FLAG_LENGTH)/Integer.BYTES;

            for (int i=0;i<length;i++){
                int prev_val = slice.getInt((i*Integer.BYTES)+FLAG_LENGTH);
                int now_val = otherSlice.getInt((i*Integer.BYTES)+FLAG_LENGTH);
                slice.setInt((i*Integer.BYTES)+FLAG_LENGTH, prev_val|now_val);
            }
            state.setSlice(slice);
        } else {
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
        int length = (slice.length()-FLAG_LENGTH)/Integer.BYTES;

        BlockBuilder bb = out.beginBlockEntry();
        int flag = 0;
        int uid_number = slice.getByte(0);
        // Mask of the low uid_number bits, e.g. 3 recorded positions give 2^3-1 = 7.
        int all_flag = (int) (Math.pow(2,uid_number)-1);

        for (int i=0;i<length;i++){
            flag = flag | slice.getInt((i*Integer.BYTES)+FLAG_LENGTH);
        }
        // The first element is 1 when all slots together cover the mask; then comes a 1 for each
        // event whose slot alone equals it, e.g. slots 7, 3 with mask 7 give [1, 1, 0].
        if (flag==all_flag) {
            INTEGER.writeLong(bb,1);
            for (int i=0;i<length;i++){
                if (slice.getInt((i*Integer.BYTES)+FLAG_LENGTH)==all_flag){
                    INTEGER.writeLong(bb,1);
                }
                else{
                    INTEGER.writeLong(bb,0);
                }
            }
        }
        else{
            // Otherwise Length+1 zeros are written, so the output length stays the same either
            // way.
            for (int i=0;i<length+1;i++){
                INTEGER.writeLong(bb, (long) 0);
            }
        }

        out.closeEntry();
    }

    public static void main(String[] args) {
        System.out.println(bitByte);
    }

    }
