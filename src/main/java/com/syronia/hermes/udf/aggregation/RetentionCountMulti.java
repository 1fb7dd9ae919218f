/*
 * Keeps a retention state with several start steps and several follow-up steps: an 11-byte header,
 * fLength blocks of beginLength flag bytes, sLength blocks of beginLength+endLength bytes, then
 * optional look doubles. input decodes each element as index*100 + step and marks that step's slot
 * for the row. combine merges partials that share the current slice's layout. output collapses the
 * steps of each slot into one value, followed by the look values.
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

@AggregationFunction("retention_count_multi")
public class RetentionCountMulti extends AggreBase
{
    /**
     * Header offsets are lookAttrAgg at 0, beginLength at 1, endLength at 5, fLength at 9 and
     * sLength at 10.
     */
    private static final int INDEX_BEGIN = 0;
    private static final int INDEX_END = 1;
    private static final int INDEX_LOOK = 2;
    private static final int LOOKVALUE_LENGTH = 8;
    /**
     * A look slot equal to this value counts as empty, and an incoming value equal to it is
     * ignored.
     */
    private static final int lookAttrDefault = -1632109958; // 选择属性未赋值时的占位值

    // 头部: lookAttrAgg(1), beginLength(4), endLength(4), fLength(1), sLength(1)
    private static final int FLAG_LENGTH = 1 + 4 + 4 + 1 + 1;

    /**
     * Rows whose xwhenDiff falls outside [0, beginLength+endLength) are dropped before any state
     * exists.
     */
    @InputFunction
    public static void input(SliceState state, @SqlType("array(integer)") Block indexList, @SqlType(StandardTypes.INTEGER) long fLength, @SqlType(StandardTypes.INTEGER) long sLength, @SqlType(StandardTypes.INTEGER) long xwhenDiff, @SqlType(StandardTypes.INTEGER) long beginLength, @SqlType(StandardTypes.INTEGER) long endLength, @SqlType(StandardTypes.DOUBLE) double lookAttrValue, @SqlType(StandardTypes.INTEGER) long lookAttrAgg)
    {
        if(xwhenDiff < 0 || xwhenDiff >= beginLength+endLength){
            return;
        }

        Slice slice = state.getSlice();
        if (slice == null)
        {
            // 对于需要跑的时间片都要初始化状态
            int maxLength = (int)(beginLength*fLength + (beginLength+endLength)*sLength) * 1 + FLAG_LENGTH; // 各事件性状状态长度
            // For example, beginLength 3, endLength 4, fLength 2 and sLength 2 give 6+14 = 20 flag
            // bytes plus 11 header bytes, plus 56 look bytes when lookAttrAgg >= 0, for 87 in all.
            if(lookAttrAgg >= 0){    //选择属性的状态存储长度
                maxLength += (int)(beginLength+endLength)*LOOKVALUE_LENGTH;
            }
            // Later rows reuse this slice but compute positions from their own arguments, so those
            // arguments must match the header.
            slice = Slices.allocate(maxLength); // 首次初始化，只会初始化一次

            // state's [length, lookAttrAgg]
            slice.setByte(INDEX_BEGIN, (int)lookAttrAgg);
            slice.setInt(INDEX_BEGIN + 1, (int)beginLength);
            slice.setInt(INDEX_BEGIN + 1 + 4, (int)endLength);
            // fLength and sLength are kept in single bytes, which combine and output read back as
            // signed values.
            slice.setByte(INDEX_BEGIN+1+4+4, (int)fLength);   //起始步骤数
            slice.setByte(INDEX_BEGIN+1+4+4+1, (int)sLength);   //后续步骤数

            if(lookAttrAgg >= 0){    // lookAttr初始化
                for(int i = 0; i < beginLength+endLength; i++){
                    // Look slots follow all flag bytes, one double per slot of the begin-plus-end
                    // window.
                    slice.setDouble(FLAG_LENGTH+(int)(beginLength*fLength + (beginLength+endLength)*sLength)+i*LOOKVALUE_LENGTH, lookAttrDefault);
                }
            }
        }

        //更新状态
        int isRepeat = 0;
        // isRepeat turns 1 after any in-window start element of this row, whatever its step. A
        // follow-up element listed later that finds its slot empty is then marked 2.
        for (int i = 0; i < indexList.getPositionCount(); i++)
        {   // 每个元素编码为 index*100 + step
            // Negative elements are skipped. Decoding uses division and remainder, so 103 gives
            // index 1 with step 3, and 2 gives index 0 with step 2.
            if (INTEGER.getLong(indexList, i) >= 0)
            {
                int index = (int) INTEGER.getLong(indexList, i)/100;
                int step = (int) INTEGER.getLong(indexList, i)%100;
                // 起始事件只在开始窗口内
                if (index == 0 && xwhenDiff >= beginLength) continue;

                // A start slot is step*beginLength + xwhenDiff. A follow-up slot is
                // fLength*beginLength + step*(beginLength+endLength) + xwhenDiff; for example,
                // element 101 at xwhenDiff 5 with the sizes above gives 11+6+7+5 = 29.
                int pos = FLAG_LENGTH + ((int) (index*fLength*beginLength+step*(beginLength+index*endLength) + xwhenDiff)) * 1;

                if (index == 0)
                {   isRepeat = 1;
                    slice.setByte(pos, 1);
                }
                else
                {   if (isRepeat == 1 && index == 1 && slice.getByte(pos) == 0)
                    // 同一行已出现起始事件，标记为重复
                    {
                        // A 2 marks a follow-up step first seen on the same row as a start event.
                        // Another row with that step sets the slot to 1.
                        slice.setByte(pos, 2);
                    }
                    else if(index == 1){
                        slice.setByte(pos, 1);
                    }
                    else if(index == 2 && lookAttrAgg >= 0){ //进行选择属性的状态更新
                        // Index 2 ignores step and writes only the look slot for xwhenDiff, at
                        // 11+20+5*8 = 71 with the sizes above.
                        int this_pos = FLAG_LENGTH+(int)xwhenDiff*LOOKVALUE_LENGTH+(int)(beginLength*fLength + (beginLength+endLength)*sLength)*1;
                        // 0: 求和, 3: 最大值, 4: 最小值
                        switch ((int)lookAttrAgg)
                        {
                            case 0:
                                // Codes 0, 3 and 4 sum, keep the maximum or keep the minimum,
                                // always replacing the placeholder first; any other code leaves
                                // the slot unchanged.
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
     * the current header gives the layout for both slices.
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
            int fLength = slice.getByte(INDEX_BEGIN+1+4+4);
            int sLength = slice.getByte(INDEX_BEGIN+1+4+4+1);

            int length = beginLength*fLength + (beginLength+endLength)*sLength;

            for (int i = 0; i < length; i++)
            {
                // An empty slot takes the other value, and a 2 becomes 1 when the other partial
                // has any event there.
                if (slice.getByte(FLAG_LENGTH+i*1) == 0)
                {   slice.setByte(FLAG_LENGTH+i*1, otherSlice.getByte(FLAG_LENGTH+i*1));
                }
                else if (slice.getByte(FLAG_LENGTH+i*1) == 2 && otherSlice.getByte(FLAG_LENGTH+i*1) > 0)
                {   slice.setByte(FLAG_LENGTH+i*1, 1);
                }
            }

            // 选择属性的状态更新
            if(lookAttrAgg >= 0){
                Double this_value;
                Double other_value;
                for(int i=0; i < beginLength + endLength ; i++){
                    // Look doubles merge with the same placeholder-aware sum, max or min as input.
                    int this_pos = FLAG_LENGTH+i*LOOKVALUE_LENGTH+(beginLength*fLength + (beginLength+endLength)*sLength)*1;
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
     * Returns null with no state, and otherwise 2*beginLength+endLength collapsed values, followed
     * by the look doubles when lookAttrAgg >= 0.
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
        int fLength = slice.getByte(INDEX_BEGIN+1+4+4);
        int sLength = slice.getByte(INDEX_BEGIN+1+4+4+1);

        // Holds beginLength start values, then beginLength+endLength follow-up values.
        int[] togetherArr = new int[beginLength*2+endLength];

        int fvalue = 1;
        int svalue = 2;
        int flag = 0;

        int pos;

        // 起始区间: 所有起始步骤都出现为1，否则为0
        for (int i = 0; i < beginLength; i++)
        {
            // fvalue is 1 only when every start step's byte for this slot is 1, and the scan stops
            // at the first miss; for example, bytes 1 and 0 give 0.
            fvalue = 1;
            for (int j = 0; j < fLength; j++)
            {
                pos = (j*beginLength + i)*1 + FLAG_LENGTH;
                if (slice.getByte(pos) != 1)
                {   fvalue = 0;
                    break;
                }
                else{
                    // This flag is set only by a 1 read before a miss, so the result is non-null
                    // exactly when start step 0 was seen in some begin slot. With fLength 0
                    // nothing is read and the result is null.
                    flag = 1;
                }
            }
            togetherArr[i] = fvalue;
        }

        if(flag == 0){  //全部没命中，则返回null
            out.appendNull();
            return;
        }

        // 后续区间: 任一步骤未出现为0，出现过1则为1，否则为2
        for (int i = 0; i < beginLength+endLength; i++)
        {
            // svalue is 0 if any follow-up byte is 0, otherwise 1 if at least one is 1, otherwise
            // 2. For example, 2,1 gives 1, 1,0 gives 0 and 2,2 gives 2; with sLength 0 it stays 2.
            svalue = 2;
            for (int j = 0; j < sLength; j++)
            {
                // Follow-up blocks start after the beginLength*fLength start bytes, and each block
                // is beginLength+endLength long.
                pos = (j*(beginLength+endLength) + i)*1 + FLAG_LENGTH + beginLength*fLength*1;
                if (slice.getByte(pos) == 0)
                {
                    svalue = 0;
                    break;
                }
                else if(slice.getByte(pos) == 1){
                    svalue = 1;
                    flag = 1;
                }
                else{
                    flag = 1;
                }
            }
            togetherArr[i+beginLength] = svalue;
        }

        BlockBuilder blockBuilder = out.beginBlockEntry();
        for (int i = 0; i < beginLength*2+endLength; i++)
        {   DOUBLE.writeDouble(blockBuilder, togetherArr[i]);
        }

        // 选择属性状态的输出
        if(lookAttrAgg >= 0){
            for(int i = 0; i < beginLength+endLength; i++){
                // Slots that never saw a step-2 value still hold the placeholder.
                DOUBLE.writeDouble(blockBuilder, slice.getDouble(FLAG_LENGTH+i*LOOKVALUE_LENGTH+(beginLength*fLength + (beginLength+endLength)*sLength)*1));
            }
        }
        out.closeEntry();
    }
}
