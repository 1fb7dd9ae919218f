/*
 * Keeps a per-group retention record with one flag byte per period and one int look value per
 * period. Each row marks the flag at its period offset and folds an integer into that period's
 * look value. State is a single Slice in SliceState, created by the first row inside the window
 * with its header taken from that row. combine merges flags and look values position by position
 * using the receiving slice's header, and output emits flags then look values as an array of
 * integers. Begin events set no flag of their own; they only change how a later end event in the
 * same row is marked.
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
import io.trino.spi.type.IntegerType;
import io.trino.spi.type.StandardTypes;

/*
    slice layout {
        byte 0       look attribute aggregation (0 sum, 3 max, 4 min, negative none)
        int  1       beginLength
        int  5       endLength
        flags        one byte per period, beginLength + endLength
        look values  one int per period, beginLength + endLength, only if aggregation >= 0
    }
*/
@AggregationFunction("retention_count_simple2")
public class RetentionCountSimple2 extends AggreBase{

    // index values in indexList
    private static final int INDEX_BEGIN = 0;
    private static final int INDEX_END = 1;
    private static final int INDEX_LOOK = 2;

    // bytes per look attribute value
    private static final int LOOKVALUE_LENGTH = 4;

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
        @SqlType(StandardTypes.INTEGER) long lookAttrValue,
        @SqlType(StandardTypes.INTEGER) long lookAttrAgg
    ) {
        // Rows with an offset outside 0 to beginLength + endLength - 1 are ignored before any
        // state exists; index 0 is accepted at any in-window offset.
        if (xwhenDiff < 0 || xwhenDiff >= beginLength + endLength) {
            return;
        }

        Slice slice = state.getSlice();

        if (slice == null) {
            // Example with beginLength 3 and endLength 4: 7 flag bytes after the 9-byte header
            // give 16 bytes, and 4 * 7 = 28 more for look values give 44.
            int maxLength = (int)(beginLength + endLength) * 1 + FLAG_LENGTH;

            if (lookAttrAgg >= 0){
                maxLength += LOOKVALUE_LENGTH * (beginLength + endLength);
            }
            slice = Slices.allocate(maxLength);
            slice.setByte(0, (int)lookAttrAgg);
            slice.setInt(1,(int)beginLength);
            slice.setInt(5,(int)endLength);
            // Each look int starts at the sentinel so the first real value replaces it rather than
            // being combined with it.
            if (lookAttrAgg >= 0){
                for(int i = 0;i <beginLength + endLength; i++){
                    slice.setInt((int)((beginLength + endLength) * 1 + (FLAG_LENGTH + i * LOOKVALUE_LENGTH)),lookAttrDefault);
                }
            }
        }

        // Set by a 0 earlier in this row's list; a following 1 then writes 2 into an empty flag,
        // while a 1 with no 0 before it, or on a flag already set, writes 1.
        int isRepeat = 0;
        for(int i = 0;i < indexList.getPositionCount(); i++ ){
            int index = (int)IntegerType.INTEGER.getLong(indexList, i);
            if (index < 0){
                continue;
            }

            // Every index shares the one flag for this offset, so the flag records end events
            // only; with xwhenDiff 2 it is byte 11.
            int pos = FLAG_LENGTH + ((int)xwhenDiff) * 1;

            if (index == 0) {
                isRepeat = 1 ;
            } else if (isRepeat == 1 && index == 1 && slice.getByte(pos) == 0){
                slice.setByte(pos , 2);
            } else if (index == 1){
                slice.setByte(pos,1);
            } else if (index == 2 && lookAttrAgg >= 0){
                // With beginLength 3, endLength 4 and xwhenDiff 2 the int sits at 7 + 8 + 9 = 24.
                // The incoming long is cast to int when stored or added, so values and sums are
                // held as 32-bit ints.
                int this_pos = (int)((beginLength + endLength) * 1 + ((int)xwhenDiff) * LOOKVALUE_LENGTH + FLAG_LENGTH );
                switch ((int)lookAttrAgg){
                    case 0:
                        if (slice.getInt(this_pos) == lookAttrDefault) {
                            slice.setInt(this_pos,(int) lookAttrValue);
                        } else {
                            if (lookAttrValue != lookAttrDefault)
                                slice.setInt(this_pos,slice.getInt(this_pos) + (int) lookAttrValue);
                        }
                        break;
                    // Max and min replace the sentinel with the first value, then compare the
                    // incoming long against the stored int and keep the larger or smaller.
                    case 3:
                        if (slice.getInt(this_pos) == lookAttrDefault) {
                            slice.setInt(this_pos,(int)lookAttrValue);
                        } else {
                            slice.setInt(this_pos,(lookAttrValue >= slice.getInt(this_pos)) ? (int)lookAttrValue : slice.getInt(this_pos));
                        }
                        break;
                    case 4:
                        if (slice.getInt(this_pos) == lookAttrDefault) {
                            slice.setInt(this_pos,(int)lookAttrValue);
                        } else {
                            slice.setInt(this_pos,(lookAttrValue <= slice.getInt(this_pos)) ? (int)lookAttrValue : slice.getInt(this_pos));
                        }
                        break;
                    default:
                        break;
                }

            }
        }
        state.setSlice(slice);
    }

    /**
     * Flags merge as in input's marking rule: an empty flag takes the other side's value, a 2
     * becomes 1 when the other side has any flag there, and a 1 stays 1.
     */
    @CombineFunction
    public static void combine(SliceState state, SliceState otherState) {
        Slice slice = state.getSlice();
        Slice otherSlice = otherState.getSlice();
        if (slice != null) {
            // Layout is read only from this slice's header, so the other slice must have the same
            // lengths and code.
            int lookAttrAgg = slice.getByte(0);
            int beginLength = slice.getInt(1);
            int endLength = slice.getInt(5);
            int length = beginLength + endLength;
            for (int i = 0; i < length; i++) {
                if (slice.getByte(i * 1 + FLAG_LENGTH) == 0) {
                    slice.setByte(i * 1 + FLAG_LENGTH, otherSlice.getByte(i * 1 + FLAG_LENGTH));
                } else if (slice.getByte(i * 1 + FLAG_LENGTH) == 2 && otherSlice.getByte(i * 1 + FLAG_LENGTH) > 0) {
                    slice.setByte(i * 1 + FLAG_LENGTH, (byte) 1);
                }
            }
            if (lookAttrAgg >= 0){
                for(int i = 0; i < beginLength + endLength; i++ ){
                    // Same offset as input; a side at the sentinel takes the other side's value,
                    // so a period stays unset only when neither side set it.
                    int this_pos = (beginLength + endLength) * 1 + (i * LOOKVALUE_LENGTH) + FLAG_LENGTH;
                    int this_value = slice.getInt(this_pos);
                    int other_value = otherSlice.getInt(this_pos);
                    switch (lookAttrAgg){
                        case 0:
                            if (this_value == lookAttrDefault) {
                                slice.setInt(this_pos,other_value);
                            } else {
                                if (other_value != lookAttrDefault)
                                    slice.setInt(this_pos,(this_value + other_value));
                            }
                            break;
                        case 3:
                            if (this_value == lookAttrDefault) {
                                slice.setInt(this_pos,other_value);
                            } else {
                                if (other_value != lookAttrDefault)
                                    slice.setInt(this_pos,((other_value >= this_value) ? other_value : this_value));
                            }
                            break;
                        case 4:
                            if (this_value == lookAttrDefault) {
                                slice.setInt(this_pos,other_value);
                            } else {
                                if (other_value != lookAttrDefault)
                                    slice.setInt(this_pos, other_value <= this_value ? other_value : this_value);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
            state.setSlice(slice);
        } else {
            // With no slice on this side the other side's slice is used directly, which also
            // covers both being null.
            state.setSlice(otherSlice);
        }
    }

    /**
     * Emits beginLength + endLength flags, each 0, 1 or 2. For a non-negative code the same number
     * of look ints follows, with unset ones holding the sentinel. With beginLength 3 and endLength
     * 4 that is 7 + 7 = 14 elements.
     */
    @OutputFunction("array(integer)")
    public static void output(SliceState state, BlockBuilder out) {
        Slice slice = state.getSlice();
        if (slice == null) {
            // No in-window row means no slice, so the group's result is null rather than an empty
            // array.
            out.appendNull();
            return;
        }
        BlockBuilder blockBuilder = out.beginBlockEntry();
        int lookAttrAgg = slice.getByte(0);
        int beginLength = slice.getInt(1);
        int endLength = slice.getInt(5);
        int length = beginLength + endLength;
        for (int i = 0; i < length; i++) {
            IntegerType.INTEGER.writeLong(blockBuilder,  slice.getByte(i * 1 + FLAG_LENGTH));
        }

        if (lookAttrAgg >= 0){
            for (int i = 0; i < beginLength + endLength; i++) {
                IntegerType.INTEGER.writeLong(blockBuilder,slice.getInt((beginLength + endLength) * 1 + (i * LOOKVALUE_LENGTH) + FLAG_LENGTH));
            }
        }
        out.closeEntry();
    }
}
