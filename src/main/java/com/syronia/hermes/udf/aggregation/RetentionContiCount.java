/*
 * Records, for each group of rows, which begin steps, end steps and look values matched at each
 * row's time offset, and turns them into one array of double arrays per group. All state lives in
 * one byte slice. It holds a 23-byte header (begin count, end count, group time, group value and
 * three mode bytes), then one int cell per begin offset, then one int cell per begin-plus-end
 * offset. When the aggregation code is non-negative, one double cell per begin-plus-end offset
 * follows. input computes offsets from its own arguments, while combine and output read lengths
 * from the header, so every row of a group must pass the lengths and modes of the first row.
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

@AggregationFunction("retention_conti_count")
public class RetentionContiCount
extends AggreBase
{
    /**
     * Codes found in the indexList argument: 0 marks the row as a begin step, 1 as an end step and
     * 2 as carrying a look value, and one row may carry several.
     */
    private static final int INDEX_BEGIN = 0;
    private static final int INDEX_END = 1;
    private static final int INDEX_LOOK = 2;
    // 头部：3 个 int 字段各 4 字节，1 个 double 字段 8 字节，3 个标志位各 1 字节
    // 头部之后为各向量的起始偏移量
    private final static int FLAG_LENGTH = 4 * 3 + 8 + 1 + 1 + 1; 
    /**
     * Marks a look cell holding no value yet; input ignores a look value equal to it, and output
     * writes it out unchanged for cells never set.
     */
    private static final double lookAttrDefault = -1.632109958E09;

    @InputFunction
    public static void input(
        SliceState state,
        @SqlType("array(integer)") Block indexList,      // 0 is began, 1 is end, 2 is looktime
        @SqlType(StandardTypes.INTEGER) long xwhen,         // 时间
        @SqlType(StandardTypes.INTEGER) long xwhenDiff, 
        @SqlType(StandardTypes.INTEGER) long beginLength, 
        @SqlType(StandardTypes.INTEGER) long endLength,
        @SqlType(StandardTypes.INTEGER) long groupAttrIndex,     // 分组属性，0 取开始事件, 1 取后续事件
        @SqlType(StandardTypes.DOUBLE) double groupAttr,    
        @SqlType(StandardTypes.DOUBLE) double lookAttrValue,    // 偷窥属性
        @SqlType(StandardTypes.INTEGER) long lookAttrAgg,       // 聚合方式, 0: sum, 3: max, 4: min
        @SqlType(StandardTypes.INTEGER) long isLoss        // 是否连续
    )
    {
        // 发生此情况，就当未进组
        if (xwhen < 0 || xwhenDiff < 0) 
        {
            // Rows with a negative time or offset leave the state untouched, and a group whose
            // rows are all skipped keeps a null slice and outputs SQL null.
            return;
        }

        Slice slice = state.getSlice();
        // The first accepted row fixes the layout; later rows reuse the slice without checking
        // their lengths against the header.
        if (slice == null) 
        {   

            // 初始化 slice， 都为 0 填充
            if (lookAttrAgg >= 0) 
            {
                // With look cells the size is header, beginLength ints, (beginLength+endLength)
                // ints, then as many doubles; beginLength 2 and endLength 3 give 23 + 8 + 20 + 40
                // = 91 bytes, with look cells starting at byte 51.
                slice = Slices.allocate(FLAG_LENGTH + (int)beginLength * 4 + ((int)beginLength + (int)endLength) * 4 + ((int)beginLength + (int)endLength) * 8 );  
                // look attr 初始化
                for (int i = 0; i < (beginLength + endLength); i++) {
                    slice.setDouble(FLAG_LENGTH + (int)beginLength * 4 + ((int)beginLength + (int)endLength) * 4 + i * 8, HASH_INVALID);
                }
                // look attr 写入默认值
                for (int i = FLAG_LENGTH + (int)beginLength * 4 + ((int)beginLength + (int)endLength) * 4;
                i < FLAG_LENGTH + (int)beginLength * 4 + ((int)beginLength + (int)endLength) * 4 + ((int)beginLength + (int)endLength) * 8;
                i+= 8)
                {
                    // This pass covers the same byte range as the one above, so every look cell
                    // ends up holding lookAttrDefault, the unset mark the later code tests.
                    slice.setDouble(i, lookAttrDefault);
                }
            } 
            else 
            {
                // A negative aggregation code allocates no look cells, so lengths 2 and 3 give 23
                // + 8 + 20 = 51 bytes; combine and output test the same code before touching look
                // cells.
                slice = Slices.allocate((int)beginLength * 4 + ((int)beginLength + (int)endLength) * 4 + FLAG_LENGTH);  
            }
            
            // 0~3
            slice.setInt(0, (int)beginLength);
            // 4~7  
            slice.setInt(4, (int)endLength);
            // 8~11             
            slice.setInt(8, -1);
            // 12~19
            slice.setDouble(12, HASH_INVALID);
            // 20
            slice.setByte(20, (int)groupAttrIndex);
            // 21
            slice.setByte(21, (int)lookAttrAgg);
            // 22 isLoss
            slice.setByte(22, (int)isLoss);
        }


        // Set once a begin code is handled in this row; an end code seen later in the same
        // indexList can then write 2 instead of 1, so the order of codes in the array matters.
        boolean xwhenBegin = false;

        // 将客户端传过来的匹配模式转为向量
        for (int j = 0; j < indexList.getPositionCount(); j++) 
        {
            int index = (int)IntegerType.INTEGER.getLong(indexList, j);

            // 开始事件
            if (index == INDEX_BEGIN && xwhenDiff < beginLength) 
            { 
                // Begin cells only ever hold 0 or 1; offsets at or past beginLength are dropped
                // for begin while still usable for end and look cells.
                xwhenBegin = true;
                // 写入 after_time_diff 向量
                slice.setInt(FLAG_LENGTH + (int)xwhenDiff * 4, 1);

                // 分组属性选择, 因为每来一条数据就判断，所以这里要先判断当前时间点属性与先前存储时间点属性的比较
                // groupAttrIndex == 0 取开始事件，groupAttrIndex == 1 取后续事件
                if (groupAttrIndex == 0) 
                {
                    // 当前时间比存储的时间小, 或者存储的时间未设置, 须更新
                    // 相等时，之前属性的值大于新的属性值，就更新
                    // 新的属性值无效时不更新
                    if ((slice.getInt(8) == -1 
                    || slice.getInt(8) > xwhen 
                    || (slice.getDouble(12) != HASH_INVALID && slice.getInt(8) == xwhen && groupAttr < slice.getDouble(12)))
                    && groupAttr != HASH_INVALID)
                    {
                        // Keeps the earliest time with a valid value, and on equal times the
                        // smaller value: a stored (100, 5.0) becomes (100, 3.0) but not (100,
                        // 7.0), and a valid row at time 90 replaces it whatever its value.
                        slice.setInt(8, (int) xwhen);
                        slice.setDouble(12, groupAttr);
                    }
                }
            }
        
            // 发生事件
            if (index == INDEX_END && xwhenDiff >= 0 && xwhenDiff < beginLength + endLength) 
            {   
                

                // An end cell becomes 2 only when it was empty and this same row also matched a
                // begin; any other end write, including a second write to a cell holding 2, sets
                // it to 1.
                if (xwhenBegin == true && slice.getInt(FLAG_LENGTH + (int)beginLength * 4 + (int)xwhenDiff * 4) == 0) 
                {
                    // 和 begin 同时，且当前事件记录为 0 的时候
                    slice.setInt(FLAG_LENGTH + (int)beginLength * 4 + (int)xwhenDiff * 4, 2);
                }
                else 
                {
                    slice.setInt(FLAG_LENGTH + (int)beginLength * 4 + (int)xwhenDiff * 4, 1);
                }

                
                // groupAttrIndex == 0 取开始事件，groupAttrIndex == 1 取后续事件
                if (groupAttrIndex == 1) 
                {
                    // 当前时间比存储的时间小, 或者存储的时间未设置, 须更新
                    // 相等时，之前属性的值大于新的属性值，就更新
                    // 新的属性值无效时不更新
                    if ((slice.getInt(8) == -1 
                    || slice.getInt(8) > xwhen 
                    || (slice.getDouble(12) != HASH_INVALID && slice.getInt(8) == xwhen && groupAttr < slice.getDouble(12)))
                    && groupAttr != HASH_INVALID)
                    {
                        // Same earliest-time, smaller-value rule, fed here by end rows when
                        // groupAttrIndex is 1; with any other index neither branch stores a group
                        // value.
                        slice.setInt(8, (int) xwhen);
                        slice.setDouble(12, groupAttr);
                    }
                }
            }
            
            // The end and look vectors each have beginLength+endLength cells, which bounds
            // xwhenDiff here. A value equal to the unset mark is no value and changes nothing.
            if (lookAttrAgg >= 0 && index == INDEX_LOOK && xwhenDiff >= 0 && xwhenDiff < beginLength + endLength && lookAttrValue != lookAttrDefault) 
            {       
                
                // Look cells follow the begin and end int vectors at 8 bytes each; beginLength 2,
                // endLength 3 and xwhenDiff 1 give 23 + 20 + 8 + 8 = 59.
                int this_pos = FLAG_LENGTH + ((int)beginLength + (int)endLength) * 4 + (int)beginLength * 4 + (int)xwhenDiff * 8;
                // 求和类型
                if (lookAttrAgg == 0) 
                {
                    // The sum starts from the first real value instead of adding it to the unset
                    // mark.
                    slice.setDouble(this_pos, slice.getDouble(this_pos) != lookAttrDefault ? slice.getDouble(this_pos) + lookAttrValue : lookAttrValue);
                }
                // 最大值
                else if (lookAttrAgg == 3) {
                    // Max and min adopt the first real value and then compare; aggregation codes
                    // other than 0, 3 and 4 leave look cells unset.
                    if (slice.getDouble(this_pos) == lookAttrDefault) {
                        slice.setDouble(this_pos, lookAttrValue);
                    }
                    else {
                        slice.setDouble(this_pos, lookAttrValue >= slice.getDouble(this_pos) ? lookAttrValue : slice.getDouble(this_pos));
                    }
                }
                // 最小值
                else if (lookAttrAgg == 4) {
                    if (slice.getDouble(this_pos) == lookAttrDefault) {
                        slice.setDouble(this_pos, lookAttrValue);
                    }
                    else {
                        slice.setDouble(this_pos, lookAttrValue <= slice.getDouble(this_pos) ? lookAttrValue : slice.getDouble(this_pos));
                    }
                }
            }
                
        }


        // Storing the slice back also publishes the slice allocated on the group's first row.
        state.setSlice(slice);
    }

    /**
     * Merges otherState into state, reading lengths and the aggregation code from this side's
     * header, so both slices are taken to share one layout.
     */
    @CombineFunction
    public static void combine(
        SliceState state, 
        SliceState otherState)
    {
        Slice slice = state.getSlice();
        Slice otherSlice = otherState.getSlice();
        if (slice != null) 
        {    
            // 开始需要匹配的个数
            int beginLength = slice.getInt(0);
            // 后续需要匹配的个数
            int endLength = slice.getInt(4);
            // 计算 look-attr 的长度 ((begin + end) * 字段长度)
            int lookArrLength = (beginLength + endLength) * 8;
            // look-attr 的偏移量
            int tmpLength = beginLength * 4 + (beginLength + endLength) * 4; 


            // 聚合方式
            int lookAttrAgg = slice.getByte(21);
            // 取时间最早的分组属性
            if (slice.getInt(8) == -1 
                || slice.getInt(8) > otherSlice.getInt(8) && otherSlice.getInt(8) >= 0
                || ((slice.getInt(8) == otherSlice.getInt(8)) 
                    && (slice.getDouble(12) != HASH_INVALID && otherSlice.getDouble(12) != HASH_INVALID && slice.getDouble(12) > otherSlice.getDouble(12))))
            {
                // Takes the other side's group time and value when this side has none, when the
                // other time is set and earlier, or when times tie, both values are valid and the
                // other is smaller.
                slice.setInt(8, otherSlice.getInt(8));
                slice.setDouble(12, otherSlice.getDouble(12));
            }


            // 减去 look-attr 的长度
            int loopLength = lookAttrAgg >= 0 ? slice.length() - lookArrLength : slice.length();

            // Runs over begin and end int cells together: 0 takes the other value, 2 meeting 1 or
            // 2 becomes 1, 2 meeting 0 stays 2, and 1 stays 1. Begin cells hold only 0 or 1, so
            // for them this acts as an OR.
            for (int index = FLAG_LENGTH; index < loopLength; index+=4) 
            {
                if (slice.getInt(index) == 0 || 
                    (slice.getInt(index) == 2 && otherSlice.getInt(index) == 1)) 
                {
                    slice.setInt(index, otherSlice.getInt(index));
                }
                else if(slice.getInt(index) == 2 && otherSlice.getInt(index) == 2)
                {
                    slice.setInt(index, 1);
                }
            }

            if (lookAttrAgg >= 0) 
            {
                // Starts at the look cells, since 23 equals FLAG_LENGTH, and tmpLength skips both
                // int vectors.
                for (int index = 23 + tmpLength; index < 23 + tmpLength + lookArrLength; index+=8) 
                {
                    switch(lookAttrAgg) 
                    {
                        // 求和类型
                        case 0:
                            // When both cells are unset the mark is kept; otherwise an unset side
                            // counts as 0, so unset and 4.5 give 4.5.
                            if ((slice.getDouble(index) == lookAttrDefault && otherSlice.getDouble(index) == lookAttrDefault)
                            || (slice.getDouble(index) == lookAttrDefault && otherSlice.getDouble(index) == lookAttrDefault)) 
                            {
                                break;
                            }
                            slice.setDouble(index, (slice.getDouble(index) != lookAttrDefault ? slice.getDouble(index) : 0) + 
                                                    (otherSlice.getDouble(index) != lookAttrDefault ? otherSlice.getDouble(index) : 0));
                            break;

                        // 最大值
                        case 3:
                            // An unset side yields to the other, two unset cells stay unset, and
                            // two real values keep the larger; the middle branches write the
                            // cell's own value back, leaving it unchanged.
                            if (slice.getDouble(index) == lookAttrDefault && otherSlice.getDouble(index) != lookAttrDefault) 
                            {
                                slice.setDouble(index, otherSlice.getDouble(index));
                            }
                            else if (slice.getDouble(index) != lookAttrDefault && otherSlice.getDouble(index) == lookAttrDefault) 
                            {
                                slice.setDouble(index, slice.getDouble(index));
                            }
                            else if (slice.getDouble(index) == lookAttrDefault && otherSlice.getDouble(index) == lookAttrDefault) 
                            {
                                slice.setDouble(index, slice.getDouble(index));
                            }
                            else 
                            {
                                slice.setDouble(index, slice.getDouble(index) > otherSlice.getDouble(index) ? slice.getDouble(index) : otherSlice.getDouble(index));
                            }
                            break;

                        // 最小值
                        case 4:
                            // Mirrors the max case, keeping the smaller of two real values.
                            if (slice.getDouble(index) == lookAttrDefault && otherSlice.getDouble(index) != lookAttrDefault) 
                            {
                                slice.setDouble(index, otherSlice.getDouble(index));
                            }
                            else if (slice.getDouble(index) != lookAttrDefault && otherSlice.getDouble(index) == lookAttrDefault) 
                            {
                                slice.setDouble(index, slice.getDouble(index));
                            }
                            else if (slice.getDouble(index) == lookAttrDefault && otherSlice.getDouble(index) == lookAttrDefault) 
                            {
                                slice.setDouble(index, slice.getDouble(index));
                            }
                            else 
                            {
                                slice.setDouble(index, slice.getDouble(index) < otherSlice.getDouble(index) ? slice.getDouble(index) : otherSlice.getDouble(index));
                            }
                            break;

                    }
                }
            }

            state.setSlice(slice);
        } 
        else 
        {
            // With no slice on this side, the other side's slice, possibly null, is adopted
            // directly.
            state.setSlice(otherSlice);
        }

    }

    @OutputFunction("array(array(double))")
    public static void output(
        SliceState state, 
        BlockBuilder out
    ) 
    {
        Slice slice = state.getSlice();
        if (slice == null) 
        {
            out.appendNull();
            return;
        }
        

        // 开始事件个数
        int beginLength = slice.getInt(0);

        // 后续事件个数
        int endLength = slice.getInt(4);

        // The stored group value is written only in the grouped branch below.
        double attrCode = slice.getDouble(12);
        // 分组属性
        int groupAttrIndex = slice.getByte(20);
        // 聚合方式
        int lookAttrAgg = slice.getByte(21);
        // 是否连续
        int isLoss = slice.getByte(22);    // 1：无连续，0：连续


        // Builds the outer array as one position of a single-column page of the inherited
        // doubleArrayType; it is copied into out at the end.
        PageBuilder pageBuilder = new PageBuilder(ImmutableList.of(doubleArrayType));
        BlockBuilder blockBuilder = pageBuilder.getBlockBuilder(0);
        BlockBuilder entryBuilder = blockBuilder.beginBlockEntry();

       // 无分组属性
       if (groupAttrIndex < 0) 
       {

           // A negative group index gives one inner array per begin offset whose cell is set, each
           // led by that offset as a double; with no set begin cell the outer array is empty.
           boolean showTogether = false;
           // 遍历每个起点的 retention 结果
           for (int indexBegin = 0; indexBegin < beginLength; indexBegin++) {
               // 23 + indexBegin * 4 is the begin cell, the same as FLAG_LENGTH + indexBegin * 4.
               int len = 23 + indexBegin * 4;
               if (slice.getInt(len) == 0) {
                   continue;
               }
               showTogether = true;
               BlockBuilder arrayBuilder = entryBuilder.beginBlockEntry(); 

               // 首位为起点序号
               DoubleType.DOUBLE.writeDouble(arrayBuilder, indexBegin);
               // 漏斗逻辑
               if (isLoss == 0) {
                   // With isLoss 0 the row gets endLength + 1 flags for steps 0..endLength, each
                   // reading end cell indexBegin + step. For begin 0, endLength 2 and end cells
                   // [1, 0, 1], step 0 gives 1 and step 1 gives 0 and clears flag. Step 2 then
                   // gives 0 despite its 1, so the row is [0, 1, 0, 0].
                   int flag = 1;
                   // 遍历已发生的每个事件，产生 retention 向量
                   for (int indexEnd = 0; indexEnd <= endLength; indexEnd++) {
                       if (indexEnd == 0 && slice.getInt(23 + beginLength * 4 + (indexBegin + indexEnd) * 4) == 2) {
                           DoubleType.DOUBLE.writeDouble(arrayBuilder, (double) 0);
                       } else {
                           // Any non-zero end cell counts as reached, except a 2 at step 0, which
                           // writes 0. After the first unreached step, flag forces 0 for every later step.
                           if (slice.getInt(23 + beginLength * 4 + (indexBegin + indexEnd) * 4) > 0 && flag == 1) {
                               DoubleType.DOUBLE.writeDouble(arrayBuilder, (double) 1);
                           } else {
                               DoubleType.DOUBLE.writeDouble(arrayBuilder, (double) 0);
                               flag = 0;
                           }
                       }
                   }
               } else {
                   // With isLoss 1, step 0 is skipped and endLength flags are written: 1 for each
                   // step before the first reached one, then 0 from it on, so end cells [x, 0, 1]
                   // with endLength 2 give [1, 0].
                   int flag = 1;
                   // 遍历已发生的每个事件，产生 retention 向量
                   for (int indexEnd = 1; indexEnd <= endLength; indexEnd++) {
                       if (slice.getInt(23 + beginLength * 4 + (indexBegin + indexEnd) * 4) == 0 && flag == 1) {
                           // 后续事件未发生
                           DoubleType.DOUBLE.writeDouble(arrayBuilder, (double) 1);
                       } else {
                           DoubleType.DOUBLE.writeDouble(arrayBuilder, (double) 0);
                           flag = 0;
                       }
                   }
               }

               if (lookAttrAgg >= 0) {
                   // 遍历 look-attr 值
                   for (int indexEnd = 0; indexEnd <= endLength; indexEnd++) {
                       // One look value follows per flag written above, so step 0 is skipped with
                       // isLoss 1; a cell never set comes out as lookAttrDefault.
                       if (indexEnd == 0 && isLoss == 1) {
                           continue;
                       }
                       double lookValues = slice.getDouble(FLAG_LENGTH + beginLength * 4 +
                               (beginLength + endLength) * 4 + (indexBegin + indexEnd) * 8);
                       DoubleType.DOUBLE.writeDouble(arrayBuilder, lookValues);
                   }
               }
               entryBuilder.closeEntry();
           }
       } 
       else 
       {
           // 一起产生分组属性
           int indexBegin = 0;

           // 遍历起点
           while (indexBegin < beginLength) 
           {   
               
               // Only the first begin offset whose cell is set produces an inner array, led by the
               // group value; the break below ends the loop after it, and this branch writes no
               // look values.
               if (slice.getInt(FLAG_LENGTH + indexBegin * 4) == 0) 
               {
                   indexBegin++;
                   continue;
               }

               BlockBuilder arrayBuilder = entryBuilder.beginBlockEntry(); 

               // 首位为分组属性值
               DoubleType.DOUBLE.writeDouble(arrayBuilder, attrCode);

               // 漏斗逻辑
               if (isLoss == 0) {
                   int flag = 1;
                   // 遍历已发生的每个事件，产生 retention 向量
                   for (int indexEnd = 0; indexEnd <= endLength; indexEnd++) {
                       if (indexEnd == 0 && slice.getInt(23 + beginLength * 4 + (indexBegin + indexEnd) * 4) == 2) {
                           DoubleType.DOUBLE.writeDouble(arrayBuilder, (double) 0);
                       } else {
                           // As in the ungrouped branch, any non-zero end cell counts as reached,
                           // except a 2 at step 0, which writes 0.
                           if (slice.getInt(23 + beginLength * 4 + (indexBegin + indexEnd) * 4) > 0 && flag == 1) {
                               DoubleType.DOUBLE.writeDouble(arrayBuilder, (double) 1);
                           } else {
                               DoubleType.DOUBLE.writeDouble(arrayBuilder, (double) 0);
                               flag = 0;
                           }
                       }
                   }
               } // 非漏斗逻辑
               else {
                   int flag = 1;
                   // 遍历已发生的每个事件，产生 retention 向量
                   for (int indexEnd = 1; indexEnd <= endLength; indexEnd++) {
                       // Same end cell as the 23-based offset used in the other branches, since
                       // FLAG_LENGTH is 23.
                       if (slice.getInt(FLAG_LENGTH + beginLength * 4 + (indexBegin + indexEnd) * 4) == 0 && flag == 1) 
                       {
                           DoubleType.DOUBLE.writeDouble(arrayBuilder, (double) 1);
                       } else {
                           DoubleType.DOUBLE.writeDouble(arrayBuilder, (double) 0);
                           flag = 0;
                       }
                   }
               }
               entryBuilder.closeEntry();
               break;
           }
       }


        // Closing the outer entry and declaring the position leaves the finished array as the last
        // position of blockBuilder, which is then copied into out.
        blockBuilder.closeEntry();
        pageBuilder.declarePosition();
        doubleArrayType.writeObject(out, doubleArrayType.getObject(blockBuilder, blockBuilder.getPositionCount() - 1));
    }

}
