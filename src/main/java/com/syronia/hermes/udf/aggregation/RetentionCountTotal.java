/*
 * Computes, per group, which intervals after a begin event saw a return event, with optional
 * look-attribute values, all kept in one flat Slice indexed by interval offset. input creates the
 * slice on the first kept row, taking the lengths and modes from that row, and then sets flags and
 * values in place. combine merges another partial slice flag by flag and value by value, reading
 * lengths from its own header, so both slices must share the same lengths and modes. output reads
 * the header back and folds the flags into at most one inner array of per-offset return marks. The
 * header also keeps the earliest group time and attribute, taken from begin or end rows as
 * groupAttrIndex selects.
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
import io.trino.spi.type.IntegerType;
import io.trino.spi.type.StandardTypes;

import static io.trino.spi.type.DoubleType.DOUBLE;

@AggregationFunction("retention_count_total")
public class RetentionCountTotal extends AggreBase {
    /**
     * Byte offset of the stored beginLength in the header.
     */
    private static final int INDEX_BEGIN = 0;
    private static final int INDEX_END = 1;
    private static final int INDEX_LOOK = 2;
    /**
     * Size in bytes of the fixed header: ints at 0, 4 and 8, a double at 12 to 19, and bytes at 20
     * and 21; every flag and value offset starts after it.
     */
    private static final int FLAG_LENGTH = 22;
    /**
     * Marks a look-value slot that holds no value yet; sums, maxima and minima treat a slot
     * holding it as empty.
     */
    private final static double lookAttrDefault = -1632109958.0;

    @InputFunction
    public static void input(SliceState state,
                             @SqlType("array(integer)") Block indexList,
                             @SqlType(StandardTypes.INTEGER) long xwhen,
                             @SqlType(StandardTypes.INTEGER) long xwhenDiff,
                             @SqlType(StandardTypes.INTEGER) long beginLength,
                             @SqlType(StandardTypes.INTEGER) long endLength,
                             @SqlType(StandardTypes.INTEGER) long groupAttrIndex,
                             @SqlType(StandardTypes.DOUBLE) double groupAttr,
                             @SqlType(StandardTypes.DOUBLE) double lookAttrValue,
                             @SqlType(StandardTypes.INTEGER) long lookAttrAgg
                             // lookattrAgg:0(sum),1(avg),2(number),3(max),4(min)
    )
    {
        // Rows with a negative time or offset add nothing; if every row is skipped the state stays
        // null and output emits null.
        if (xwhen < 0 || xwhenDiff < 0) {
            return;
        }
        Slice slice = state.getSlice();
        if (slice == null) {//init
            // header: beginLength(0) endLength(4) group xwhen(8) group attr(12) groupAttrIndex(20) lookAttrAgg(21)
            // followed by begin flags, end flags and, when lookAttrAgg >= 0, the look attribute values
            if(lookAttrAgg < 0) {
                // Without look aggregation the slice holds the header, beginLength begin flags and
                // beginLength+endLength end flags, 4 bytes each; with beginLength 3 and endLength
                // 2 that is 22 + 12 + 20 = 54 bytes.
                slice = Slices.allocate(FLAG_LENGTH
                        + (int) beginLength * 4
                        + (int) (beginLength + endLength) * 4
                );
            }
            else if(lookAttrAgg == 1) {//for avg compute
                // The avg mode reserves a further (beginLength+endLength) ints after the look
                // values; the flag and look-value offsets are the same as in the other modes.
                slice = Slices.allocate(FLAG_LENGTH
                        + (int) beginLength * 4
                        + (int) (beginLength + endLength) * 4
                        + (int) (beginLength + endLength) * 8
                        + (int) (beginLength + endLength) * 4
                );
            }
            else {
                slice = Slices.allocate(FLAG_LENGTH
                        + (int) beginLength * 4
                        + (int) (beginLength + endLength) * 4
                        + (int) (beginLength + endLength) * 8
                );
                for(int i = 0; i<beginLength + endLength; i++){
                    slice.setDouble(FLAG_LENGTH
                            + (int) beginLength * 4
                            + (int) (beginLength + endLength) * 4
                            + i*8, HASH_INVALID);
                }
            }

            if (lookAttrAgg >= 0) {
                // Sets every look-value slot, one double per interval offset from 0 to
                // beginLength+endLength-1, to the unset mark, so the first value written to a slot
                // replaces it instead of being added to zero.
                for(int i = FLAG_LENGTH
                        + (int) beginLength * 4
                        + (int) (beginLength + endLength) * 4
                        ; i < FLAG_LENGTH + (int) beginLength * 4
                        + (int) (beginLength + endLength) * 4
                        + (int) (beginLength + endLength) * 8
                        ; i+=8){
                            slice.setDouble(i, lookAttrDefault);
                    }
            }
            // Lengths and modes are stored from the first kept row only, while later rows compute
            // offsets from their own arguments, so every row of a group must pass the same
            // beginLength, endLength, groupAttrIndex and lookAttrAgg.
            slice.setInt(INDEX_BEGIN, (int) beginLength);
            slice.setInt(4, (int) endLength);
            // -1 at offset 8 means no group time has been chosen yet; the update tests below check
            // for it first.
            slice.setInt(8, -1);
            slice.setDouble(12, HASH_INVALID);
            slice.setByte(20, (int) groupAttrIndex);
            slice.setByte(21, (int) lookAttrAgg);
        }
        // Set once this row has marked a begin flag, so an end flag set afterwards by the same row
        // can be recorded as 2 instead of 1.
        int isRepeat = 0;
        // Each element of indexList gives this row a role: 0 begin, 1 end, 2 look value. A row may
        // have several roles, and an end only sees a begin that is listed before it.
        for (int i = 0; i < indexList.getPositionCount(); i++) {
            int index = (int) IntegerType.INTEGER.getLong(indexList, i);
            // Begin flags cover only offsets below beginLength; a begin at a larger offset is
            // ignored.
            if(index == 0 && xwhenDiff < beginLength) {
                slice.setInt(FLAG_LENGTH + 4 * (int) xwhenDiff, 1);
                isRepeat = 1;
                // Keeps the earliest row time for the group and, on equal times, the smaller
                // attribute; a row whose attribute is HASH_INVALID never becomes the group.
                // Example: with stored time 5 and attribute 2.0, a row at time 5 with 1.0 replaces
                // it, but a row at time 6 does not.
                if (groupAttrIndex == 0
                        && (slice.getInt(8) == -1
                        || slice.getInt(8) > xwhen
                        || (slice.getDouble(12) != HASH_INVALID
                        && slice.getInt(8) == xwhen
                        && groupAttr < slice.getDouble(12)))
                        && groupAttr != HASH_INVALID) {
                    slice.setInt(8, (int) xwhen);
                    slice.setDouble(12, groupAttr);
                }
            }
            // End flags span offsets 0 to beginLength+endLength-1, because a return can fall up to
            // endLength intervals after the last begin interval.
            if(index == 1 && xwhenDiff >= 0 && xwhenDiff < beginLength+endLength) {
                // 2 marks an end seen so far only on rows that were also begins. A later end-only
                // row overwrites it with 1, and a 1 is never lowered back to 2.
                if(isRepeat == 1 && slice.getInt(FLAG_LENGTH
                        + 4 * (int) beginLength
                        + 4 * (int) xwhenDiff) == 0)  {
                    slice.setInt(FLAG_LENGTH
                            + 4 * (int) beginLength
                            + 4 * (int) xwhenDiff, 2);
                }
                else {
                    slice.setInt(FLAG_LENGTH
                            + 4 * (int) beginLength
                            + 4 * (int) xwhenDiff, 1);
                }
                // Same earliest-time and smaller-attribute rule as for begins, but driven by end
                // rows.
                if (groupAttrIndex == 1 && (slice.getInt(8) == -1
                        || slice.getInt(8) > xwhen
                        || (slice.getDouble(12) != HASH_INVALID
                        && slice.getInt(8) == xwhen
                        && groupAttr < slice.getDouble(12)))
                        && groupAttr != HASH_INVALID) {
                    slice.setInt(8, (int) xwhen);
                    slice.setDouble(12, groupAttr);
                }
            }
            // A value equal to the unset mark is no value and changes nothing.
            if(lookAttrAgg >= 0 && index == 2 && xwhenDiff >=0 && xwhenDiff < beginLength+endLength && lookAttrValue != lookAttrDefault) {//aggregate the look attribute value per interval
                // Look slots follow the header, the beginLength begin flags and the
                // beginLength+endLength end flags, with 8 bytes per interval offset.
                int this_pos = FLAG_LENGTH + 4 * (int) (beginLength + endLength)
                                + 4 * (int) beginLength
                + 8 * (int) xwhenDiff;
                // Sum: the first value replaces the unset mark, and later values are added to it.
                if(lookAttrAgg == 0) {
                    slice.setDouble(this_pos, slice.getDouble(this_pos) != lookAttrDefault ?
                            slice.getDouble(this_pos) + lookAttrValue : lookAttrValue);
                }
                else if(lookAttrAgg == 3) {
                    // Max keeps the larger of the stored and incoming values, and the min branch
                    // below keeps the smaller; in both, an unset slot simply takes the incoming
                    // value.
                    if(slice.getDouble(this_pos) == lookAttrDefault)
                        slice.setDouble(this_pos, lookAttrValue);
                    else slice.setDouble(this_pos, lookAttrValue >= slice.getDouble(this_pos) ? lookAttrValue : slice.getDouble(this_pos));
                }
                else if(lookAttrAgg == 4) {
                    if(slice.getDouble(this_pos) == lookAttrDefault)
                        slice.setDouble(this_pos, lookAttrValue);
                    else slice.setDouble(this_pos, lookAttrValue <= slice.getDouble(this_pos) ? lookAttrValue : slice.getDouble(this_pos));
                }

            }
        }
    	// On later rows the slice is the same object, but the first row's new allocation must be
    	// handed to the state.
    	state.setSlice(slice);
    }


    /**
     * Merges the other slice into this one in place; an empty state just takes the other slice.
     */
    @CombineFunction
    public static void combine(SliceState state, SliceState otherState) {
        Slice slice = state.getSlice();
        Slice otherSlice = otherState.getSlice();
        
        if (slice != null) {
	        // Lengths and mode come from this slice's header, and the other slice is read at the
	        // same offsets, so both must share them.
	        int beginLength = slice.getInt(INDEX_BEGIN);
	        int endLength = slice.getInt(4);
            int lookArrLength = (beginLength+endLength)*8;
            int tmpLength = beginLength * 4+(beginLength+endLength)*4;
            int lookAttrAgg = slice.getByte(21);
	        int index;
	        
	        // Takes the other group time and attribute when this one is unset, when the other is
	        // set and earlier, or when times are equal, both attributes are valid and the other is
	        // smaller. Example: this 7/3.0 and other 4/9.0 gives 4/9.0.
	        if (slice.getInt(8) == -1
	        	||(slice.getInt(8) > otherSlice.getInt(8) && otherSlice.getInt(8)>=0)
	            || (slice.getInt(8) == otherSlice.getInt(8) 
	            		&& slice.getDouble(12) != HASH_INVALID && otherSlice.getDouble(12) != HASH_INVALID 
	            		&& slice.getDouble(12) > otherSlice.getDouble(12))) 
	        {
		        slice.setInt(8, otherSlice.getInt(8));
		        slice.setDouble(12, otherSlice.getDouble(12));
	        }

            // With look values present, the last (beginLength+endLength)*8 bytes are left out of
            // this int-by-int flag merge.
            int loopLength = lookAttrAgg >= 0 ? slice.length() - lookArrLength : slice.length();
            for (index = FLAG_LENGTH; index < loopLength; index+=4) {
                // Per-flag merge rule: 0 takes the other value, 1 stays 1, and 2 becomes 1 when
                // the other is 1 or 2 but otherwise stays 2. Examples: (0,2)→2, (2,1)→1, (2,2)→1,
                // (2,0)→2, (1,0)→1.
                if(slice.getInt(index) == 0 || (slice.getInt(index) == 2 && otherSlice.getInt(index) == 1)) {
                    slice.setInt(index, otherSlice.getInt(index));
                }
                else if(slice.getInt(index) == 2 && otherSlice.getInt(index) == 2) {
                    slice.setInt(index, 1);
                }
            }
            if(lookAttrAgg >= 0){
                // Look slots start after the header and all flags, one double per interval offset,
                // and are merged according to the stored mode.
                for(index = FLAG_LENGTH + tmpLength; index < FLAG_LENGTH + tmpLength + lookArrLength; index += 8) {
                    switch (lookAttrAgg) {
                        case 0:
                            // Sum: when at least one side is set, an unset side counts as 0, so
                            // unset + 4.0 gives 4.0 and 2.5 + 4.0 gives 6.5; two unset sides stay
                            // unset.
                            if(!(slice.getDouble(index) == lookAttrDefault && otherSlice.getDouble(index) == lookAttrDefault)) {
                                if(slice.getDouble(index) == lookAttrDefault && otherSlice.getDouble(index) == lookAttrDefault)
                                {;}
                                else
                                    slice.setDouble(index, (slice.getDouble(index) != lookAttrDefault ? slice.getDouble(index) : 0)
                                            + (otherSlice.getDouble(index) != lookAttrDefault ? otherSlice.getDouble(index) : 0));
                            }
                            break;
                        case 3:
                            // Max: a set value wins over an unset one, otherwise the larger is
                            // kept; case 4 keeps the smaller in the same way.
                            if(slice.getDouble(index) == lookAttrDefault && otherSlice.getDouble(index) != lookAttrDefault)
                                slice.setDouble(index, otherSlice.getDouble(index));
                            else if(slice.getDouble(index) != lookAttrDefault && otherSlice.getDouble(index) == lookAttrDefault)
                                slice.setDouble(index, slice.getDouble(index));
                            else if(slice.getDouble(index) == lookAttrDefault && otherSlice.getDouble(index) == lookAttrDefault)
                                slice.setDouble(index, slice.getDouble(index));
                            else slice.setDouble(index, slice.getDouble(index) > otherSlice.getDouble(index)? slice.getDouble(index):otherSlice.getDouble(index));
                            break;
                        case 4:
                            if(slice.getDouble(index) == lookAttrDefault && otherSlice.getDouble(index) != lookAttrDefault)
                                slice.setDouble(index, otherSlice.getDouble(index));
                            else if(slice.getDouble(index) != lookAttrDefault && otherSlice.getDouble(index) == lookAttrDefault)
                                slice.setDouble(index, slice.getDouble(index));
                            else if(slice.getDouble(index) == lookAttrDefault && otherSlice.getDouble(index) == lookAttrDefault)
                                slice.setDouble(index, slice.getDouble(index));
                            else slice.setDouble(index, slice.getDouble(index) < otherSlice.getDouble(index)?
                                    slice.getDouble(index):otherSlice.getDouble(index));
                            break;
                        // Other modes keep this slice's slot unchanged.
                        default:
                            break;
                    }
                }
            }

            state.setSlice(slice);
        }
        else state.setSlice(otherSlice);
    }

    /**
     * Emits null when no row was kept; otherwise emits an outer array holding at most one inner
     * array, which is empty when no begin flag is set.
     */
    @OutputFunction("array(array(double))")
    public static void output(SliceState state, BlockBuilder out) {
        Slice slice = state.getSlice();

        if (slice == null) {
            out.appendNull();
            return;
        }
        
       	int beginLength = slice.getInt(INDEX_BEGIN);
    	int endLength = slice.getInt(4);
        double attrCode = slice.getDouble(12);
        int groupAttrIndex = slice.getByte(20);
        int lookAttrAgg = slice.getByte(21);

        // A one-column PageBuilder of doubleArrayType is scratch space for building the nested
        // array, which is then copied into out.
        PageBuilder pageBuilder = new PageBuilder(ImmutableList.of(doubleArrayType));
        BlockBuilder blockBuilder = pageBuilder.getBlockBuilder(0);
        BlockBuilder entryBuilder = blockBuilder.beginBlockEntry();


        // Without grouping, element 0 is -1 and elements 1 to endLength+1 mark whether any return
        // fell j intervals after some begin interval. With look aggregation, a second run of
        // endLength+1 slots holds the look result for each j.
        if(groupAttrIndex < 0) {
            // With endLength 2 this gives 4 elements without look values and 7 with them.
            double[] togetherArr = new double[lookAttrAgg >= 0 ? 1 + (endLength + 1) * 2: 1+(endLength + 1)];
            togetherArr[0] = -1;
            boolean showTogether = false;
            if(lookAttrAgg >= 0){
                for(int i = 1 + (endLength + 1); i < togetherArr.length; i++) {
                    togetherArr[i] = -1632109958.0;
                }
            }

            // For each begin interval i that has its flag set, an end flag at interval i+j sets
            // mark j+1 to 1. Example: beginLength 2, endLength 1, begin flags [1,0] and end flags
            // [2,1,0] give i=0, j=0 skipped because of the 2, j=1 set, so the result is [-1, 0,
            // 1].
            for (int i = 0; i < beginLength; i++) {
                if (slice.getInt(FLAG_LENGTH + i * 4) != 0) {
                    showTogether = true;
                    for (int j = 0; j <= endLength; j++) {
                        // A 2 at j=0 means the end in that interval came only from rows that were
                        // also begins, so it does not count as a return; at j>0 a 2 does count.
                        if ((!(j == 0 && slice.getInt(FLAG_LENGTH + beginLength * 4 + (i + j) * 4) == 2))
                                && slice.getInt(FLAG_LENGTH + beginLength * 4 + (i + j) * 4) > 0
                                && togetherArr[j + 1] == 0) {
                            togetherArr[j + 1] = 1;
                        }
                    }

                    // Look values are read at interval i+j for each begin interval i, so one
                    // interval can feed several j. Example: beginLength 2, endLength 1, both begin
                    // flags set and values [a,b,c] make the sum j=0 a+b and j=1 b+c.
                    if(lookAttrAgg >= 0) {
                        for (int j = 0; j <= endLength; j++) {
                            double lookValues = slice.getDouble(FLAG_LENGTH + beginLength * 4 + (beginLength + endLength) * 4
                                    + (i + j) * 8);
                            switch (lookAttrAgg) {
                                //lookattrAgg:0(sum),1(avg),2(number),3(max),4(min)
                                case 0:
                                    if (lookValues != lookAttrDefault) {
                                        if (togetherArr[j + 1 + (endLength + 1)] == -1632109958.0) {
                                            togetherArr[j + 1 + (endLength + 1)] = lookValues;
                                        } else {
                                            togetherArr[j + 1 + (endLength + 1)] = togetherArr[j + 1 + (endLength + 1)] + lookValues;
                                        }
                                    }
                                    break;
                                case 3:
                                    if (lookValues != lookAttrDefault && togetherArr[j + 1 + (endLength + 1)] == -1632109958.0) {
                                        togetherArr[j + 1 + (endLength + 1)] = lookValues;
                                    } else if (lookValues != lookAttrDefault && togetherArr[j + 1 + (endLength + 1)] < lookValues) {
                                        togetherArr[j + 1 + (endLength + 1)] = lookValues;
                                    }
                                    break;
                                case 4:
                                    if (lookValues != lookAttrDefault && togetherArr[j + 1 + (endLength + 1)] == -1632109958.0) {
                                        togetherArr[j + 1 + (endLength + 1)] = lookValues;
                                    } else if (lookValues != lookAttrDefault && togetherArr[j + 1 + (endLength + 1)] > lookValues) {
                                        togetherArr[j + 1 + (endLength + 1)] = lookValues;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }

            }

            // The inner array is written only when some begin flag is set; otherwise the outer
            // array stays empty.
            if (showTogether) {
                BlockBuilder arrayBuilder = entryBuilder.beginBlockEntry();
                for (int i = 0; i < togetherArr.length; i++) {
                    DOUBLE.writeDouble(arrayBuilder, togetherArr[i]);
                }
                entryBuilder.closeEntry();
            }
        }
        else {//grouped by attribute: the first element holds the group attribute value
            // Grouped output: element 0 is the stored group attribute, or the unset mark if the
            // attribute equals that mark, followed by the same endLength+1 return marks. Look
            // values are not written here.
            double[] togetherArr = new double[1 + (endLength + 1)];
            togetherArr[0] = lookAttrDefault;
            boolean flag = false;
            for (int i = 0; i < beginLength; i++) {
                if (slice.getInt(FLAG_LENGTH + i * 4) != 0) {
                    flag = true;
                    if (togetherArr[0] == lookAttrDefault && attrCode != lookAttrDefault) togetherArr[0] = attrCode;
                    for (int j = 0; j <= endLength; j++) {
                        if ((!(j == 0 && slice.getInt(FLAG_LENGTH + beginLength * 4 + (i + j) * 4) == 2))
                                && slice.getInt(FLAG_LENGTH + beginLength * 4 + (i + j) * 4) > 0
                                && togetherArr[j + 1] == 0) {
                            togetherArr[j + 1] = 1;
                        }
                    }
                }
            }
            if (flag) {
                BlockBuilder arrayBuilder = entryBuilder.beginBlockEntry();
                for (int i = 0; i < togetherArr.length; i++) {
                    DOUBLE.writeDouble(arrayBuilder, togetherArr[i]);
                }
                entryBuilder.closeEntry();
            }
        }

        // Closes the outer array as the page's single position and then copies that value into
        // out.
        blockBuilder.closeEntry();
        pageBuilder.declarePosition();
        doubleArrayType.writeObject(out, doubleArrayType.getObject(blockBuilder, blockBuilder.getPositionCount() - 1));
    }

}
