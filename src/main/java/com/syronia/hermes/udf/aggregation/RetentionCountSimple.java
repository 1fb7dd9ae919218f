/*
 * Builds a per-group retention record for a Trino aggregation. Each input row carries a period
 * offset and a list of event codes; input sets flag bytes for begin and end events at that period
 * and folds an optional double into that period's look value. The whole state is one Slice in
 * SliceState, laid out as in the block comment below. That slice is created by the first row that
 * falls inside the window and sized from that row's beginLength, endLength and lookAttrAgg.
 * combine merges two such slices position by position using the receiving slice's header, and
 * output reads the header back to emit the flags and then the look values as one array of doubles.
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

/*
    slice layout {
        byte 0       look attribute aggregation (0 sum, 3 max, 4 min, negative none)
        int  1       beginLength
        int  5       endLength
        flags        one byte per period, 2 * beginLength + endLength
        look values  one double per period, beginLength + endLength, only if aggregation >= 0
    }
*/
@AggregationFunction("retention_count_simple")
public class RetentionCountSimple extends AggreBase{

    // index values in indexList
    private static final int INDEX_BEGIN = 0;
    private static final int INDEX_END = 1;
    private static final int INDEX_LOOK = 2;

    // bytes per look attribute value
    private static final int LOOKVALUE_LENGTH = 8;

    // marks a look attribute value that is not set yet
    private static final int lookAttrDefault = -1632109958;

    // offset of the flag bytes after the header
    private static final int FLAG_LENGTH = 9;

    @InputFunction
    public static void input(
        SliceState state,
        @SqlType("array(integer)") Block indexList,
        @SqlType(StandardTypes.INTEGER) long xwhenDiff,
        @SqlType(StandardTypes.INTEGER) long beginLength,
        @SqlType(StandardTypes.INTEGER) long endLength,
        @SqlType(StandardTypes.DOUBLE) double lookAttrValue,
        @SqlType(StandardTypes.INTEGER) long lookAttrAgg
        )
    {
        // Rows whose offset falls outside 0 to beginLength + endLength - 1 are dropped before any
        // state exists, so a group whose rows all fall outside keeps a null slice.
        if (xwhenDiff < 0 || xwhenDiff >= beginLength + endLength) {
            return;
        }

        // The header is fixed by the first in-window row, and later rows' lengths are not checked
        // against it, while the index 2 branch below tests and switches on each row's own
        // lookAttrAgg argument.
        Slice slice = state.getSlice();

        if (slice == null) {
            // Example with beginLength 3 and endLength 4: 2 * 3 + 4 = 10 flag bytes after the
            // 9-byte header, so 19 bytes. With look values, 8 * 7 = 56 more gives 75.
            int maxLength = (int)(2 * beginLength + endLength) * 1 + FLAG_LENGTH;

            if (lookAttrAgg >= 0){
                maxLength += LOOKVALUE_LENGTH * (beginLength + endLength);
            }
            slice = Slices.allocate(maxLength);
            // The aggregation code is stored as a byte and read back signed, so a negative code
            // still means no look area in combine and output.
            slice.setByte(0, (int)lookAttrAgg);
            slice.setInt(1,(int)beginLength);
            slice.setInt(5,(int)endLength);
            // Every look value starts at the sentinel so sum, max and min can tell an unset period
            // from a real value; the doubles begin right after the last flag byte.
            if (lookAttrAgg >= 0){
                for(int i = 0;i <beginLength + endLength; i++){
                    slice.setDouble((int)((2 * beginLength + endLength) * 1 + (FLAG_LENGTH + i * LOOKVALUE_LENGTH)),lookAttrDefault);
                }
            }
        }

        // isRepeat turns on once a 0 appears earlier in this row's indexList, so an end event
        // listed after a begin event in the same row is marked 2; a 1 listed before the 0 still
        // gets 1.
        int isRepeat = 0;
        for(int i = 0;i < indexList.getPositionCount(); i++ ){

            int index = (int)IntegerType.INTEGER.getLong(indexList, i);
            // 起始事件只在开始窗口内
            if (index < 0 || (index == 0 && xwhenDiff >= beginLength)){
                continue;
            }

            // Index 0 flags fill the first beginLength bytes of the flag area and index 1 flags
            // sit beginLength further on; with beginLength 3 and xwhenDiff 2, index 0 writes byte
            // 11 and index 1 writes byte 14.
            int pos = FLAG_LENGTH + (index * (int)(beginLength) + (int)(xwhenDiff)) * 1;

            if (index == 0) {
                isRepeat = 1 ;
                slice.setByte(pos, 1);
            } else if (isRepeat == 1 && index == 1 && slice.getByte(pos) == 0){
                slice.setByte(pos , 2);
            } else if (index == 1){
                slice.setByte(pos,1);
            } else if (index == 2 && lookAttrAgg >= 0){
                // With beginLength 3, endLength 4 and xwhenDiff 2 this is 9 + 10 + 2 * 8 = 35. If
                // the stored code is negative no look area exists. Codes other than 0, 3 and 4
                // leave the value untouched.
                int this_pos = (int)((2 * beginLength + endLength) * 1 + (int)xwhenDiff * LOOKVALUE_LENGTH + FLAG_LENGTH );
                switch ((int)lookAttrAgg){
                    case 0:
                        if (slice.getDouble(this_pos) == (double)lookAttrDefault) {
                            slice.setDouble(this_pos,lookAttrValue);
                        } else {
                            // An incoming value equal to the sentinel adds nothing, and max and
                            // min skip it too.
                            if (lookAttrValue != (double)lookAttrDefault)
                                slice.setDouble(this_pos,((Double) slice.getDouble(this_pos) + (Double) lookAttrValue));
                        }
                        break;
                    case 3:
                        // The first real value replaces the sentinel; after that the larger of
                        // stored and incoming is kept, and the min case below mirrors this with
                        // the smaller.
                        if (slice.getDouble(this_pos) == (double)lookAttrDefault) {
                            slice.setDouble(this_pos,lookAttrValue);
                        } else if (lookAttrValue != (double)lookAttrDefault) {
                            slice.setDouble(this_pos,(lookAttrValue >= slice.getDouble(this_pos)) ? lookAttrValue : slice.getDouble(this_pos));
                        }
                        break;
                    case 4:
                        if (slice.getDouble(this_pos) == (double)lookAttrDefault) {
                            slice.setDouble(this_pos,lookAttrValue);
                        } else if (lookAttrValue != (double)lookAttrDefault) {
                            slice.setDouble(this_pos,(lookAttrValue <= slice.getDouble(this_pos)) ? lookAttrValue : slice.getDouble(this_pos));
                        }
                        break;
                    default:
                        break;
                }

            }
        }
        // Writing the slice back also stores a slice that was created above for this group.
        state.setSlice(slice);
    }

    /**
     * Flags merge so that an empty flag takes the other side's value, a 2 becomes 1 when the other
     * side has any flag there, and a 1 stays 1: 0 with 2 gives 2, 2 with 1 gives 1, 2 with 2 gives
     * 1.
     */
    @CombineFunction
    public static void combine(SliceState state, SliceState otherState) {
        Slice slice = state.getSlice();
        Slice otherSlice = otherState.getSlice();
        if (slice != null) {
            // The other slice is read with this slice's header, so both sides must share
            // beginLength, endLength and aggregation code for the offsets to line up.
            int lookAttrAgg = slice.getByte(0);
            int beginLength = slice.getInt(1);
            int endLength = slice.getInt(5);
            int length = 2 * beginLength + endLength;
            for(int i = 0; i < length; i++ ){
                if (slice.getByte(i * 1 + FLAG_LENGTH) == 0 ){
                    slice.setByte(i * 1 + FLAG_LENGTH,otherSlice.getByte(i * 1 + FLAG_LENGTH));
                } else if (slice.getByte(i * 1 + FLAG_LENGTH) == 2 && otherSlice.getByte(i * 1 + FLAG_LENGTH) > 0){
                    slice.setByte(i * 1 + FLAG_LENGTH,(byte)1);
                }
            }
            if (lookAttrAgg >= 0){
                for(int i = 0; i < beginLength + endLength; i++ ){
                    // Same offset as input uses; a side still at the sentinel takes the other
                    // side's value, so a period stays unset only when both sides were unset.
                    int this_pos = 2 * beginLength + endLength * 1 + (i * LOOKVALUE_LENGTH) + FLAG_LENGTH;
                    Double this_value = (Double)slice.getDouble(this_pos);
                    Double other_value = (Double)otherSlice.getDouble(this_pos);
                    switch (lookAttrAgg){
                        case 0:
                            if (this_value == (double)lookAttrDefault) {
                                slice.setDouble(this_pos,other_value);
                            } else {
                                if (other_value != (double)lookAttrDefault)
                                    slice.setDouble(this_pos,(this_value + other_value));
                            }
                            break;
                        case 3:
                            if (this_value == (double)lookAttrDefault) {
                                slice.setDouble(this_pos,other_value);
                            } else {
                                if (other_value != (double)lookAttrDefault)
                                    slice.setDouble(this_pos,((other_value >= this_value) ? other_value : this_value));
                            }
                            break;
                        case 4:
                            if (this_value == (double)lookAttrDefault) {
                                slice.setDouble(this_pos,other_value);
                            } else {
                                if (other_value != (double)lookAttrDefault)
                                    slice.setDouble(this_pos, other_value <= this_value ? other_value : this_value);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
            state.setSlice(slice);
        } else {
            // With no slice on this side the other side's slice is taken as is, which also covers
            // both being null.
            state.setSlice(otherSlice);
        }
    }

    /**
     * The array holds 2 * beginLength + endLength flag values, each 0, 1 or 2. For a non-negative
     * code, beginLength + endLength look values follow, and an unset one comes out as the
     * sentinel. With beginLength 3 and endLength 4 that is 10 + 7 = 17 elements.
     */
    @OutputFunction("array(double)")
    public static void output(SliceState state, BlockBuilder out) {
        Slice slice = state.getSlice();
        if (slice == null) {
            // A group with no in-window row never created a slice and yields a null array rather
            // than an empty one.
            out.appendNull();
            return;
        }
        BlockBuilder blockBuilder = out.beginBlockEntry();
        int lookAttrAgg = slice.getByte(0);
        int beginLength = slice.getInt(1);
        int endLength = slice.getInt(5);
        int length = 2 * beginLength + endLength;

        for (int i = 0; i < length; i++) {
            DoubleType.DOUBLE.writeDouble(blockBuilder, slice.getByte(i * 1 + FLAG_LENGTH));
        }

        if (lookAttrAgg >= 0){
            for (int i = 0; i < beginLength + endLength; i++) {
                DoubleType.DOUBLE.writeDouble(blockBuilder,slice.getDouble((2 * beginLength + endLength) * 1 + (i * LOOKVALUE_LENGTH) + FLAG_LENGTH));
            }
        }

        out.closeEntry();
    }
}
