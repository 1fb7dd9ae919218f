/*
 * Does the same begin/end counting and per-cell sum, avg, max or min as retention_sum_simple, but
 * takes an integer array and keeps the values as 64-bit longs. Count slots are read and written as
 * ints, and value slots and avg counts as longs. input builds the slice lazily from a header of
 * mode byte, beginLength and endLength, combine merges partial slices cell by cell, and output
 * emits a list of double arrays. The positions that input reads from indexList differ from the
 * double variant, so callers must lay out their arrays for this function in particular.
 */
package com.syronia.hermes.udf.aggregation;

import com.syronia.hermes.udf.state.SliceState;
import com.google.common.collect.ImmutableList;

import io.airlift.slice.Slice;
import io.airlift.slice.Slices;
import io.trino.spi.PageBuilder;
import io.trino.spi.block.Block;
import io.trino.spi.block.BlockBuilder;
import io.trino.spi.function.AggregationFunction;
import io.trino.spi.function.CombineFunction;
import io.trino.spi.function.InputFunction;
import io.trino.spi.function.OutputFunction;
import io.trino.spi.function.SqlType;

import static io.trino.spi.type.DoubleType.DOUBLE;
import static io.trino.spi.type.IntegerType.INTEGER;

@AggregationFunction(value = "retention_sum_simple2")
public class RetentionSumSimple2 extends AggreBase{
    /**
     * Width in bytes of each value slot, which holds one long.
     */
    private  static final int LOOKVALUE_LENGTH=8;
    /**
     * Sentinel that marks a value slot as empty; setLong stores it as a sign-extended long. An
     * empty slot takes the next value outright, and an incoming value equal to the sentinel is
     * never merged into a filled slot.
     */
    private static final int lookAttrDefault=-1632109958;
    /**
     * Header size: the mode byte at 0, beginLength at 1 and endLength at 5, each int taking four
     * bytes.
     */
    private static final int FLAG_LENGTH=9;
    /**
     * For begin row b, reads the begin flag at b, the end flag for offset e at b+e, and, in a
     * value mode, the value at b+beginLength+e+endLength. For example, with beginLength=2,
     * endLength=3, b=1 and e=2, the flag is read at index 3 and the value at index 8. A negative
     * lookAttrAgg keeps counts only, and 0, 1, 3 and 4 pick sum, avg, max and min.
     */
    @InputFunction
    public static void input(SliceState state, @SqlType(value = "array(integer)") Block indexList,
                             @SqlType(value = "integer") long beginLength, @SqlType(value = "integer") long endLength,
                             @SqlType(value = "integer") long lookAttrAgg) {
        //lookAttrAgg,beginLength,endLength,count(beginLength *(endLength+2)),lookValue(beginLength *(endLength+1))
        Slice slice = state.getSlice();

        if (slice == null) {
           // Size for beginLength=2, endLength=3: 9 + 40 bytes of counts = 49, plus 64 bytes of
           // value slots in a value mode, plus another 64 bytes of long value counts for avg.
           int maxLength = 4 * (int) beginLength * ((int) endLength + 2) + FLAG_LENGTH;
            if (lookAttrAgg >= 0) {
                maxLength += (int) beginLength * ((int) endLength + 1) * LOOKVALUE_LENGTH;
                if (lookAttrAgg == 1)
                    maxLength += (int) beginLength * ((int) endLength + 1) * LOOKVALUE_LENGTH;
            }
            // The allocated bytes are zero-filled, so counts and avg value counts start at 0.
            slice = Slices.allocate(maxLength);
            // The mode is stored as a signed byte and read back signed by combine and output.
            slice.setByte(0,(int)lookAttrAgg);
            slice.setInt(1,(int)beginLength);
            slice.setInt(5,(int)endLength);
            if(lookAttrAgg>=0) {
                // Marks every value slot as empty; the avg count block stays zero.
                for (int i = 0; i < beginLength * ((int) endLength + 1); i++) {
                    slice.setLong(FLAG_LENGTH + 4 * (int) beginLength * ((int) endLength + 2) + i * LOOKVALUE_LENGTH, lookAttrDefault);
                }
            }
        }
        // The loops use this call's beginLength, endLength and lookAttrAgg, but the slice was
        // sized by the first row, so every row must pass the same values.
        for (int indexBegin = 0; indexBegin < beginLength; indexBegin++) {
            if (INTEGER.getLong(indexList, indexBegin)==0) {
                continue;
            }else {
                if(lookAttrAgg<0) {
                    //count+1
                    int startPosition = FLAG_LENGTH+indexBegin * ((int) endLength + 2) * 4;
                    slice.setInt(startPosition, slice.getInt(startPosition) + 1);
                    for (int indexEnd = 0; indexEnd < endLength+1; indexEnd++) {
                        if (INTEGER.getLong(indexList, indexBegin + indexEnd) == 1){
                            slice.setInt(startPosition + indexEnd * 4+4, slice.getInt(startPosition + indexEnd * 4+4) + 1);
                        }
                        // A flag of 2 counts only for e>0, while a flag of 1 counts at any offset.
                        if(INTEGER.getLong(indexList, indexBegin  +indexEnd) == 2&&indexEnd>0){
                            slice.setInt(startPosition + indexEnd * 4+4, slice.getInt(startPosition + indexEnd * 4+4) + 1);
                        }
                    }
                } else{
                    int startPosition = FLAG_LENGTH+indexBegin * ((int) endLength + 2) * 4;
                    // Value slots follow the count region, with endLength+1 longs per row; for
                    // example, with beginLength=2 and endLength=3, row 1 starts at 49 + 8*4 = 81.
                    int startPositionValue=FLAG_LENGTH+4*(int)beginLength*((int)endLength+2)+LOOKVALUE_LENGTH*(indexBegin*((int)endLength+1));
                    //count+1
                    slice.setInt(startPosition, slice.getInt(startPosition) + 1);
                    for (int indexEnd = 0; indexEnd < endLength+1; indexEnd++) {
                        // A matching end flag bumps the count for that offset and folds that
                        // offset's value into the long slot at the same row and offset.
                        if (INTEGER.getLong(indexList, indexBegin  + indexEnd) == 1
                                || INTEGER.getLong(indexList, indexBegin + indexEnd) == 2&&indexEnd>0){
                            slice.setInt(startPosition + indexEnd * 4 +4, slice.getInt(startPosition + indexEnd * 4+4) + 1);
                            int thisValuePos=startPositionValue+indexEnd*LOOKVALUE_LENGTH;
                            Long lookAttrValue =  INTEGER.getLong(indexList, indexBegin  +(int)beginLength+indexEnd+(int)endLength);
                            switch ((int)lookAttrAgg) {
                                case 0://sum
                                    // Sum: an empty slot takes the value; otherwise the value is
                                    // added, unless it equals the sentinel.
                                    if(slice.getLong(thisValuePos)==lookAttrDefault)
                                        slice.setLong(thisValuePos,lookAttrValue);
                                    else if(lookAttrValue!=lookAttrDefault)
                                        slice.setLong(thisValuePos,slice.getLong(thisValuePos)+lookAttrValue);
                                    break;
                                case 1://avg
                                    // The avg value count lives one value block past the sum, at
                                    // beginLength*(endLength+1)*8 bytes further on, and goes up by
                                    // one for every value added to the sum.
                                    int thisVvPos=thisValuePos+ (int)beginLength*((int)endLength+1)*LOOKVALUE_LENGTH;
                                    if(slice.getLong(thisValuePos)==lookAttrDefault) {
                                        slice.setLong(thisValuePos, lookAttrValue);
                                        if(lookAttrValue!=lookAttrDefault)
                                            slice.setLong(thisVvPos,1);
                                    }else if(lookAttrValue!=lookAttrDefault) {
                                        slice.setLong(thisValuePos, slice.getLong(thisValuePos) + lookAttrValue);
                                        slice.setLong(thisVvPos,slice.getLong(thisVvPos)+1);
                                    }
                                    break;
                                // Max and min keep the larger or smaller long, and an empty slot
                                // takes the incoming value.
                                case 3://max
                                    if(slice.getLong(thisValuePos)==lookAttrDefault)
                                        slice.setLong(thisValuePos,lookAttrValue);
                                    else if(lookAttrValue!=lookAttrDefault)
                                        slice.setLong(thisValuePos,lookAttrValue>=slice.getLong(thisValuePos)?lookAttrValue:slice.getLong(thisValuePos));
                                    break;
                                case 4://min
                                    if(slice.getLong(thisValuePos)==lookAttrDefault)
                                        slice.setLong(thisValuePos,lookAttrValue);
                                    else if(lookAttrValue!=lookAttrDefault)
                                        slice.setLong(thisValuePos,lookAttrValue<=slice.getLong(thisValuePos)?lookAttrValue:slice.getLong(thisValuePos));
                                    break;
                            }
                        }
                    }
                }
            }
        }
        state.setSlice(slice);

    }

    /**
     * Merges otherState into this state in place. A null state adopts the other slice; otherwise
     * the header of this slice fixes the grid size used to read both slices.
     */
    @CombineFunction
    public static void combine(SliceState state, SliceState otherState) {
        Slice slice = state.getSlice();
        Slice otherSlice = otherState.getSlice();

        if (slice==null) {
            state.setSlice(otherSlice);
            return;
        }else {
            int lookAttrAgg=slice.getByte(0);
            int beginLength = slice.getInt(1);
            int endLength = slice.getInt(5);
            int length=(beginLength) * (endLength+2);
            // Adds the beginLength*(endLength+2) count ints of both slices elementwise.
            for (int i = 0; i < length; i++) {
                slice.setInt(i * 4 + FLAG_LENGTH, otherSlice.getInt(i * 4 + FLAG_LENGTH) +  slice.getInt(i * 4 + FLAG_LENGTH));
            }
            if(lookAttrAgg>=0){
                int valueLength=beginLength*(endLength+1);
                for(int i=0;i<valueLength;i++){
                    int this_pos=FLAG_LENGTH+4*(beginLength)*(endLength+2)+i*LOOKVALUE_LENGTH;
                    Long this_value=slice.getLong(this_pos);
                    Long other_value=otherSlice.getLong(this_pos);
                    switch (lookAttrAgg) {
                        case 0://sum
                            // An empty slot takes the other side's value, so an empty slot merged
                            // with an empty slot stays empty.
                            if(this_value==lookAttrDefault)
                                slice.setLong(this_pos,other_value);
                            else if(other_value!=lookAttrDefault)
                                slice.setLong(this_pos,this_value+other_value);
                            break;
                        case 1://avg
                            int thisVvPos=this_pos+beginLength*(endLength+1)*LOOKVALUE_LENGTH;
                            // Sums and value counts are merged together, so the final average
                            // weights each partial by its own count; for example, 10 over 2 plus 5
                            // over 1 gives 15 over 3.
                            if(this_value==lookAttrDefault) {
                                slice.setLong(this_pos, other_value);
                                slice.setLong(thisVvPos,otherSlice.getLong(thisVvPos));
                            }else if(other_value!=lookAttrDefault) {
                                slice.setLong(this_pos, this_value + other_value);
                                slice.setLong(thisVvPos,slice.getLong(thisVvPos)+otherSlice.getLong(thisVvPos));
                            }
                            break;
                        case 3://max
                            if(this_value==lookAttrDefault)
                                slice.setLong(this_pos,other_value);
                            else if(other_value!=lookAttrDefault)
                                slice.setLong(this_pos,other_value>=this_value?other_value:this_value);
                            break;
                        case 4://min
                            if(this_value==lookAttrDefault)
                                slice.setLong(this_pos,other_value);
                            else if(other_value!=lookAttrDefault)
                                slice.setLong(this_pos,other_value<=this_value?other_value:this_value);
                            break;
                    }
                }
            }
        }
        state.setSlice(slice);

    }

    /**
     * Emits one inner array per begin position: the index, then endLength+2 counts, then, in a
     * value mode, endLength+1 values converted to double. A closing array of -1s follows.
     */
    @OutputFunction(value = "array(array(double))")
    public static void output(SliceState state, BlockBuilder out) {
        Slice slice = state.getSlice();

        // A group with no input rows returns SQL null.
        if (slice == null) {
            out.appendNull();
        } else {
            // Builds the nested array in a one-column page builder, then copies the finished value
            // into out.
            PageBuilder pageBuilder = new PageBuilder(ImmutableList.of(doubleArrayType));
             BlockBuilder blockBuilder = pageBuilder.getBlockBuilder(0);
            BlockBuilder entryBuilder = blockBuilder.beginBlockEntry();
            int lookAttrAgg = slice.getByte(0);
            int beginLength = slice.getInt(1);
            int endLength = slice.getInt(5);
            int length = (beginLength) * (endLength + 2);
            for (int i = 0; i < beginLength; i++) {
                BlockBuilder arrayBuilder = entryBuilder.beginBlockEntry();
                DOUBLE.writeDouble(arrayBuilder, i);
                int startPos = FLAG_LENGTH + i * (endLength + 2) * 4;
                for (int j = 0; j < endLength + 2; j++) {
                    DOUBLE.writeDouble(arrayBuilder, slice.getInt(startPos + j * 4));
                }
                if (lookAttrAgg >= 0) {
                    if (lookAttrAgg == 1) {
                        int startValuePos = FLAG_LENGTH + beginLength * (endLength + 2) * 4 + LOOKVALUE_LENGTH * i * (endLength + 1);
                        int startUvPos = startValuePos + beginLength * (endLength + 1) * LOOKVALUE_LENGTH;
                        for (int j = 0; j < endLength + 1; j++) {
                            // Average is the long sum times 1.0 divided by the long count, so the
                            // division is in floating point; it is 0 when the count is 0.
                            DOUBLE.writeDouble(arrayBuilder, slice.getLong(startUvPos + j * LOOKVALUE_LENGTH) == 0 ?0: slice.getLong(startValuePos + j * LOOKVALUE_LENGTH)*1.0 / slice.getLong(startUvPos + j * LOOKVALUE_LENGTH));
                        }
                    } else {
                        int startValuePos = FLAG_LENGTH + beginLength * (endLength + 2) * 4 + LOOKVALUE_LENGTH * i * (endLength + 1);
                        for (int j = 0; j < endLength + 1; j++) {
                            // Sum, max and min longs are written as doubles, so a slot that was
                            // never filled outputs the sentinel number.
                            DOUBLE.writeDouble(arrayBuilder, slice.getLong(startValuePos + j * LOOKVALUE_LENGTH));
                        }
                    }
                }
                entryBuilder.closeEntry();
            }
            // Closing array of 1 + (endLength+2) + (endLength+1) entries, all -1; for example, 10
            // entries when endLength=3.
            BlockBuilder arrayBuilder = entryBuilder.beginBlockEntry();
            DOUBLE.writeDouble(arrayBuilder, -1);
            for (int j = 0; j < endLength + 2 + endLength + 1; j++) {
                DOUBLE.writeDouble(arrayBuilder, -1);
            }
            entryBuilder.closeEntry();
            blockBuilder.closeEntry();
            pageBuilder.declarePosition();
            doubleArrayType.writeObject(out, doubleArrayType.getObject(blockBuilder, blockBuilder.getPositionCount() - 1));
        }
    }
}
