/*
 * Accumulates, in one flat byte slice held by SliceState, a grid of counts for each begin position
 * and each end offset, and can also keep a sum, average, max or min of an attached double value
 * per cell. input allocates and lays out the slice on the first row, then adds to counters for
 * every begin position whose flag is nonzero. combine merges a partial slice into this one cell by
 * cell, and output turns the slice into an array of double arrays. combine and output take the
 * grid size from the header that input writes (mode byte, beginLength, endLength), so all partial
 * states must share one layout.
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

@AggregationFunction(value = "retention_sum_simple")
public class RetentionSumSimple extends AggreBase{
    /**
     * Width in bytes of each value slot, which is sized to hold a double.
     */
    private  static final int LOOKVALUE_LENGTH=8;
    /**
     * Sentinel that marks a value slot as empty. An empty slot is overwritten by the next value
     * instead of being merged with it, and an incoming value equal to the sentinel is never merged
     * into a filled slot.
     */
    private static final int lookAttrDefault=-1632109958;
     /**
      * Header size: the mode byte at offset 0, beginLength as an int at 1 and endLength as an int
      * at 5. The count region starts right after it.
      */
     private static final int FLAG_LENGTH=9;
    /**
     * Reads indexList as follows: begin flags at 0..beginLength-1; for begin row b, end flags at
     * b+beginLength+e for e in 0..endLength; in a value mode, the attached value at
     * b+beginLength+e+beginLength+endLength. A negative lookAttrAgg keeps counts only, and 0, 1, 3
     * and 4 pick sum, avg, max and min.
     */
    @InputFunction
    public static void input(SliceState state, @SqlType(value = "array(double)") Block indexList,
                             @SqlType(value = "integer") long beginLength,@SqlType(value = "integer") long endLength,
                             @SqlType(value = "integer") long lookAttrAgg) {
        //lookAttrAgg,beginLength,endLength,count(beginLength *(endLength+2)),lookValue(beginLength *(endLength+1))
        Slice slice = state.getSlice();

        if (slice == null) {
            // Size for beginLength=2, endLength=3: counts take 4*2*5=40 bytes, plus the 9-byte
            // header, for 49. A value mode adds 2*4*8=64 bytes for 113, and avg adds a second
            // 64-byte block of per-slot value counts for 177.
            int maxLength = 4 * (int)beginLength * ((int) endLength + 2) + FLAG_LENGTH;
                    if(lookAttrAgg>=0){
                      maxLength+=(int)beginLength*((int)endLength+1)*LOOKVALUE_LENGTH;
                      if(lookAttrAgg==1)
                           maxLength+=(int)beginLength*((int)endLength+1)*LOOKVALUE_LENGTH;
                    }
            // Slices.allocate zero-fills, so every count, and the avg count block, starts at 0
            // without an explicit loop.
            slice = Slices.allocate(maxLength);
            // The mode is stored as one byte, so it must fit in a signed byte; getByte reads it
            // back signed, so negative modes stay negative.
            slice.setByte(0,(int)lookAttrAgg);
            slice.setInt(1,(int)beginLength);
            slice.setInt(5,(int)endLength);
            if(lookAttrAgg>=0)
            {
                // Marks every value slot as empty; the avg count block that follows is left at
                // zero.
                for (int i=0;i<beginLength*((int)endLength+1);i++){
                    slice.setDouble(FLAG_LENGTH+4*(int)beginLength*((int)endLength+2)+i*LOOKVALUE_LENGTH,lookAttrDefault);
                }
            }
        }
        // The loops and offsets use this call's arguments, but the slice size was fixed by the
        // first row. Each row must therefore pass the same beginLength, endLength and lookAttrAgg
        // as the first.
        for (int indexBegin = 0; indexBegin < beginLength; indexBegin++) {
            if (DOUBLE.getDouble(indexList, indexBegin)==0) {
                continue;
            }else {
                // Row b of the count region starts at 9 + b*(endLength+2)*4; for example, with
                // endLength=3, row 1 starts at byte 29. Slot 0 of a row counts the rows whose
                // begin flag at that position was nonzero.
                if(lookAttrAgg<0) {
                    //count+1
                    int startPosition = FLAG_LENGTH+indexBegin * ((int) endLength + 2) * 4;
                    slice.setInt(startPosition, slice.getInt(startPosition) + 1);
                    // End offset e is counted at 4*(e+1) within the row, after the start count. A
                    // flag of 1 counts at any e, while a flag of 2 counts only for e>0, so a 2 at
                    // e=0 is ignored.
                    for (int indexEnd = 0; indexEnd < endLength+1; indexEnd++) {
                        if (DOUBLE.getDouble(indexList, indexBegin + (int) beginLength + indexEnd) == 1){
                            slice.setInt(startPosition + indexEnd * 4+4, slice.getInt(startPosition + indexEnd * 4+4) + 1);
                        }
                        if(DOUBLE.getDouble(indexList, indexBegin + (int) beginLength + indexEnd) == 2&&indexEnd>0){
                            slice.setInt(startPosition + indexEnd * 4+4, slice.getInt(startPosition + indexEnd * 4+4) + 1);
                        }
                    }
                } else{
                    int startPosition = FLAG_LENGTH+indexBegin * ((int) endLength + 2) * 4;
                    // Value slots for row b begin after the whole count region, with endLength+1
                    // slots per row; for example, with beginLength=2 and endLength=3, row 1 begins
                    // at 49 + 8*4 = 81.
                    int startPositionValue=FLAG_LENGTH+4*(int)beginLength*((int)endLength+2)+LOOKVALUE_LENGTH*(indexBegin*((int)endLength+1));
                    //count+1
                    slice.setInt(startPosition, slice.getInt(startPosition) + 1);
                    for (int indexEnd = 0; indexEnd < endLength+1; indexEnd++) {
                        // Uses the same counting rule as the counts-only branch; in addition, each
                        // matching end flag folds this row's value for that offset into its slot.
                        if (DOUBLE.getDouble(indexList, indexBegin + (int) beginLength + indexEnd) == 1
                                || DOUBLE.getDouble(indexList, indexBegin + (int) beginLength + indexEnd) == 2&&indexEnd>0){
                            slice.setInt(startPosition + indexEnd * 4 +4, slice.getInt(startPosition + indexEnd * 4+4) + 1);
                            int thisValuePos=startPositionValue+indexEnd*LOOKVALUE_LENGTH;
                            Double lookAttrValue =  DOUBLE.getDouble(indexList, indexBegin+(int)beginLength+indexEnd+(int)beginLength+(int)endLength);
                            switch ((int) lookAttrAgg) {
                                case 0://sum
                                    // Sum: an empty slot takes the value as it is; otherwise the
                                    // value is added, unless it equals the sentinel.
                                    if(slice.getDouble(thisValuePos)==lookAttrDefault)
                                        slice.setDouble(thisValuePos,lookAttrValue);
                                    else if(lookAttrValue!=lookAttrDefault)
                                    slice.setDouble(thisValuePos, slice.getDouble(thisValuePos) + lookAttrValue);
                                    break;
                                case 1://avg
                                     // Avg keeps the running sum in the value slot and, at the
                                     // same index one value block further on, the number of values
                                     // added to it; output divides the two.
                                     int thisVvPos=thisValuePos+ (int)beginLength*((int)endLength+1)*LOOKVALUE_LENGTH;
                                    if(slice.getDouble(thisValuePos)==lookAttrDefault) {
                                        slice.setDouble(thisValuePos, lookAttrValue);
                                        if(lookAttrValue!=lookAttrDefault)
                                        slice.setDouble(thisVvPos,1);
                                    }else if(lookAttrValue!=lookAttrDefault) {
                                        slice.setDouble(thisValuePos, slice.getDouble(thisValuePos) + lookAttrValue);
                                        slice.setDouble(thisVvPos, slice.getDouble(thisVvPos) + 1);
                                    }
                                    break;
                                // Max and min keep the larger or the smaller value, and an empty
                                // slot simply takes the incoming one.
                                case 3://max
                                    if(slice.getDouble(thisValuePos)==lookAttrDefault)
                                        slice.setDouble(thisValuePos,lookAttrValue);
                                    else if(lookAttrValue!=lookAttrDefault)
                                    slice.setDouble(thisValuePos,lookAttrValue>=slice.getDouble(thisValuePos)?lookAttrValue:slice.getDouble(thisValuePos));
                                    break;
                                case 4://min
                                    if(slice.getDouble(thisValuePos)==lookAttrDefault)
                                        slice.setDouble(thisValuePos,lookAttrValue);
                                    else if(lookAttrValue!=lookAttrDefault)
                                    slice.setDouble(thisValuePos,lookAttrValue<=slice.getDouble(thisValuePos)?lookAttrValue:slice.getDouble(thisValuePos));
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
     * Merges otherState into state in place. A null state adopts the other slice; otherwise the
     * grid size comes from this slice's header, and the other slice is read at the same offsets.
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
            // Adds every count int elementwise, start counts and end counts alike, over
            // beginLength*(endLength+2) ints.
            for (int i = 0; i < length; i++) {
                slice.setInt(i * 4 + FLAG_LENGTH, otherSlice.getInt(i * 4 + FLAG_LENGTH) +  slice.getInt(i * 4 + FLAG_LENGTH));
            }
            if(lookAttrAgg>=0){
                int valueLength=beginLength*(endLength+1);
                for(int i=0;i<valueLength;i++){
                    int this_pos=FLAG_LENGTH+4*(beginLength)*(endLength+2)+i*LOOKVALUE_LENGTH;
                    Double this_value=slice.getDouble(this_pos);
                    Double other_value=otherSlice.getDouble(this_pos);
                    switch (lookAttrAgg) {
                        case 0://sum
                            // An empty slot takes the other side's value even if that value is
                            // itself the sentinel, so merging two empty slots leaves the slot
                            // empty.
                            if(this_value==lookAttrDefault)
                                slice.setDouble(this_pos,other_value);
                            else if(other_value!=lookAttrDefault)
                            slice.setDouble(this_pos,this_value+other_value);
                            break;
                        case 1://avg
                            int thisVvPos=this_pos+beginLength*(endLength+1)*LOOKVALUE_LENGTH;
                            // The per-slot value counts are added alongside the sums, so each
                            // partial result is weighted by how many values it saw; for example,
                            // 10 over 2 merged with 5 over 1 gives 15 over 3, an average of 5.
                            if(this_value==lookAttrDefault) {
                                slice.setDouble(this_pos, other_value);
                                slice.setDouble(thisVvPos,otherSlice.getDouble(thisVvPos));
                            }else if(other_value!=lookAttrDefault) {
                                slice.setDouble(this_pos, this_value + other_value);
                                slice.setDouble(thisVvPos,slice.getDouble(thisVvPos)+otherSlice.getDouble(thisVvPos));
                            }
                            break;
                        case 3://max
                            if(this_value==lookAttrDefault)
                                slice.setDouble(this_pos,other_value);
                            else if(other_value!=lookAttrDefault)
                            slice.setDouble(this_pos,other_value>=this_value?other_value:this_value);
                            break;
                        case 4://min
                            if(this_value==lookAttrDefault)
                                slice.setDouble(this_pos,other_value);
                            else if(other_value!=lookAttrDefault)
                            slice.setDouble(this_pos,other_value<=this_value?other_value:this_value);
                            break;
                    }
                }
            }
        }
        state.setSlice(slice);

    }

    /**
     * Emits one inner array per begin position: its index, then its endLength+2 counts, then, in a
     * value mode, endLength+1 value entries. A final array of -1s ends the list; for example, with
     * endLength=3, a value-mode row and that final array each hold 10 doubles.
     */
    @OutputFunction(value = "array(array(double))")
    public static void output(SliceState state, BlockBuilder out) {
        Slice slice = state.getSlice();

        // No row reached this group, so the result is SQL null.
        if (slice==null) {
            out.appendNull();

        }else {
            // The nested array is built in a one-column page builder, then copied into out as a
            // single object.
            PageBuilder pageBuilder = new PageBuilder(ImmutableList.of(doubleArrayType));
            BlockBuilder blockBuilder = pageBuilder.getBlockBuilder(0);
            BlockBuilder entryBuilder = blockBuilder.beginBlockEntry();
            int lookAttrAgg=slice.getByte(0);
            int beginLength = slice.getInt(1);
            int endLength = slice.getInt(5);
            int length=(beginLength) * (endLength+2);
            for (int i = 0; i < beginLength; i++) {
                BlockBuilder arrayBuilder = entryBuilder.beginBlockEntry();
                DOUBLE.writeDouble(arrayBuilder, i);
                int startPos = FLAG_LENGTH+i * (endLength + 2) * 4;
                for (int j = 0; j <endLength+2 ; j++) {
                    DOUBLE.writeDouble(arrayBuilder, slice.getInt(startPos + j * 4));
                }
                if(lookAttrAgg>=0){
                    if(lookAttrAgg==1)
                    {
                        int startValuePos = FLAG_LENGTH+beginLength *(endLength+2)*4+ LOOKVALUE_LENGTH*i*(endLength + 1);
                        int startUvPos=startValuePos + beginLength *(endLength + 1)*LOOKVALUE_LENGTH;
                        for (int j = 0; j <endLength+1 ; j++) {
                            // Each slot's average is its sum divided by its count, or 0 when no
                            // value was counted, which also covers empty slots.
                            DOUBLE.writeDouble(arrayBuilder, slice.getDouble(startUvPos+j*LOOKVALUE_LENGTH)==0?0:slice.getDouble(startValuePos+j*LOOKVALUE_LENGTH)*1.0/slice.getDouble(startUvPos + j * LOOKVALUE_LENGTH));
                        }
                    }
                    else {
                        int startValuePos = FLAG_LENGTH+beginLength *(endLength+2)*4+ LOOKVALUE_LENGTH*i*(endLength + 1);
                        for (int j = 0; j <endLength+1 ; j++) {
                            // Sum, max and min slots are written as stored, so a slot that never
                            // got a value outputs the sentinel number.
                            DOUBLE.writeDouble(arrayBuilder, slice.getDouble(startValuePos + j * LOOKVALUE_LENGTH));
                        }
                    }
                }
                entryBuilder.closeEntry();
            }
            // Final array: 1 + (endLength+2) + (endLength+1) entries, all -1.
            BlockBuilder arrayBuilder = entryBuilder.beginBlockEntry();
            DOUBLE.writeDouble(arrayBuilder, -1);
            for (int j = 0; j < endLength+2+endLength+1; j++) {
                DOUBLE.writeDouble(arrayBuilder, -1);
            }
            entryBuilder.closeEntry();
            blockBuilder.closeEntry();
            pageBuilder.declarePosition();
            doubleArrayType.writeObject(out,  doubleArrayType.getObject(blockBuilder, blockBuilder.getPositionCount() - 1));
        }
    }

}
