/*
 * Aggregates retention flags for a group into a single byte slice. input marks, for each row,
 * which start and return slots (at offset xwhenDiff) were hit, optionally folds a per-slot value
 * by sum, max or min, and keeps a group attribute taken from the earliest xwhen. combine merges
 * two such slices slot by slot using the same rules. output turns the slice into an array of
 * double arrays, one row per set start slot, plus an optional merged row. All three methods share
 * the byte layout described on the class and read beginLength and endLength back from the header,
 * so every row of a group must pass the same lengths.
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

/**
 * The slice held in SliceState stays null until the first row with non-negative xwhen and
 * xwhenDiff arrives; it is then resized by nobody.
 */
@AggregationFunction("retention_count")
public class RetentionCount extends AggreBase {
    // slice layout:
    //     header (int beginLength, int endLength, int xwhen, double groupAttr, byte groupAttrIndex, byte lookAttrAgg)
    //     begin flags int[beginLength], end flags int[beginLength + endLength],
    //     look values double[beginLength + endLength] when lookAttrAgg >= 0
    private static final int INDEX_BEGIN = 0;
    /**
     * Role codes read from indexList: 1 marks a return row, and 2 marks a row whose lookAttrValue
     * is folded into the look array.
     */
    private static final int INDEX_END = 1;
    private static final int INDEX_LOOK = 2;

    // length 4Byte + 4Byte + 4Byte + 8Byte + 1Byte + 1Byte
    private static final int FLAG_LENGTH = 4 + 4 + 4 + 8 + 1 + 1;

    /**
     * Marks a look slot that holds no value yet. It is compared with == everywhere, so an incoming
     * value exactly equal to it is treated as absent.
     */
    private static final double lookAttrDefault = -1.632109958E09;

    /**
     * Each element of indexList names one role this row plays, so one row can be a start, a return
     * and a look source at once. xwhenDiff is the slot offset, and groupAttrIndex chooses whether
     * starts (0) or returns (1) supply the group attribute.
     */
    @InputFunction
    public static void input(
            SliceState state,
            @SqlType("array(integer)") Block indexList,
            @SqlType(StandardTypes.INTEGER) long xwhen,
            @SqlType(StandardTypes.INTEGER) long xwhenDiff,
            @SqlType(StandardTypes.INTEGER) long beginLength,
            @SqlType(StandardTypes.INTEGER) long endLength,
            @SqlType(StandardTypes.INTEGER) long groupAttrIndex,
            @SqlType(StandardTypes.DOUBLE) double groupAttr,
            @SqlType(StandardTypes.DOUBLE) double lookAttrValue, @SqlType(StandardTypes.INTEGER) long lookAttrAgg) {
        // Rows with a negative xwhen or offset are dropped before any state is created, so a group
        // made only of such rows outputs null.
        if (xwhen < 0 || xwhenDiff < 0) {
            return;
        }

        Slice slice = state.getSlice();
        // The first accepted row sizes the slice from its own beginLength, endLength and
        // lookAttrAgg; later rows only write into it.
        if (slice == null) {
            if (lookAttrAgg >= 0) {
                // Example with lookAttrAgg 0, beginLength 7 and endLength 7: 22 header + 28 start
                // + 56 end + 112 look = 218 bytes. Code 1 instead gets an extra (beginLength +
                // endLength) * 4 bytes after the look array.
                if (lookAttrAgg != 1) {
                    // begin array beginLength*4 + end array (beginLength + endLength)*4 + lookarr:(beginLength+endLength)*8
                    slice = Slices.allocate(
                            FLAG_LENGTH + (int) beginLength * 4 + (int) (beginLength + endLength) * 4 + (int) (beginLength + endLength) * 8);
                    for (int i = 0; i < beginLength + endLength; i++) {
                        slice.setDouble(FLAG_LENGTH + (int) beginLength * 4 + (int) (beginLength + endLength) * 4 + i * 8, HASH_INVALID);
                    }
                } else {
                    // additional int array after the look array
                    slice = Slices.allocate(
                            FLAG_LENGTH + (int) beginLength * 4 + (int) (beginLength + endLength) * 4 + (int) (beginLength + endLength) * 8 + (int) (beginLength + endLength) * 4);
                }
                // init state
                for (int i =
                     FLAG_LENGTH + (int) beginLength * 4 + (int) (beginLength + endLength) * 4;
                     i < FLAG_LENGTH + (int) beginLength * 4 + (int) (beginLength + endLength) * 4 + (int) (beginLength + endLength) * 8;
                     i += 8) {
                    // Every look slot starts at the unset mark, so the first folded value replaces
                    // it rather than being added to it.
                    slice.setDouble(i, lookAttrDefault);
                }
            } else {
                // begin array beginLength*4 + end array (beginLength + endLength)*4
                slice = Slices.allocate(FLAG_LENGTH + (int) beginLength * 4 + (int) (beginLength + endLength) * 4);
            }
            // set flag
            slice.setInt(0, (int) beginLength);
            slice.setInt(4, (int) endLength);
            // -1 means no group attribute has been captured yet; the comparisons in input and
            // combine let any real xwhen replace it.
            slice.setInt(8, -1);
            // The stored group attribute starts as HASH_INVALID, the same value that incoming
            // groupAttr is checked against before it is stored.
            slice.setDouble(12, HASH_INVALID);
            // These two settings are read back by combine and output, which take groupAttrIndex
            // and lookAttrAgg from here and not from later rows.
            slice.setByte(20, (int) groupAttrIndex);
            slice.setByte(21, (int) lookAttrAgg);
        }

        // update state
        int isRepeat = 0;
        // Once this row has set a start flag, isRepeat becomes 1, so a return entry later in the
        // same indexList that finds its slot empty is stored as 2; the order of entries in
        // indexList therefore matters.
        for (int i = 0; i < indexList.getPositionCount(); i++) {
            // Each element is read as an integer role code; codes other than 0, 1 and 2 match no
            // branch and change nothing.
            int index = (int) IntegerType.INTEGER.getLong(indexList, i);
            if (index == INDEX_BEGIN) {
                // Start flags exist only for offsets 0 to beginLength-1; a start outside that
                // range is ignored and does not set isRepeat.
                if (xwhenDiff < beginLength) {
                    // set repeat
                    slice.setInt(FLAG_LENGTH + (int) xwhenDiff*4, 1);
                    isRepeat = 1;
                    // begin group attr with the min xwhen
                    if (groupAttrIndex == INDEX_BEGIN &&
                            (slice.getInt(8) == -1
                                    || (slice.getInt(8) > xwhen)
                                    || (slice.getDouble(12) != HASH_INVALID && slice.getInt(8) == xwhen && groupAttr < slice.getDouble(12)))
                                    && groupAttr != HASH_INVALID) {
                        // Keeps the groupAttr of the earliest start. A tie on xwhen keeps the
                        // smaller groupAttr, and HASH_INVALID is never stored. Example: with
                        // (xwhen 5, 3.0) stored, a row (5, 2.0) replaces it, but a row (6, 1.0)
                        // does not.
                        slice.setInt(8, (int) xwhen);
                        slice.setDouble(12, groupAttr);
                    }
                }
            }
            if (index == INDEX_END) {
                // End slots cover offsets 0 to beginLength+endLength-1, so a start at offset s
                // with a return at distance d is read by output from end slot s + d.
                if (xwhenDiff >= 0 && xwhenDiff < beginLength+endLength) {
                    // set repeat
                    if (isRepeat == 1 && slice.getInt(FLAG_LENGTH + (int) beginLength * 4 + (int) xwhenDiff*4) == 0) {
                        // A 2 is written only when the slot was empty and this same row set a
                        // start. Any return that finds the slot non-empty, or that comes without a
                        // start in its row, stores 1, so a 2 can later be overwritten by 1.
                        slice.setInt(FLAG_LENGTH + (int) beginLength * 4 + (int) xwhenDiff*4, 2);
                    } else {
                        slice.setInt(FLAG_LENGTH + (int) beginLength * 4 + (int) xwhenDiff*4, 1);
                    }
                    // end group attr with the min xwhen
                    if (groupAttrIndex == INDEX_END &&
                            (slice.getInt(8) == -1
                                    || (slice.getInt(8) > xwhen)
                                    || (slice.getDouble(12) != HASH_INVALID && slice.getInt(8) == xwhen && groupAttr < slice.getDouble(12)))
                                    && groupAttr != HASH_INVALID) {
                        // The same earliest-xwhen rule as for starts, applied to return rows when
                        // groupAttrIndex selects them.
                        slice.setInt(8, (int) xwhen);
                        slice.setDouble(12, groupAttr);
                    }
                }
            }
            // Look values are folded only when this row's lookAttrAgg is non-negative. Codes other
            // than 0, 3 and 4 leave the slots at the unset mark.
            if (lookAttrAgg >= 0) {
                // A value equal to the unset mark is no value and changes nothing.
                if (index == INDEX_LOOK && xwhenDiff >= 0 && xwhenDiff < beginLength+endLength && lookAttrValue != lookAttrDefault) {
                    // The look array begins after the header, the beginLength start ints and the
                    // beginLength+endLength end ints; each slot is 8 bytes, at offset xwhenDiff.
                    int this_pos = FLAG_LENGTH + (int) (beginLength + endLength) * 4 + (int) beginLength * 4 + (int) xwhenDiff * 8;
                    // sum
                    if (lookAttrAgg == 0) {
                        // Sum: the first value replaces the unset mark instead of being added to
                        // it; for example, 2.0 then 3.0 gives 5.0.
                        slice.setDouble(this_pos, slice.getDouble(this_pos) != lookAttrDefault ? slice.getDouble(this_pos) + lookAttrValue : lookAttrValue);
                    }
                    // max
                    if (lookAttrAgg == 3) {
                        // Max: the first value is taken as is; later values are kept only when
                        // they are not smaller.
                        if (slice.getDouble(this_pos) == lookAttrDefault) {
                            slice.setDouble(this_pos, lookAttrValue);
                        } else {
                            slice.setDouble(this_pos, lookAttrValue >= slice.getDouble(this_pos) ? lookAttrValue : slice.getDouble(this_pos));
                        }
                    }
                    // min
                    if (lookAttrAgg == 4) {
                        // Min: the first value is taken as is; later values are kept only when
                        // they are not larger.
                        if (slice.getDouble(this_pos) == lookAttrDefault) {
                            slice.setDouble(this_pos, lookAttrValue);
                        } else {
                            slice.setDouble(this_pos, lookAttrValue <= slice.getDouble(this_pos) ? lookAttrValue : slice.getDouble(this_pos));
                        }
                    }
                }
            }
        }
        // save state
        state.setSlice(slice);
    }

    /**
     * Merges otherState into state in place. Header lengths and lookAttrAgg are read from state's
     * slice only, so both slices must share one layout.
     */
    @CombineFunction
    public static void combine(SliceState state, SliceState otherState) {
        Slice slice = state.getSlice();
        Slice otherSlice = otherState.getSlice();

        if (otherSlice == null) {
            return;
        }

        if (slice != null) {
            int beginLength = slice.getInt(0);
            int endLength = slice.getInt(4);
            // tmpLength spans the start and end flag arrays, and lookArrLength spans the look
            // doubles; for example, beginLength 7 and endLength 7 give 84 and 112.
            int lookArrLength = (beginLength + endLength) * 8;
            int tmpLength = beginLength * 4 + (beginLength + endLength) * 4;
            int lookAttrAgg = slice.getByte(21);

            // group
            if (slice.getInt(8) == -1
                    || (slice.getInt(8) > otherSlice.getInt(8) && otherSlice.getInt(8) >= 0)
                    || (slice.getInt(8) == otherSlice.getInt(8) && slice.getDouble(12)!=HASH_INVALID && otherSlice.getDouble(12)!=HASH_INVALID && slice.getDouble(12) > otherSlice.getDouble(12))) {
                // begin group attr with the min xwhen
                slice.setInt(8, otherSlice.getInt(8));
                // Takes other's group attribute when state has none, when other's xwhen is set and
                // earlier, or, on an equal xwhen, when both values are set and other's is smaller.
                slice.setDouble(12, otherSlice.getDouble(12));
            }

            // The flag loop stops before the look array when there is one, walking every 4-byte
            // int from the first start flag up to that limit, start and end flags alike.
            int loopLength = lookAttrAgg >= 0 ? slice.length() - lookArrLength : slice.length();
            // retention array
            for (int index = FLAG_LENGTH; index < loopLength; index += 4) {
                // Merge rule per flag: an empty flag takes other's, 2 meeting 1 gives 1, and 2
                // meeting 2 gives 1. A 1 stays 1, and state 2 with other 0 stays 2.
                if (slice.getInt(index) == 0 || (slice.getInt(index) == 2 && otherSlice.getInt(index) == 1)) {
                    slice.setInt(index, otherSlice.getInt(index));
                } else if (slice.getInt(index) == 2 && otherSlice.getInt(index) == 2) {
                    slice.setInt(index, 1);
                }
            }

            if (lookAttrAgg >= 0) {
                // look_attr array
                for (int index = FLAG_LENGTH + tmpLength; index < FLAG_LENGTH + tmpLength + lookArrLength; index += 8) {
                    switch (lookAttrAgg) {
                        // sum
                        case 0:
                            // Sum: when both sides are unset the mark stays; otherwise an unset
                            // side counts as 0, so 3.5 and unset give 3.5.
                            if ((slice.getDouble(index)==lookAttrDefault && otherSlice.getDouble(index)==lookAttrDefault)
                                        || (slice.getDouble(index)==lookAttrDefault && otherSlice.getDouble(index)==lookAttrDefault)) {
                                break;
                            }
                            slice.setDouble(index,
                                    (slice.getDouble(index) != lookAttrDefault ? slice.getDouble(index) : 0) +
                                    (otherSlice.getDouble(index) != lookAttrDefault ? otherSlice.getDouble(index) : 0));
                            break;
                        // max
                        case 3:
                            // Max keeps whichever side is set; when both are set it keeps the
                            // larger.
                            if (slice.getDouble(index)==lookAttrDefault || otherSlice.getDouble(index)==lookAttrDefault) {
                                // both default
                                if (slice.getDouble(index)==lookAttrDefault && otherSlice.getDouble(index)==lookAttrDefault) {
                                    slice.setDouble(index, slice.getDouble(index));
                                } else {
                                    // either default: keep the one that is set
                                    slice.setDouble(index, slice.getDouble(index)==lookAttrDefault ? otherSlice.getDouble(index) : slice.getDouble(index));
                                }
                            } else {
                                // both value
                                slice.setDouble(index, slice.getDouble(index) > otherSlice.getDouble(index)? slice.getDouble(index) : otherSlice.getDouble(index));
                            }
                            break;
                        // min
                        case 4:
                            // Min keeps whichever side is set; when both are set it keeps the
                            // smaller.
                            if (slice.getDouble(index)==lookAttrDefault || otherSlice.getDouble(index)==lookAttrDefault) {
                                // both default
                                if (slice.getDouble(index)==lookAttrDefault && otherSlice.getDouble(index)==lookAttrDefault) {
                                    slice.setDouble(index, slice.getDouble(index));
                                } else {
                                    // either default: keep the one that is set
                                    slice.setDouble(index, slice.getDouble(index)==lookAttrDefault ? otherSlice.getDouble(index) : slice.getDouble(index));
                                }
                            } else {
                                // both value
                                slice.setDouble(index, slice.getDouble(index) < otherSlice.getDouble(index)? slice.getDouble(index) : otherSlice.getDouble(index));
                            }
                            break;
                        // Other codes, including 1, leave state's look values untouched.
                        default:
                            break;
                    }

                }
            }

            // combine state
            state.setSlice(slice);
        } else {
            // State had no slice, so otherSlice is handed to state unchanged.
            state.setSlice(otherSlice);
        }
    }

    /**
     * Emits one array of double arrays for the group, or null when no row was accepted. Without a
     * group attribute, each set start slot gives a row of [start offset, flag per distance
     * 0..endLength, look value per distance], followed by a merged row; with a group attribute,
     * only the first set start gives [group attribute, flags].
     */
    @OutputFunction("array(array(double))")
    public static void output(SliceState state, BlockBuilder out) {
        Slice slice = state.getSlice();
        if (slice != null) {
            int beginLength = slice.getInt(0);
            int endLength = slice.getInt(4);
            // The group attribute is read even when unused; it may still be HASH_INVALID if no row
            // qualified.
            double attrCode = slice.getDouble(12);
            int groupAttrIndex = slice.getByte(20);
            int lookAttrAgg = slice.getByte(21);

            // Builds the nested array in a one-column PageBuilder typed by doubleArrayType, then
            // copies the finished value into out at the end.
            PageBuilder pageBuilder = new PageBuilder(ImmutableList.of(doubleArrayType));
            BlockBuilder blockBuilder = pageBuilder.getBlockBuilder(0);
            BlockBuilder entryBuilder = blockBuilder.beginBlockEntry();

            // together
            if (groupAttrIndex < 0) {
                // Merged row: -1, then endLength+1 hit flags, then endLength+1 folded look values
                // when a look array exists. Example: endLength 2 with a look array gives 1 + 3 + 3
                // = 7 doubles.
                double[] togetherArr = lookAttrAgg >= 0 ? new double[1 + (endLength + 1) * 2] : new double[1 + (endLength + 1)];
                togetherArr[0] = -1;
                // The merged row is written only when at least one start flag is set.
                boolean showTogether = false;
                if (lookAttrAgg >= 0) {
                    for (int i = 1 + (endLength + 1); i < togetherArr.length; i++) {
                        // The look part of the merged row starts at the unset mark, so the first
                        // real value replaces it.
                        togetherArr[i] = lookAttrDefault;
                    }
                }

                for (int indexBegin = 0; indexBegin < beginLength; indexBegin++) {
                    // Start offsets that were never seen produce no row.
                    if (slice.getInt(FLAG_LENGTH + indexBegin * 4) == 0) {
                        continue;
                    }

                    showTogether = true;
                    // tuple scope
                    BlockBuilder arrayBuilder = entryBuilder.beginBlockEntry();
                    // The row header is the start offset itself, written as a double.
                    DOUBLE.writeDouble(arrayBuilder, indexBegin);
                    for (int indexEnd = 0; indexEnd <= endLength; indexEnd++) {
                        // At distance 0, a flag of 2 (a return only inside the start row itself)
                        // is reported as 0 and is not merged. Example: beginLength 2, endLength 1,
                        // start 0 set and end flags [2,1,0] give the row [0, 0, 1] and the merged
                        // row [-1, 0, 1].
                        if (indexEnd == 0
                                && slice.getInt(FLAG_LENGTH + beginLength * 4 + (indexBegin + indexEnd) * 4) == 2) {
                            DOUBLE.writeDouble(arrayBuilder, 0);
                            continue;
                        }
                        if (slice.getInt(FLAG_LENGTH + beginLength * 4 + (indexBegin + indexEnd) * 4) > 0) {
                            DOUBLE.writeDouble(arrayBuilder, 1);
                            // put in togetherArr
                            if (togetherArr[indexEnd + 1] == 0) {
                                // A merged hit flag is 1 if any start row has a return at that
                                // distance.
                                togetherArr[indexEnd + 1] = 1;
                            }
                        } else {
                            DOUBLE.writeDouble(arrayBuilder, 0);
                        }
                    }
                    // look attr
                    if (lookAttrAgg >= 0) {
                        for (int indexEnd = 0; indexEnd <= endLength; indexEnd++) {
                            // The look value for start s at distance d sits in look slot s + d,
                            // matching the end-slot indexing; unset slots are written out as the
                            // mark itself.
                            double lookValues = slice.getDouble(FLAG_LENGTH + beginLength * 4 + (beginLength + endLength) * 4 + (indexBegin + indexEnd) * 8);
                            DOUBLE.writeDouble(arrayBuilder, lookValues);
                            // put in togetherArr
                            switch (lookAttrAgg) {
                                // sum
                                case 0:
                                    if (lookValues != lookAttrDefault) {
                                        // The merged sum skips unset values and lets the first
                                        // real value replace the mark.
                                        if (togetherArr[indexEnd + 1 + (endLength + 1)] == lookAttrDefault) {
                                            // first value
                                            togetherArr[indexEnd + 1 + (endLength + 1)] = lookValues;
                                        } else {
                                            // sum up
                                            togetherArr[indexEnd + 1 + (endLength + 1)] += lookValues;
                                        }
                                    }
                                    break;
                                // max
                                case 3:
                                     // The merged max takes the first real value, then any larger
                                     // one.
                                     if (lookValues != lookAttrDefault
                                             && togetherArr[indexEnd + 1 + (endLength + 1)] == lookAttrDefault) {
                                         // first value
                                         togetherArr[indexEnd + 1 + (endLength + 1)] = lookValues;
                                     } else if (lookValues != lookAttrDefault
                                             && togetherArr[indexEnd + 1 + (endLength + 1)] < lookValues) {
                                         // set max
                                         togetherArr[indexEnd + 1 + (endLength + 1)] = lookValues;
                                     }
                                    break;
                                // min
                                case 4:
                                    // The merged min takes the first real value, then any smaller
                                    // one.
                                    if (lookValues != lookAttrDefault
                                        && togetherArr[indexEnd + 1 + (endLength + 1)] == lookAttrDefault) {
                                        // first
                                        togetherArr[indexEnd + 1 + (endLength + 1)] = lookValues;
                                    } else if (lookValues != lookAttrDefault
                                            && togetherArr[indexEnd + 1 + (endLength + 1)] > lookValues) {
                                        // set min
                                        togetherArr[indexEnd + 1 + (endLength + 1)] = lookValues;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    // Closes this start's row before the next start offset is examined.
                    entryBuilder.closeEntry();
                }

                // write in
                if (showTogether) {
                    BlockBuilder arrayBuilder = entryBuilder.beginBlockEntry();
                    for (int i = 0; i < togetherArr.length; i++) {
                        DOUBLE.writeDouble(arrayBuilder, togetherArr[i]);
                    }
                    entryBuilder.closeEntry();
                }

            } else {
                // Grouped output: only the first set start offset yields a row, headed by the
                // stored group attribute, with no look values and no merged row.
                for (int indexBegin = 0; indexBegin < beginLength; indexBegin++) {
                    if (slice.getInt(FLAG_LENGTH + indexBegin * 4) == 0) {
                        continue;
                    }
                    // tuple scope
                    BlockBuilder arrayBuilder = entryBuilder.beginBlockEntry();
                    DOUBLE.writeDouble(arrayBuilder, attrCode);
                    for (int indexEnd = 0; indexEnd <= endLength; indexEnd++) {
                        if (indexEnd == 0
                                && slice.getInt(FLAG_LENGTH + beginLength * 4 + (indexBegin + indexEnd) * 4) == 2) {
                            DOUBLE.writeDouble(arrayBuilder, 0);
                            continue;
                        }

                        // Flags 1 and 2 both count as a return at distances above 0.
                        if (slice.getInt(FLAG_LENGTH + beginLength * 4 + (indexBegin + indexEnd) * 4) > 0) {
                            DOUBLE.writeDouble(arrayBuilder, 1);
                        } else {
                            DOUBLE.writeDouble(arrayBuilder, 0);
                        }
                    }
                    entryBuilder.closeEntry();
                    // only one col
                    break;
                }
            }
            // Closes the outer array and records the position, then copies the last written value
            // into out.
            blockBuilder.closeEntry();
            pageBuilder.declarePosition();
            doubleArrayType.writeObject(
                    out, doubleArrayType.getObject(blockBuilder, blockBuilder.getPositionCount() - 1));
        } else {
            // A group with no accepted rows yields SQL null.
            out.appendNull();
        }
    }
}
