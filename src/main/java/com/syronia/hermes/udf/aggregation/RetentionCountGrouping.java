/*
 * Keeps one retention state per group in a byte slice: a 22-byte header, one flag byte per slot
 * for step-0 events over the begin window and step-1 events over begin plus end, then optional
 * look-attribute doubles. input creates the slice on the first in-window row and marks slots from
 * each row's event indexes. combine merges partial slices that share the current slice's layout.
 * output returns null unless a step-0 event was seen; otherwise it returns the group value or -1,
 * then the flag bytes and the look values.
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

import static io.trino.spi.type.DoubleType.DOUBLE;
import static io.trino.spi.type.IntegerType.INTEGER;

@AggregationFunction("retention_count_grouping")
public class RetentionCountGrouping extends AggreBase
{
    /**
     * Header fields sit at INDEX_BEGIN plus the sizes of the fields before them: lookAttrAgg at 0,
     * beginLength at 1, endLength at 5, groupAttrIndex at 9, group xwhen at 10 and the group value
     * double at 14.
     */
    private static final int INDEX_BEGIN = 0;
    private static final int INDEX_END = 1;
    private static final int INDEX_LOOK = 2;
    private static final int LOOKVALUE_LENGTH = 8;
    /**
     * Each look slot starts at this value, and any slot equal to it counts as empty, so the first
     * real value replaces it rather than being added or compared. An incoming value equal to it is
     * ignored.
     */
    private static final int lookAttrDefault = -1632109958; // 选择属性未赋值时的占位值

    // 头部: lookAttrAgg(1), beginLength(4), endLength(4), groupAttrIndex(1), 组属性xwhen(4), 组属性值(8)
    private static final int FLAG_LENGTH = 1 + 4 + 4 + 1 + 4 + 8;

    /**
     * Rows whose xwhenDiff falls outside [0, beginLength+endLength) are dropped before any state
     * is allocated. Among non-negative indexes, only 0, 1 and 2 touch flags or look slots.
     */
    @InputFunction
    public static void input(SliceState state, @SqlType("array(integer)") Block indexList, @SqlType(StandardTypes.INTEGER) long xwhen, @SqlType(StandardTypes.INTEGER) long xwhenDiff, @SqlType(StandardTypes.INTEGER) long beginLength, @SqlType(StandardTypes.INTEGER) long endLength, @SqlType(StandardTypes.INTEGER) long groupAttrIndex, @SqlType(StandardTypes.DOUBLE) double groupAttr, @SqlType(StandardTypes.DOUBLE) double lookAttrValue, @SqlType(StandardTypes.INTEGER) long lookAttrAgg)
    {
        if(xwhenDiff < 0 || xwhenDiff >= beginLength+endLength)
        {   return;
        }

        Slice slice = state.getSlice();
        if (slice == null)
        {
            // The flag region holds beginLength step-0 slots and beginLength+endLength step-1
            // slots. For example, beginLength 3 and endLength 4 give 10 flag bytes plus 22 header
            // bytes, plus 7*8 look bytes when lookAttrAgg >= 0, for 88 in all.
            int maxLength = (int)(beginLength*2 + endLength) * 1 + FLAG_LENGTH; // 各事件性状状态长度
            if(lookAttrAgg >= 0){    //选择属性的状态存储长度
                maxLength += (int)(beginLength+endLength)*LOOKVALUE_LENGTH;
            }
            // Later rows reuse this slice but compute positions from their own arguments, so those
            // arguments must match the values stored in the header.
            slice = Slices.allocate(maxLength); // 首次初始化，只会初始化一次

            // state's [length, lookAttrAgg]
            slice.setByte(INDEX_BEGIN, (int)lookAttrAgg);
            slice.setInt(INDEX_BEGIN + 1, (int)beginLength);
            slice.setInt(INDEX_BEGIN + 1 + 4, (int)endLength);
            // Written as one byte and read back signed, so a negative value such as -1 survives,
            // and output uses it to pick the group value or -1.0. An xwhen of -1 below marks that
            // no group value has been chosen yet.
            slice.setByte(INDEX_BEGIN+1+4+4, (int)groupAttrIndex);   //组属性下标
            slice.setInt(INDEX_BEGIN+1+4+4+1, -1);   //组属性对应的xwhen
            slice.setDouble(INDEX_BEGIN+1+4+4+1+4, (int) HASH_INVALID);   //组属性值

            if(lookAttrAgg >= 0){    // lookAttr初始化
                for(int i = 0; i < beginLength+endLength; i++){
                    // Look slots follow the flag bytes, one double per slot of the begin-plus-end
                    // window.
                    slice.setDouble(FLAG_LENGTH+i*LOOKVALUE_LENGTH+(int)(beginLength*2 + endLength)*1, lookAttrDefault);
                }
            }
        }

        //更新状态
        int isRepeat = 0;
        // isRepeat turns 1 after an in-window step-0 element of this row is handled. A step-1
        // element listed after it can then be told apart, while one listed before it is not.
        for (int i = 0; i < indexList.getPositionCount(); i++)
        {   // 一行数据下向量形态步骤事件 1 & 2 & … & lookIndex
            int index = (int) INTEGER.getLong(indexList, i);
            // 起始事件只在开始窗口内
            if (index == 0 && xwhenDiff >= beginLength) continue;

            // Negative elements are skipped. The group value is replaced when this row's xwhen is
            // earlier, when none is stored yet, or when xwhen ties and the value is smaller, so
            // the result is the value at the earliest xwhen with ties going to the smallest.
            if (index >= 0) // 对单一步骤标注 0 & 1
            {
                // 组属性的逻辑判断::: 顺序的优先级
                if(groupAttrIndex == index && groupAttr != HASH_INVALID && (xwhen < slice.getInt(INDEX_BEGIN+1+4+4+1)
                        || slice.getInt(INDEX_BEGIN+1+4+4+1) == -1 ||
                        (xwhen == slice.getInt(INDEX_BEGIN+1+4+4+1) && groupAttr < slice.getDouble(INDEX_BEGIN+1+4+4+1+4)))){
                    slice.setInt(INDEX_BEGIN+1+4+4+1, (int)xwhen);
                    slice.setDouble(INDEX_BEGIN+1+4+4+1+4, groupAttr);
                }

                // 状态语法的逻辑
                int pos = FLAG_LENGTH + ((int) (index * beginLength + xwhenDiff)) * 1;

                // The slot is FLAG_LENGTH + index*beginLength + xwhenDiff, so step 0 fills bytes
                // below beginLength. For example, step 1 with beginLength 3 and xwhenDiff 5 gives
                // byte 22+3+5 = 30.
                if (index == 0)
                {   isRepeat = 1;
                    slice.setByte(pos, 1);
                }
                else
                {
                    // A 2 marks a step-1 event first recorded on a row that also had a step-0
                    // event, and it is set only on an empty slot. A step-1 event from a row
                    // without one sets the slot to 1.
                    if (isRepeat == 1 && index == 1 && slice.getByte(pos) == 0) // 同一行已出现起始事件，标记为重复
                    {
                        slice.setByte(pos, 2);
                    }
                    else if(index == 1){
                        slice.setByte(pos, 1);
                    }
                    else if( index == 2 && lookAttrAgg >= 0){ //进行选择属性的状态更新
                        // Step 2 writes no flag, only the look slot for xwhenDiff; with the sizes
                        // above, xwhenDiff 5 lands at 22+10+40 = 72. Codes other than 0, 3 and 4
                        // leave the slot unchanged.
                        int this_pos = FLAG_LENGTH+(int)xwhenDiff*LOOKVALUE_LENGTH+(int)(beginLength*2 + endLength)*1;
                        // 0: 求和, 3: 最大值, 4: 最小值
                        switch ((int)lookAttrAgg)
                        {
                            case 0:
                                if(slice.getDouble(this_pos)==lookAttrDefault){
                                    slice.setDouble(this_pos, lookAttrValue);
                                }
                                else if(lookAttrValue != lookAttrDefault){
                                    slice.setDouble(this_pos, slice.getDouble(this_pos)+lookAttrValue);
                                }
                                break;
                            case 3:
                                if(slice.getDouble(this_pos)==lookAttrDefault){
                                    slice.setDouble(this_pos, lookAttrValue);
                                }
                                else if(lookAttrValue != lookAttrDefault){
                                    slice.setDouble(this_pos, lookAttrValue >= slice.getDouble(this_pos) ? lookAttrValue : slice.getDouble(this_pos));
                                }
                                break;
                            case 4:
                                if(slice.getDouble(this_pos)==lookAttrDefault){
                                    slice.setDouble(this_pos, lookAttrValue);
                                }
                                else if(lookAttrValue != lookAttrDefault){
                                    slice.setDouble(this_pos, lookAttrValue <= slice.getDouble(this_pos) ? lookAttrValue : slice.getDouble(this_pos));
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
     * An empty other state changes nothing, and an empty state takes the other slice. Otherwise
     * the layout read from the current header is applied to both slices.
     */
    @CombineFunction
    public static void combine(SliceState state, SliceState otherState)
    {
        Slice slice = state.getSlice();
        Slice otherSlice = otherState.getSlice();

        if (otherSlice == null)
        {   return;
        }

        if (slice != null)
        {
            int lookAttrAgg = slice.getByte(INDEX_BEGIN);
            int beginLength = slice.getInt(INDEX_BEGIN+1);
            int endLength = slice.getInt(INDEX_BEGIN+1+4);
            int groupAttrIndex = slice.getByte(INDEX_BEGIN+1+4+4);

            int length = beginLength*2 + endLength;

            for (int i = 0; i < length; i++)
            {
                // Flag merge: an empty slot takes the other value, a 2 becomes 1 when the other
                // partial has any event there, and a 1 stays 1. For example, 2 with 1 gives 1, and
                // 0 with 2 gives 2.
                if (slice.getByte(FLAG_LENGTH+i*1) == 0)
                {   slice.setByte(FLAG_LENGTH+i*1, otherSlice.getByte(FLAG_LENGTH+i*1));
                }
                else if (slice.getByte(FLAG_LENGTH+i*1) == 2 && otherSlice.getByte(FLAG_LENGTH+i*1) > 0)
                {   slice.setByte(FLAG_LENGTH+i*1, 1);
                }
            }

            //组数据判断
            if(groupAttrIndex >= 0 && otherSlice.getDouble(INDEX_BEGIN+1+4+4+1+4) != HASH_INVALID && (slice.getInt(INDEX_BEGIN+1+4+4+1) == -1 ||
                    otherSlice.getInt(INDEX_BEGIN+1+4+4+1) < slice.getInt(INDEX_BEGIN+1+4+4+1) ||
                    (otherSlice.getInt(INDEX_BEGIN+1+4+4+1) == slice.getInt(INDEX_BEGIN+1+4+4+1) && otherSlice.getDouble(INDEX_BEGIN+1+4+4+1+4) < slice.getDouble(INDEX_BEGIN+1+4+4+1+4)))){
                // This uses the same earliest-xwhen, smallest-value rule as input, and applies
                // only when grouping is on and the other partial holds a valid value.
                slice.setInt(INDEX_BEGIN+1+4+4+1, otherSlice.getInt(INDEX_BEGIN+1+4+4+1));
                slice.setDouble(INDEX_BEGIN+1+4+4+1+4, otherSlice.getDouble(INDEX_BEGIN+1+4+4+1+4));
            }


            // 选择属性的状态更新
            if(lookAttrAgg >= 0){
                // Slot by slot, this is the same placeholder-aware sum, max or min as input.
                Double this_value;
                Double other_value;
                for(int i=0; i < beginLength + endLength ; i++){
                    int this_pos = FLAG_LENGTH+i*LOOKVALUE_LENGTH+(beginLength*2 + endLength)*1;
                    this_value = slice.getDouble(this_pos);
                    other_value = otherSlice.getDouble(this_pos);
                    switch (lookAttrAgg)
                    {
                        case 0:
                            if(this_value==lookAttrDefault){
                                slice.setDouble(this_pos, other_value);
                            }
                            else if(other_value != lookAttrDefault){
                                slice.setDouble(this_pos, this_value+other_value);
                            }
                            break;
                        case 3:
                            if(this_value==lookAttrDefault){
                                slice.setDouble(this_pos, other_value);
                            }
                            else if(other_value != lookAttrDefault) {
                                slice.setDouble(this_pos, other_value >= this_value ? other_value : this_value);
                            }
                            break;
                        case 4:
                            if(this_value==lookAttrDefault){
                                slice.setDouble(this_pos, other_value);
                            }
                            else if(other_value != lookAttrDefault){
                                slice.setDouble(this_pos, other_value <= this_value ? other_value : this_value);
                            }
                            break;
                    }
                }
            }

            state.setSlice(slice);
        }else {
            state.setSlice(otherSlice);
        }
    }

    /**
     * Returns null when there is no state or no step-0 byte equals 1; step-0 bytes are only ever 0
     * or 1. Otherwise it writes 1 + 2*beginLength + endLength doubles, plus beginLength+endLength
     * look values when lookAttrAgg >= 0, which gives 18 for beginLength 3 and endLength 4.
     */
    @OutputFunction("array(double)")
    public static void output(SliceState state, BlockBuilder out)
    {
        Slice slice = state.getSlice();
        if(slice == null){
            out.appendNull();
            return;
        }
        int lookAttrAgg = slice.getByte(INDEX_BEGIN);
        int beginLength = slice.getInt(INDEX_BEGIN+1);
        int endLength = slice.getInt(INDEX_BEGIN+1+4);
        int groupAttrIndex = slice.getByte(INDEX_BEGIN+1+4+4);
        int length = beginLength*2 + endLength;

        int flag = 0;

        if(groupAttrIndex >= 0){
            // 起始区间内没有事件出现则输出null
            for (int i = 0; i < beginLength; i++)
            {
                if (slice.getByte(FLAG_LENGTH+i*1) == 1)
                {   flag = 1;
                    break;
                }
            }

            if(flag == 0){
                out.appendNull();
                return;
            }

            BlockBuilder blockBuilder = out.beginBlockEntry();
            DOUBLE.writeDouble(blockBuilder, slice.getDouble(INDEX_BEGIN+1+4+4+1+4));   //组属性写入

            for (int i = 0; i < length; i++)
            {
                // Flag bytes 0, 1 or 2 are written as doubles in slot order: step 0 over the begin
                // window, then step 1 over begin plus end.
                DOUBLE.writeDouble(blockBuilder, slice.getByte(FLAG_LENGTH+i*1));
            }

            // 选择属性状态写入
            if(lookAttrAgg >= 0){    // lookAttr
                for(int i = 0; i < beginLength+endLength; i++){
                    DOUBLE.writeDouble(blockBuilder, slice.getDouble(FLAG_LENGTH+i*LOOKVALUE_LENGTH+(beginLength*2 + endLength)*1));
                }
            }
            out.closeEntry();
        }else{
            // 起始区间内没有事件出现则输出null
            for (int i = 0; i < beginLength; i++)
            {
                if (slice.getByte(FLAG_LENGTH+i*1) == 1)
                {   flag = 1;
                    break;
                }
            }

            if(flag == 0){
                out.appendNull();
                return;
            }

            BlockBuilder blockBuilder = out.beginBlockEntry();
            // Without grouping, the first element is fixed, so the flags and look values keep the
            // same offsets as in the grouped branch.
            DOUBLE.writeDouble(blockBuilder, -1.0);   //无组属性时写入-1

            for (int i = 0; i < length; i++) {
                DOUBLE.writeDouble(blockBuilder, slice.getByte(FLAG_LENGTH+i*1));
            }

            // 选择属性状态写入
            if(lookAttrAgg >= 0){    // lookAttr
                for(int i = 0; i < beginLength+endLength; i++){
                    DOUBLE.writeDouble(blockBuilder, slice.getDouble(FLAG_LENGTH+i*LOOKVALUE_LENGTH+(beginLength*2 + endLength)*1));
                }
            }

            out.closeEntry();
        }
    }
}
