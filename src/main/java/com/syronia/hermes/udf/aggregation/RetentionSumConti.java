/*
 * Trino aggregation that counts, for each start group, how many input rows hit that group and how
 * many of those stay retained (or, with isLoss 1, stay lost) at each later offset, and can also
 * merge an extra per-offset value by sum, average, max or min. All state lives in one flat slice:
 * a 9-byte header written on the first input, then beginLength rows of endLength+2 int counters,
 * then an area of double values and, in average mode, a second double area of counts. Input fills
 * the slice, combine adds partial slices of the same layout, and output turns the slice into one
 * array per start group plus a trailing row of -1.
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
import io.trino.spi.type.DoubleType;
import io.trino.spi.type.StandardTypes;

@AggregationFunction("retention_sum_conti")
public class RetentionSumConti extends AggreBase {

    /**
     * Byte width of one double slot in the value and count areas.
     */
    private final static int LOOKVALUE_LENGTH = 8;
    /**
     * Sentinel written into every value slot at allocation to mark it as not yet set; a slot still
     * holding it is overwritten by the next value instead of merged with it, and an incoming value
     * equal to it is ignored once the slot is set.
     */
    private final static int lookAttrDefault = -1632109958;
    // lookAttrAgg byte + beginLength int + endLength int
    private final static int FLAG_LENGTH = 9;

    /**
     * Folds one row into the state. indexList holds beginLength start flags, then end flags read
     * at beginLength + indexBegin + indexEnd, so each start group sees a window of endLength+1
     * offsets shifted by its own index, then look values at that position plus beginLength +
     * endLength. A negative lookAttrAgg disables values, and isLoss picks retention or loss
     * counting.
     */
    @InputFunction
    public static void input(SliceState state,
                             @SqlType("array(double)") Block indexList,
                             @SqlType(StandardTypes.INTEGER) long beginLength,
                             @SqlType(StandardTypes.INTEGER) long endLength,
                             @SqlType(StandardTypes.INTEGER) long lookAttrAgg,
                             @SqlType(StandardTypes.INTEGER) long isLoss) {
        Slice slice = state.getSlice();
        if (slice == null) {
            // Size is fixed by the first row's lengths, so later rows must use the same
            // beginLength and endLength. Example: beginLength 2 and endLength 3 give 9 + 2*5*4 =
            // 49 bytes of header and counters, plus 2*4*8 = 64 for values (113) when lookAttrAgg
            // is non-negative, and another 64 for the count area (177) when it is 1.
            int maxLength = FLAG_LENGTH + (int) beginLength * ((int) endLength + 2) * INTEGER_LENGTH;
            if (lookAttrAgg >= 0) {
                maxLength += (int) beginLength * ((int) endLength + 1) * LOOKVALUE_LENGTH;
                if (lookAttrAgg == 1) {
                    maxLength += (int) beginLength * ((int) endLength + 1) * LOOKVALUE_LENGTH;
                }
            }

            slice = Slices.allocate(maxLength);
            // Header layout: mode byte at 0, beginLength at 1, endLength at 5; combine and output
            // read the layout only from here.
            slice.setByte(0, (int) lookAttrAgg);
            slice.setInt(1, (int) beginLength);
            slice.setInt(5, (int) endLength);
            // Only value slots get the sentinel; counters and the average-mode count area keep the
            // zeroes of the fresh allocation.
            if (lookAttrAgg >= 0)
                for (int i = 0; i < beginLength * ((int) endLength + 1); i++) {
                    slice.setDouble(FLAG_LENGTH + (int) beginLength * ((int) endLength + 2) * INTEGER_LENGTH + i * LOOKVALUE_LENGTH, lookAttrDefault);
                }
        }
        for (int indexBegin = 0; indexBegin < beginLength; indexBegin++) {
            // A start group counts only when its flag is nonzero; slot 0 of its row counts such
            // rows, and slots 1..endLength+1 count offsets 0..endLength.
            if (DoubleType.DOUBLE.getDouble(indexList, indexBegin) != 0) {
                if (lookAttrAgg < 0) {
                    // Row of endLength+2 ints for this group; with endLength 3, group 1 starts at
                    // byte 9 + 1*5*4 = 29.
                    int startPosition = indexBegin * ((int) endLength + 2) * INTEGER_LENGTH + FLAG_LENGTH;
                    slice.setInt(startPosition, slice.getInt(startPosition) + 1);
                    for (int indexEnd = 0; indexEnd < endLength + 1; indexEnd++) {
                        // With isLoss 0 the walk counts consecutive nonzero end flags from offset
                        // 0 and stops at the first zero, so flags 1,1,0,1 count offsets 0 and 1
                        // only; a flag of 2 at offset 0 stops it before anything is counted. With
                        // isLoss 1 offset 0 is skipped and offsets are counted while the flag is
                        // not positive. Any other isLoss counts every offset.
                        if (isLoss == 0 && DoubleType.DOUBLE.getDouble(indexList, indexBegin + (int) beginLength + indexEnd) == 0) break;
                        if (isLoss == 0 && indexEnd == 0 && DoubleType.DOUBLE.getDouble(indexList, indexBegin + (int) beginLength + indexEnd) == 2)
                            break;
                        if (isLoss == 1 && indexEnd > 0 && DoubleType.DOUBLE.getDouble(indexList, indexBegin + (int) beginLength + indexEnd) > 0)
                            break;
                        if (isLoss == 1 && indexEnd == 0) continue;
                        // The offset counter sits one int after the row's start-group counter.
                        slice.setInt(startPosition + indexEnd * INTEGER_LENGTH + INTEGER_LENGTH, slice.getInt(startPosition + indexEnd * INTEGER_LENGTH + INTEGER_LENGTH) + 1);
                    }
                } else {
                    // Same walk as the branch above, plus merging the look value of every counted
                    // offset into this group's value slot.
                    int startPosition = indexBegin * ((int) endLength + 2) * INTEGER_LENGTH + FLAG_LENGTH;
                    // Value slots follow all counters, endLength+1 per start group.
                    int startPositionValue = FLAG_LENGTH + (int) beginLength * ((int) endLength + 2) * INTEGER_LENGTH + (indexBegin) * ((int) endLength + 1) * LOOKVALUE_LENGTH;
                    slice.setInt(startPosition, slice.getInt(startPosition) + 1);
                    for (int indexEnd = 0; indexEnd < endLength + 1; indexEnd++) {
                        if (isLoss == 0 && DoubleType.DOUBLE.getDouble(indexList, indexBegin + (int) beginLength + indexEnd) == 0) break;
                        if (isLoss == 0 && indexEnd == 0 && DoubleType.DOUBLE.getDouble(indexList, indexBegin + (int) beginLength + indexEnd) == 2)
                            break;
                        if (isLoss == 1 && indexEnd > 0 && DoubleType.DOUBLE.getDouble(indexList, indexBegin + (int) beginLength + indexEnd) > 0)
                            break;
                        if (isLoss == 1 && indexEnd == 0) continue;
                        slice.setInt(startPosition + indexEnd * INTEGER_LENGTH + INTEGER_LENGTH, slice.getInt(startPosition + indexEnd * INTEGER_LENGTH + INTEGER_LENGTH) + 1);
                        int thisValuePos = startPositionValue + indexEnd * LOOKVALUE_LENGTH;
                        Double lookAttrValue = DoubleType.DOUBLE.getDouble(indexList, indexBegin + (int) beginLength + indexEnd + (int) beginLength + (int) endLength);
                        // Mode 0 sums, 1 sums and counts for an average, 3 keeps the maximum and 4
                        // the minimum; any other mode leaves the slot unchanged.
                        switch ((int) lookAttrAgg) {
                            case 0:
                                if (slice.getDouble(thisValuePos) == lookAttrDefault) {
                                    slice.setDouble(thisValuePos, lookAttrValue);
                                } else {
                                    if (lookAttrValue != lookAttrDefault)
                                        slice.setDouble(thisValuePos, slice.getDouble(thisValuePos) + lookAttrValue);
                                }
                                break;
                            case 1:
                                // The count slot lies one whole value area past its value slot and
                                // counts only non-sentinel values, so output can divide sum by
                                // count.
                                int thisVvPos = thisValuePos + (int) beginLength * ((int) endLength + 1) * LOOKVALUE_LENGTH;
                                if (slice.getDouble(thisValuePos) == lookAttrDefault) {
                                    slice.setDouble(thisValuePos, lookAttrValue);
                                    if(lookAttrValue != lookAttrDefault)
                                        slice.setDouble(thisVvPos, 1);
                                } else {
                                    if (lookAttrValue != lookAttrDefault){
                                            slice.setDouble(thisValuePos, slice.getDouble(thisValuePos) + lookAttrValue);
                                            slice.setDouble(thisVvPos, slice.getDouble(thisVvPos) + 1);
                                    }
                                }
                                break;
                            case 3:
                                if (slice.getDouble(thisValuePos) == lookAttrDefault) {
                                    slice.setDouble(thisValuePos, lookAttrValue);
                                } else {
                                    if (lookAttrValue != lookAttrDefault)
                                        slice.setDouble(thisValuePos, (lookAttrValue >= slice.getDouble(thisValuePos) ? lookAttrValue : slice.getDouble(thisValuePos)));
                                }
                                break;
                            case 4:
                                if (slice.getDouble(thisValuePos) == lookAttrDefault) {
                                    slice.setDouble(thisValuePos, lookAttrValue);
                                } else {
                                    if (lookAttrValue != lookAttrDefault)
                                        slice.setDouble(thisValuePos, (lookAttrValue <= slice.getDouble(thisValuePos) ? lookAttrValue : slice.getDouble(thisValuePos)));
                                }
                                break;
                        }

                    }
                }
            }
        }
        state.setSlice(slice);
    }

    /**
     * Merges another partial state. If this state is empty it adopts the other slice; otherwise
     * both slices must share the header written by input, counters are added position by position,
     * and value slots are merged by the same mode rules as input.
     */
    @CombineFunction
    public static void combine(SliceState state,
                               SliceState otherState) {
        Slice slice = state.getSlice();
        Slice otherSlice = otherState.getSlice();
        if (slice != null) {
            int lookAttrAgg = slice.getByte(0);
            int beginLength = slice.getInt(1);
            int endLength = slice.getInt(5);
            int length = beginLength * (endLength + 2);
            for (int i = 0; i < length; i++) {
                slice.setInt(FLAG_LENGTH + i * INTEGER_LENGTH, otherSlice.getInt(FLAG_LENGTH + i * INTEGER_LENGTH) + slice.getInt(FLAG_LENGTH + i * INTEGER_LENGTH));
            }
            if(lookAttrAgg >= 0){
                int valueLength = beginLength * (endLength + 1);
                for (int i = 0; i < valueLength; i++) {
                    // The same byte offset is read in both slices, since the layout is taken from
                    // this slice's header alone.
                    int thisPos = FLAG_LENGTH + INTEGER_LENGTH * beginLength * (endLength+2) + i * LOOKVALUE_LENGTH;
                    Double thisValue = slice.getDouble(thisPos);
                    Double otherValue = otherSlice.getDouble(thisPos);
                    switch (lookAttrAgg) {
                        case 0:
                            if (thisValue == lookAttrDefault) {
                                slice.setDouble(thisPos, otherValue);
                            } else {
                                if (otherValue != lookAttrDefault)
                                    slice.setDouble(thisPos, thisValue + otherValue);
                            }
                            break;
                        case 1:
                            int thisVvPos = thisPos + beginLength * (endLength + 1) * LOOKVALUE_LENGTH;
                            // When this slot is unset the other side's count is copied with its
                            // value; otherwise counts are added only when the other value is set.
                            if (thisValue == lookAttrDefault) {
                                slice.setDouble(thisPos, otherValue);
                                slice.setDouble(thisVvPos, otherSlice.getDouble(thisVvPos));
                            } else {
                                if (otherValue != lookAttrDefault){
                                        slice.setDouble(thisPos , thisValue + otherValue);
                                        slice.setDouble(thisVvPos , slice.getDouble(thisVvPos) + otherSlice.getDouble(thisVvPos));
                                }
                            }
                            break;
                        case 3:
                            if (thisValue == lookAttrDefault) {
                                slice.setDouble(thisPos, otherValue);
                            } else {
                                if (otherValue != lookAttrDefault)
                                    slice.setDouble(thisPos, (otherValue >= thisValue ? otherValue : thisValue));
                            }
                            break;
                        case 4:
                            if (thisValue == lookAttrDefault) {
                                slice.setDouble(thisPos, otherValue);
                            } else {
                                if (otherValue != lookAttrDefault)
                                    slice.setDouble(thisPos, (otherValue <= thisValue ? otherValue : thisValue));
                            }
                            break;
                    }
                }

            }
            state.setSlice(slice);
        } else {
            state.setSlice(otherSlice);
        }
    }

    /**
     * Emits one array per start group i: i itself, the start count, endLength+1 offset counts,
     * then, when values are enabled, endLength+1 merged values. Example with endLength 1 in mode
     * 1: [0, start count, count at 0, count at 1, average at 0, average at 1].
     */
    @OutputFunction("array(array(double))")
    public static void output(SliceState state,
                              BlockBuilder out) {
        Slice slice = state.getSlice();
        if (slice == null) {
            out.appendNull();
            return;
        }
        // The nested array is built in a temporary page, and its single position is then copied to
        // out.
        PageBuilder pageBuilder = new PageBuilder(ImmutableList.of(doubleArrayType));
        BlockBuilder blockBuilder = pageBuilder.getBlockBuilder(0);
        BlockBuilder entryBuilder = blockBuilder.beginBlockEntry();
        int lookAttrAgg = slice.getByte(0);
        int beginLength = slice.getInt(1);
        int endLength = slice.getInt(5);
        int length = beginLength * (endLength + 2);
        for (int i = 0; i < beginLength; i++) {
            BlockBuilder arrayBuilder = entryBuilder.beginBlockEntry();
            DoubleType.DOUBLE.writeDouble(arrayBuilder, i);
            int startPos = i * (endLength + 2) * INTEGER_LENGTH + FLAG_LENGTH;
            for (int j = 0; j < endLength + 2; j++)
                DoubleType.DOUBLE.writeDouble(arrayBuilder, slice.getInt(startPos + j * INTEGER_LENGTH));
            if (lookAttrAgg >= 0) {
                if (lookAttrAgg == 1) {
                    int startValuePos = FLAG_LENGTH + beginLength * (endLength + 2) * INTEGER_LENGTH + i * (endLength + 1) * LOOKVALUE_LENGTH;
                    int startUvPos = startValuePos + beginLength * (endLength + 1) * LOOKVALUE_LENGTH;
                    for (int j = 0; j < endLength + 1; j++) {
                        // The average is sum over count, e.g. values 10 and 20 give 30/2 = 15; a
                        // zero count yields 0 instead of dividing.
                        DoubleType.DOUBLE.writeDouble(arrayBuilder, slice.getDouble(startUvPos + j * LOOKVALUE_LENGTH) == 0 ? 0 : slice.getDouble(startValuePos + j * LOOKVALUE_LENGTH)*1.0/slice.getDouble(startUvPos + j * LOOKVALUE_LENGTH));
                    }
                } else {
                    int startValuePos = FLAG_LENGTH + beginLength * (endLength + 2) * INTEGER_LENGTH + i * (endLength + 1) * LOOKVALUE_LENGTH;
                    for (int j = 0; j < endLength + 1; j++)
                        DoubleType.DOUBLE.writeDouble(arrayBuilder, slice.getDouble(startValuePos + j * LOOKVALUE_LENGTH));
                }
            }
            entryBuilder.closeEntry();
        }

        // A trailing row of 1 + (endLength+2) + (endLength+1) values of -1 is always appended,
        // matching the length of a row with values; with endLength 3 it holds 10 entries.
        BlockBuilder arrayBuilder = entryBuilder.beginBlockEntry();
        DoubleType.DOUBLE.writeDouble(arrayBuilder, -1);
        for (int j = 0; j < endLength + 2 + endLength + 1; j++) {
            DoubleType.DOUBLE.writeDouble(arrayBuilder, -1);
        }
        entryBuilder.closeEntry();

        blockBuilder.closeEntry();
        pageBuilder.declarePosition();
        doubleArrayType.writeObject(out, doubleArrayType.getObject(blockBuilder, blockBuilder.getPositionCount() - 1));
    }
}
