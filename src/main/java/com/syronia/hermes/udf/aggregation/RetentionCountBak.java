/*
 * Tracks, per group, which day offsets had an initial event and which had a return event, then
 * reports, for each active initial day, whether a return followed on each of the next endLength
 * days. input builds one byte slice from the first row's lengths and sets integer flags in it.
 * combine merges two slices flag by flag and keeps the earlier recorded date with its attribute.
 * output turns the flags into an array of double arrays. With a group attribute index, output
 * emits only the first active initial day, and the attribute from the earliest matching event
 * takes the place of the day offset.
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
import io.trino.spi.type.IntegerType;
import io.trino.spi.type.StandardTypes;

@AggregationFunction("retention_count2")
public class RetentionCountBak extends AggreBase {

    // 本地变量下标
    private static final int INDEX_BEGIN = 0;
    private static final int INDEX_END = 1;

    // 本地变量flag长度
    private static final int FLAG_LENGTH = 21;

    /**
     * 累计中间结果
     *
     * slice布局：0 初始条件事件总数，4 回访条件事件总数，8 分组属性对应的最早日期，
     * 12 分组属性值，20 分组下标，之后为初始条件和回访条件的标记
     *
     * @param state
     * @param indexList   事件序号
     * @param xwhen       当前日期
     * @param xwhenDiff   当前日期和最早日期的时间差
     * @param beginLength 初始条件事件总数
     * @param endLength   回访条件事件总数
     * @param groupAttrIndex  是否需要分组 -1不需要
     * @param groupAttr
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
            @SqlType(StandardTypes.DOUBLE) double groupAttr) {
        // Such rows are dropped before any state exists, so a group made only of them outputs
        // null.
        if(xwhen < 0 || xwhenDiff < 0) return;

        Slice slice = state.getSlice();
        if (slice == null) {
            // Room for beginLength initial flags plus one return flag per offset
            // 1..beginLength+endLength-1, four bytes each; e.g. beginLength 2, endLength 3 gives
            // 21 + 8 + 16 = 45 bytes. Only the first row sizes the slice, so later rows must pass
            // the same lengths.
            int maxLength = FLAG_LENGTH + (int)beginLength * Integer.BYTES + (int)(beginLength + endLength - 1) * Integer.BYTES;
            slice = Slices.allocate(maxLength);
            slice.setInt(INDEX_BEGIN, (int)beginLength);
            slice.setInt(INDEX_END * Integer.BYTES, (int)endLength);
            // Date 0 means no attribute is recorded yet; the index is kept in one signed byte, so
            // -1 reads back as -1 in output.
            slice.setInt(8, 0);
            slice.setDouble(12, HASH_INVALID);
            slice.setByte(20, (int)groupAttrIndex);
        }

        // Each element is a condition number: 0 sets an initial flag, 1 sets a return flag, and
        // any other value sets nothing.
        for(int index = 0; index < indexList.getPositionCount(); index++) {
            int i = (int) IntegerType.INTEGER.getLong(indexList, index);
            // 初始条件
            if(i == 0 && xwhenDiff < beginLength) {
                slice.setInt(FLAG_LENGTH + (int)xwhenDiff * Integer.BYTES, 1);
                // Only events of the condition named by groupAttrIndex update the attribute, and a
                // smaller xwhen replaces the stored one, so the earliest such event wins.
                if (groupAttrIndex == 0 && (slice.getInt(8) == 0 || slice.getInt(8) > xwhen) && groupAttr != HASH_INVALID) {
                    slice.setInt(8, (int)xwhen);
                    slice.setDouble(12, groupAttr);
                }
            }
            // 回访条件，下标为 xwhenDiff - 1
            if(i == 1 && xwhenDiff >= 1 && xwhenDiff < beginLength + endLength) {
                // Return offset 0 has no slot, so offset xwhenDiff maps to slot xwhenDiff - 1
                // after the initial block; e.g. beginLength 2, xwhenDiff 3 writes at 21 + 8 + 8 =
                // 37.
                slice.setInt(FLAG_LENGTH + (int)beginLength * Integer.BYTES + (int)(xwhenDiff - 1) * Integer.BYTES, 1);
                if (groupAttrIndex == 1 && (slice.getInt(8) == 0 || slice.getInt(8) > xwhen) && groupAttr != HASH_INVALID) {
                    slice.setInt(8, (int)xwhen);
                    slice.setDouble(12, groupAttr);
                }
            }
        }
        state.setSlice(slice);
    }

    @CombineFunction
    public static void combine(
            SliceState state,
            SliceState otherState){
        Slice slice = state.getSlice();
        Slice otherSlice = otherState.getSlice();

        if(slice != null) {
            // groupAttr
            if(slice.getInt(8) == 0 || (slice.getInt(8) > otherSlice.getInt(8) && otherSlice.getInt(8) > 0)) {
                slice.setInt(8, otherSlice.getInt(8));
                slice.setDouble(12, otherSlice.getDouble(12));
            }
            // Flags are 0 or 1, so filling only our zero cells gives the OR of both sides;
            // otherSlice is read up to our length, so both must share one layout.
            for (int i = FLAG_LENGTH; i < slice.length(); i+=Integer.BYTES) {
                if(slice.getInt(i) == 0) {
                    slice.setInt(i, otherSlice.getInt(i));
                }
            }
            state.setSlice(slice);
        } else {
            state.setSlice(otherSlice);
        }
    }

    @OutputFunction("array(array(double))")
    public static void output(
            SliceState state,
            BlockBuilder out) {
        Slice slice = state.getSlice();
        if (slice==null) {
            out.appendNull();
        } else {
            int beginLength = slice.getInt(INDEX_BEGIN);
            int endLength = slice.getInt(INDEX_END * Integer.BYTES);
            double attrCode = slice.getDouble(12);
            int groupAttrIndex = slice.getByte(20);

            PageBuilder pageBuilder =
                    new PageBuilder(ImmutableList.of(doubleArrayType));
            BlockBuilder blockBuilder = pageBuilder.getBlockBuilder(0);

                //Inner blocks
            BlockBuilder entryBuilder = blockBuilder.beginBlockEntry();

            // One inner array per active initial day i: i, then endLength 0/1 values for return
            // slots i..i+endLength-1, which are offsets i+1..i+endLength; e.g. beginLength 2,
            // endLength 3, i 1 reads slots 1..3, offsets 2..4.
            if(groupAttrIndex < 0) {
                for (int i = 0; i < beginLength; i++) {
                    if(slice.getInt(FLAG_LENGTH + i * Integer.BYTES) != 0) {
                        BlockBuilder eventEntryBuilder = entryBuilder.beginBlockEntry();
                        DoubleType.DOUBLE.writeDouble(eventEntryBuilder, i);
                        for (int j = 0; j < endLength; j++) {
                            if(slice.getInt(FLAG_LENGTH + beginLength * Integer.BYTES + (i + j) * Integer.BYTES) > 0) {
                                DoubleType.DOUBLE.writeDouble(eventEntryBuilder, 1);
                            } else {
                                DoubleType.DOUBLE.writeDouble(eventEntryBuilder, 0);
                            }
                        }
                        entryBuilder.closeEntry();
                    }
                }
            } else {
                for (int i = 0; i < beginLength; i++) {
                    if(slice.getInt(FLAG_LENGTH + i * Integer.BYTES) != 0) {
                        BlockBuilder eventEntryBuilder = entryBuilder.beginBlockEntry();
                        DoubleType.DOUBLE.writeDouble(eventEntryBuilder, attrCode);
                        for (int j = 0; j < endLength; j++) {
                            if(slice.getInt(FLAG_LENGTH + beginLength * Integer.BYTES + (i + j) * Integer.BYTES) > 0) {
                                DoubleType.DOUBLE.writeDouble(eventEntryBuilder, 1);
                            } else {
                                DoubleType.DOUBLE.writeDouble(eventEntryBuilder, 0);
                            }
                        }
                        entryBuilder.closeEntry();
                        // Grouped output stops after the first active initial day, whose row
                        // starts with the attribute value instead of i.
                        break;
                    }
                }
            }

            blockBuilder.closeEntry();

            // The nested array is built in a scratch page, and its last position is copied into
            // out as the single result.
            pageBuilder.declarePosition();
            doubleArrayType.writeObject(
                    out, doubleArrayType.getObject(blockBuilder, blockBuilder.getPositionCount() - 1));
        }
    }
}
