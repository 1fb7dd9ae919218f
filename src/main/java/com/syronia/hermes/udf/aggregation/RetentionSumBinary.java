/*
 * Builds a start-day by return-day count table from a varbinary of 4-byte ints, behind a 9-byte
 * header holding the lookAttr mode byte, beginLength and endLength, so combine and output read the
 * shape from the state itself. A non-negative mode adds one double per start day and return offset
 * after the counts, with two blocks for mode 1. Combine merges these by sum, paired sums, max or
 * min, with lookAttrDefault as the empty marker. Output writes one double array per start day,
 * then a trailing row of -1 values.
 */
package com.syronia.hermes.udf.aggregation;

import com.syronia.hermes.udf.state.SliceState;
import com.google.common.collect.ImmutableList;

import io.airlift.slice.Slice;
import io.airlift.slice.Slices;
import io.trino.spi.PageBuilder;
import io.trino.spi.block.BlockBuilder;
import io.trino.spi.function.AggregationFunction;
import io.trino.spi.function.CombineFunction;
import io.trino.spi.function.InputFunction;
import io.trino.spi.function.OutputFunction;
import io.trino.spi.function.SqlType;
import io.trino.spi.type.DoubleType;

@AggregationFunction("retention_sum_binary_bak")
public class RetentionSumBinary extends AggreBase {

    /**
     * Byte size of one lookAttr double.
     */
    private final static int LOOKVALUE_LENGTH = 8;
    /**
     * Marker for a lookAttr slot with no value; combine treats it as empty rather than as a
     * number.
     */
    private final static int lookAttrDefault = -1632109958;
    /**
     * Header size: 1 mode byte plus two 4-byte lengths.
     */
    private final static int FLAG_LENGTH = 9;
    @InputFunction
    public static void input(SliceState state,
            @SqlType("varbinary") Slice value,
            @SqlType("integer") long beginLength,
            @SqlType("integer") long endLength,
            @SqlType("integer") long lookAttrAgg) {
        // 分布依次为：起始事件发生总数，然后依次为回访各个天数事件的计数
        Slice slice = state.getSlice();
        if (slice == null) {
            int maxLength = 4 * (int) beginLength * ((int) endLength + 2) + FLAG_LENGTH;
            // Room for the lookAttr doubles that combine and output read: beginLength*(endLength+1)
            // of them, twice that for mode 1, prefilled with lookAttrDefault.
            int valueLength = lookAttrAgg < 0 ? 0 : (int) beginLength * ((int) endLength + 1);
            // In mode 1 only the first block is prefilled; the second block stays zero as
            // allocated, which output reads as a zero divisor.
            slice = Slices.allocate(maxLength + valueLength * LOOKVALUE_LENGTH * (lookAttrAgg == 1 ? 2 : 1));
            for (int i = 0; i < valueLength; i++) {
                slice.setDouble(maxLength + i * LOOKVALUE_LENGTH, lookAttrDefault);
            }
            // The mode byte is read back with the signed getByte, so a negative mode such as -1
            // survives and still means no lookAttr section.
            slice.setByte(0, (int)lookAttrAgg);
            slice.setInt(1, (int)beginLength);
            slice.setInt(5, (int)endLength);
        } 
        // value holds start day indices first, then return days offset by beginLength; endPos
        // becomes the index of the first int at or above beginLength, ending the start part.
        int eventsLength = value.length() / 4;
        int endPos = eventsLength;
        for(int i=0;i<eventsLength;i++){
            if(value.getInt(i*4)>=beginLength){
                endPos = i;
                break;
            }
        }
        // A row without a start day counts nothing, and a table allocated just above is not
        // stored, so a null state stays null until a row with a start arrives.
        if(endPos==0){
            return;
        }
        // 第一天从indexBegin开始，如果发生过该事件，则该用户在该天进行计数 0 ~ indexBegin
        for(int indexBegin=0;indexBegin<endPos*4;indexBegin=indexBegin+4){
            // indexBegin steps by 4 over byte offsets; start day s selects the row at byte 9 +
            // s*(endLength+2)*4.
            int startPosition = value.getInt(indexBegin ) * ((int) endLength + 2) * 4 + FLAG_LENGTH;
            slice.setInt(startPosition, slice.getInt(startPosition) + 1);

            for(int indexEnd=endPos * 4;indexEnd<value.length();indexEnd=indexEnd+4){
                // Return days earlier than the start day, or more than endLength days after it, are
                // ignored.
                if(value.getInt(indexEnd)-beginLength>=value.getInt(indexBegin)
                        && value.getInt(indexEnd)-beginLength-value.getInt(indexBegin)<=endLength){
                    // Example with beginLength 3, endLength 2, ints [0,2,3,5]: endPos is 2; start
                    // 0 (row at byte 9) counts returns 3 and 5 as d=0 and d=2, slots 1 and 3;
                    // start 2 (row at byte 41) skips 3 (d=-2) and counts 5 as d=0.
                    int endPosition = startPosition + (int)(value.getInt(indexEnd)- beginLength - value.getInt(indexBegin)) * 4+4;
                    slice.setInt(endPosition, slice.getInt(endPosition) + 1);
                }
            }
        }
        state.setSlice(slice);
    }

    @CombineFunction
    public static void combine(SliceState state,
            SliceState otherState) {
        Slice slice = state.getSlice();
        Slice otherSlice = otherState.getSlice();
        if (otherSlice == null) {
            return;
        }
        if (slice != null) {
            // The shape comes from this state's header; the other slice is read with the same
            // layout.
            int lookAttrAgg = slice.getByte(0);
            int beginLength = slice.getInt(1);
            int endLength = slice.getInt(5);
            int length = beginLength *(endLength + 2);
            for (int i = 0; i < length; i++) {
                slice.setInt(i * 4+FLAG_LENGTH, otherSlice.getInt(i * 4+FLAG_LENGTH) + slice.getInt(i * 4+FLAG_LENGTH));
            }
            if(lookAttrAgg>=0){
                Double this_value,other_value;
                int valueLength = beginLength*(endLength+1);
                for (int i = 0; i < valueLength; i++) {
                    int this_pos = FLAG_LENGTH + 4 * beginLength *(endLength + 2) + (i*LOOKVALUE_LENGTH);
                    this_value = slice.getDouble(this_pos);
                    other_value = otherSlice.getDouble(this_pos);
                    switch (lookAttrAgg){
                        case 0:
                            // An empty side here takes the other value, which may itself be the
                            // marker; if only the other side is empty, this value is kept.
                            if(this_value==lookAttrDefault){
                                slice.setDouble(this_pos,other_value);
                            }else if(other_value!=lookAttrDefault){
                                slice.setDouble(this_pos,this_value+other_value);
                            }
                            break;
                        case 1:
                            // Mode 1 keeps a second block at the same index,
                            // beginLength*(endLength+1) doubles further on, summed alongside the
                            // first; output divides the first by it.
                            int thisVvPos = this_pos+beginLength*(endLength+1)*LOOKVALUE_LENGTH;
                            if(this_value==lookAttrDefault){
                                slice.setDouble(this_pos,other_value);
                                slice.setDouble(thisVvPos,otherSlice.getDouble(thisVvPos));
                            }else if(other_value!=lookAttrDefault){
                                slice.setDouble(this_pos,this_value+other_value);
                                slice.setDouble(thisVvPos,slice.getDouble(thisVvPos)+otherSlice.getDouble(thisVvPos));
                            }
                            break;
                        // Mode 2 leaves this side's value as it is.
                        case 2:
                            //暂时不用
                            break;
                        case 3:
                            if(this_value==lookAttrDefault){
                                slice.setDouble(this_pos,other_value);
                            }else if(other_value!=lookAttrDefault){
                                // Mode 3 keeps the larger of two present values.
                                slice.setDouble(this_pos,other_value>=this_value ? other_value:this_value);
                            }
                            break;
                        case 4:
                            if(this_value==lookAttrDefault){
                                slice.setDouble(this_pos,other_value);
                            }else if(other_value!=lookAttrDefault){
                                // Mode 4 keeps the smaller of two present values.
                                slice.setDouble(this_pos,other_value<=this_value ? other_value:this_value);
                            }
                            break;
                    }
                }
            }
            state.setSlice(slice);
        } else {
            // With no local state, the other slice is taken over directly.
            state.setSlice(otherSlice);
        }
    }

    @OutputFunction("array(array(double))")
    public static void output(SliceState state,
            BlockBuilder out) {
        Slice slice = state.getSlice();
        if (slice == null) {
            out.appendNull();
            return;
        }

        PageBuilder pageBuilder = new PageBuilder(ImmutableList.of(doubleArrayType));
        BlockBuilder blockBuilder = pageBuilder.getBlockBuilder(0);
        BlockBuilder entryBuilder = blockBuilder.beginBlockEntry();

        int lookAttrAgg = slice.getByte(0);
        int beginLength = slice.getInt(1);
        int endLength = slice.getInt(5);
        int startPos;
        int length = beginLength *(endLength + 2);

        for(int i =0;i<beginLength;i++){
            BlockBuilder arrayBuilder = entryBuilder.beginBlockEntry();
            //data
            DoubleType.DOUBLE.writeDouble(arrayBuilder, i);
            // Row i of the count table, written after the start day index i: start count, then
            // returns at offsets 0..endLength.
            startPos=FLAG_LENGTH + i*(endLength + 2)*4;
            for(int j =0;j<endLength+2;j++){
                DoubleType.DOUBLE.writeDouble(arrayBuilder, slice.getInt(startPos +j*4));
            }
            //lookAttr
            if(lookAttrAgg>=0){
                if(lookAttrAgg==1){
                    //单独计算LookAttr平均值
                    int startValuePos = FLAG_LENGTH+4*beginLength*(endLength + 2)+i*(endLength+1)*LOOKVALUE_LENGTH;
                    int startUvPos = startValuePos+beginLength*(endLength+1)*LOOKVALUE_LENGTH;
                    for(int j=0;j<endLength+1;j++){
                        // Average per slot: the first block divided by the second, with 0 written
                        // when the divisor is zero.
                        DoubleType.DOUBLE.writeDouble(arrayBuilder, slice.getDouble(startUvPos+j*LOOKVALUE_LENGTH)==0 ? 0:(slice.getDouble(startValuePos+j*LOOKVALUE_LENGTH)*1.0/slice.getDouble(startUvPos+j*LOOKVALUE_LENGTH)));
                    }
                }else{
                    int startValuePos = FLAG_LENGTH+4*beginLength*(endLength + 2)+i*(endLength+1)*LOOKVALUE_LENGTH;
                    for(int j=0;j<endLength+1;j++){
                        // Other modes write the merged value as stored, so an empty slot comes out
                        // as lookAttrDefault.
                        DoubleType.DOUBLE.writeDouble(arrayBuilder, slice.getDouble(startValuePos+j*LOOKVALUE_LENGTH));
                    }
                }
            }
            entryBuilder.closeEntry();
        }
        //append default
        BlockBuilder arrayBuilder = entryBuilder.beginBlockEntry();
        DoubleType.DOUBLE.writeDouble(arrayBuilder,-1);
        // The sentinel has 1 + (endLength+2) + (endLength+1) values, the length of a data row with
        // a lookAttr part; with endLength 1 that is 6.
        for(int j =0;j<(endLength + 2)+(endLength + 1);j++){
            DoubleType.DOUBLE.writeDouble(arrayBuilder, -1);
        }
        //end default
        entryBuilder.closeEntry();
        blockBuilder.closeEntry();
        pageBuilder.declarePosition();
        doubleArrayType.writeObject(out, doubleArrayType.getObject(blockBuilder, blockBuilder.getPositionCount() - 1));
    }

}
