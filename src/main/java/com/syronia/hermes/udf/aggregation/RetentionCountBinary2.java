/*
 * Builds a per-user retention bitmap as a Trino aggregation over one byte slice. input allocates
 * the slice on first use and writes a 12-byte header (beginLength, endLength, groupAttrIndex,
 * lookAttrAgg, fLength, sLength). After the header come a begin bitmap with one bit per step and
 * an end bitmap with one 2-bit cell per step spanning beginLength+endLength days. An optional tail
 * follows, holding either the earliest time with its value or one double per day. combine merges
 * another state's bitmaps and tail using offsets derived from this state's header. output
 * collapses steps to one cell per day when fLength or sLength exceeds 1, and returns everything
 * after the header as varbinary.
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
import io.trino.spi.type.IntegerType;
import io.trino.spi.type.VarbinaryType;

@AggregationFunction("retention_count_binary")
public class RetentionCountBinary2 extends AggreBase
{
    //begins = part2
    //ends = part1
    private static final int INDEX_BEGIN = 0;
    private static final int INDEX_END = 1;
    private static final int INDEX_LOOK = 2;

    /**
     * Eight 1-bit begin cells fit in a byte, and four 2-bit end cells fit in a byte.
     */
    private static final int FIRST_EACH_STEPS=8;
    private static final int SECOND_EACH_STEPS=4;
    private static final int XWHEN_LENGTH=8;

    /**
     * Sentinel marking an empty per-day look slot; updateLookValue replaces a slot holding it
     * instead of aggregating into it.
     */
    private static final int lookAttrDefault = -1632109958;
    //分组属性
    //时间戳，值
    private static final int LOOK_ATTR = 1;
    private static final int GROUPBY_ATTR = 0;

    /**
     * Size of the header that sits in front of both bitmaps and that output strips.
     */
    private static final int FLAG_LENGTH = 12;

    @InputFunction
    public static void input(SliceState state, @SqlType("array(integer)") Block indexList, @SqlType("integer") long xwhenDiff, @SqlType("integer") long fLength, @SqlType("integer") long sLength, @SqlType("integer") long beginLength, @SqlType("integer") long endLength,@SqlType("bigint") long xwhen, @SqlType("integer") long groupAttrIndex, @SqlType("integer") long lookAttrAgg, @SqlType("double") double value)
    {
        // Rows outside [0, beginLength+endLength) are dropped; begin entries are narrowed further
        // to the first beginLength days below.
        if (xwhenDiff < 0 || xwhenDiff >= (beginLength+endLength) )
        {
            return;
        }

        Slice slice = state.getSlice();

        
        // With beginLength=7, endLength=30, fLength=2, sLength=3 there are 14 begin bits (2 bytes)
        // and 37*3=111 end cells (28 bytes), so baseLength=2+28+12=42, the offset of the tail.
        int beginByteLength=(int)beginLength*(int)fLength;
        // This counts 2-bit cells, not bytes: every day of both windows gets sLength cells.
        int endByteLength=(int)(endLength+beginLength)*(int)sLength;
        // Ceiling division, so a partial last byte is still allocated.
        int firstByteLength=beginByteLength%FIRST_EACH_STEPS==0?beginByteLength/FIRST_EACH_STEPS:beginByteLength/FIRST_EACH_STEPS+1;
        int secondByteLength=(endByteLength%SECOND_EACH_STEPS==0?endByteLength/SECOND_EACH_STEPS:endByteLength/SECOND_EACH_STEPS+1);
        int baseLength=(firstByteLength+secondByteLength)*1+FLAG_LENGTH;




        if (slice == null)
        {
            int maxLength = baseLength;

            // groupAttrIndex takes precedence: the tail is a long earliest xwhen, set to -1
            // meaning none yet, plus a double value, and no look values are kept in this case.
            if (groupAttrIndex >= 0)
            {
                maxLength += 8*2;
                slice = Slices.allocate(maxLength);
                //设置时间历史组最小值

                slice.setLong(baseLength, -1);
                //设置属性历史组最小值
                slice.setDouble(baseLength+8, (int) HASH_INVALID);
            }
            else if (lookAttrAgg >= 1) {
                // One 8-byte double per day, each preset to lookAttrDefault so that the first real
                // value replaces it rather than being combined with it.
                maxLength = (int)(maxLength + (beginLength +endLength) * 8);
                slice = Slices.allocate(maxLength);
                for (int i = 0; i < (beginLength +endLength); i++) {
                    slice.setDouble(i*8+baseLength, lookAttrDefault);
                }
            }
            else
            {
                slice = Slices.allocate(maxLength);
            }

            //header: beginLength, endLength, groupAttrIndex, lookAttrAgg, fLength, sLength
            slice.setInt(0, (int)beginLength);
            slice.setInt(4, (int)endLength);
            // These four settings are stored as single bytes, so a groupAttrIndex of -1 reads back
            // as byte -1; values above 127 would wrap.
            slice.setByte(8, (int)groupAttrIndex);
            slice.setByte(9, (int)lookAttrAgg);
            slice.setByte(10, (int)fLength);
            slice.setByte(11, (int)sLength);
        }
        //是否填充二进制
        int isRepeat = 0;
        for(int i=0;i<indexList.getPositionCount();i++)
        {
            // Entries encode index*100+step, so 103 is index 1 (end event) at step 3; negative
            // entries are skipped.
            if (IntegerType.INTEGER.getLong(indexList, i) >= 0)
            {
                int index=(int)IntegerType.INTEGER.getLong(indexList, i)/100;
                int step=(int)IntegerType.INTEGER.getLong(indexList, i)%100;
                // 开始事件只在开始窗口内
                if (index == 0 && xwhenDiff >= beginLength)
                {
                    continue;
                }
                // isRepeat stays set for the rest of the list, so an end entry writes value 2 only
                // if an in-window begin entry came earlier in this same list; the order of
                // indexList matters.
                if (index == 0)
                {
                  isRepeat=1;
                }
                //属于多次事件情形，end是全局共享位图，故需乘以单次事件个数，从而定位到xwhen_pps位置
                int xwhenDiff_pos=(int)(xwhenDiff*(index==0?fLength:sLength))+step;
                // For index 2 (look) the eventType matches neither branch of updateBinaryStatus,
                // so no bit changes; begin cells are OR-ed with 1.
                updateBinaryStatus(slice,index,xwhenDiff_pos,firstByteLength,(isRepeat==1&&index==1)?2:1);

                // Only the event type whose index equals groupAttrIndex records the earliest
                // xwhen; on equal times the smaller value wins, and HASH_INVALID values are
                // ignored.
                if (groupAttrIndex==index && value != HASH_INVALID
                        && (slice.getLong(baseLength) == -1
                        || xwhen < slice.getLong(baseLength)
                        || (xwhen==slice.getLong(baseLength)
                        && value < slice.getDouble(baseLength+8))))
                {
                    //设置最小时间
                    slice.setLong(baseLength, xwhen);
                    //设置最小时间对应值
                    slice.setDouble(baseLength+8,value);
                }
                else if (groupAttrIndex < 0 && lookAttrAgg >= 1 && index == INDEX_LOOK && value != lookAttrDefault)
                {
                    // Each day has its own 8-byte look slot starting at baseLength, so day 3 uses
                    // baseLength+24.
                    int this_pos = (int)(baseLength + xwhenDiff *8);
                    updateLookValue(slice, (int)lookAttrAgg, value, this_pos);
                }
            }
        }

        // The slice may have been newly allocated above, so it is always written back.
        state.setSlice(slice);
    }

    @CombineFunction
    public static void combine(SliceState state, SliceState otherState)
    {
        Slice slice = state.getSlice();
        Slice otherSlice = otherState.getSlice();

        // An empty own state adopts the other slice as is. Otherwise the other slice is read with
        // offsets computed from this header, so both states must have been built with identical
        // header arguments.
        if(slice==null)
        {
            state.setSlice(otherSlice);
        }
        else
        {
            //begins = part2
            //ends = part1
            int beginLength=slice.getInt(0);
            int endLength=slice.getInt(4);
            Byte groupAttrIndex = slice.getByte(8);
            Byte lookAttrAgg = slice.getByte(9);
            Byte fLength=slice.getByte(10);
            Byte sLength=slice.getByte(11);

            int beginByteLength=beginLength*fLength;

            int endByteLength=(endLength+beginLength)*sLength;
            int firstByteLength=beginByteLength%FIRST_EACH_STEPS==0?beginByteLength/FIRST_EACH_STEPS:beginByteLength/FIRST_EACH_STEPS+1;
            int secondByteLength=endByteLength%SECOND_EACH_STEPS==0?endByteLength/SECOND_EACH_STEPS:endByteLength/SECOND_EACH_STEPS+1;
            int baseLength=(firstByteLength+secondByteLength)*1+FLAG_LENGTH;

            //合并part2段，一次事件表
            for(int indexFirst=0;indexFirst<firstByteLength;indexFirst++)
            {
                int pos =FLAG_LENGTH+ indexFirst * 1;
                // Begin cells merge by bitwise OR, so a day set on either side stays set.
                slice.setByte(pos, (byte)(slice.getByte(pos)|otherSlice.getByte(pos)));
            }
            //合并part1段，多次事件表，步长是2，需考虑0 1 2三种情况的合并
            for(int indexSecond=0;indexSecond<endByteLength;indexSecond++)
            {
                int flagBytePos=indexSecond/4*1+firstByteLength*1+FLAG_LENGTH;
                int flagBitPos=indexSecond%4;
                // The other cell's value drives updateBinaryStatus. 0 leaves the own cell alone
                // and 1 forces 01. 2 turns an empty cell into 10 and anything else into 01, so two
                // repeat-only marks merge into 01. 3 is never written and changes nothing.
                Byte baseValue=(byte)((otherSlice.getByte(flagBytePos)&(3<<flagBitPos*2))>>flagBitPos*2);
                updateBinaryStatus(slice,1,indexSecond,firstByteLength,baseValue);
            }

            // Same rule as input: take the other side's earliest time when it exists and is
            // earlier, when this side has none, or when times tie and its value is smaller.
            if (groupAttrIndex.byteValue() >= 0
                    && otherSlice.getLong(baseLength) != -1
                    && (otherSlice.getLong(baseLength) < slice.getLong(baseLength)
                    || slice.getLong(baseLength) == -1
                    || (otherSlice.getLong(baseLength) - slice.getLong(baseLength)== 0  //如果等于最小时间，比较最小值
                    && otherSlice.getDouble(baseLength+8) < slice.getDouble(baseLength+8))))
            {
                slice.setLong(baseLength, otherSlice.getLong(baseLength));
                slice.setDouble(baseLength+8,otherSlice.getDouble(baseLength+8));
            }
            else if (groupAttrIndex.byteValue() < 0 && lookAttrAgg.byteValue() >= 1)
            {
                // Per-day look slots merge through the same sum/max/min rule, skipping the other
                // side's empty slots.
                for (int i = 0; i < (beginLength+endLength); i++)
                {
                    int this_pos = baseLength + i * 8;
                    if (otherSlice.getDouble(this_pos) != lookAttrDefault)
                    {
                        updateLookValue(slice, lookAttrAgg.byteValue(), otherSlice.getDouble(this_pos), this_pos);
                    }
                }
            }

            state.setSlice(slice);
        }
    }

    @OutputFunction("varbinary")
    public static void output(SliceState state, BlockBuilder out)
    {
        Slice slice = state.getSlice();
        if (slice == null)
        {
            out.appendNull();
            return;
        }
        //begins = part2
        //ends = part1
        int beginLength=slice.getInt(0);
        int endLength=slice.getInt(4);
        Byte groupAttrIndex = slice.getByte(8);
        Byte lookAttrAgg = slice.getByte(9);
        Byte fLength=slice.getByte(10);
        Byte sLength=slice.getByte(11);

        int beginByteLength=beginLength*fLength.byteValue();
        int endByteLength=(endLength+beginLength)*sLength.byteValue();
        int firstByteLength=beginByteLength%FIRST_EACH_STEPS==0?beginByteLength/FIRST_EACH_STEPS:beginByteLength/FIRST_EACH_STEPS+1;
        int hasValue=0;
        // The result is null unless at least one begin bit is set, so a state with only end or
        // look events produces no output.
        for(int i=0;i<firstByteLength;i++)
        {
            if (  slice.getByte(FLAG_LENGTH+i*1) != 0)
            {
                hasValue=1;
                break;
            }
        }
        if (hasValue ==0 )
        {
            out.appendNull();
        }
        else
        {
            Slice newSliceFirst;

            // Output widths count days rather than steps. For beginLength=7 and endLength=30 this
            // gives 1 begin byte and 10 end bytes, so 23 bytes before the tail.
            int firstLength=beginLength%FIRST_EACH_STEPS==0?beginLength/FIRST_EACH_STEPS:beginLength/FIRST_EACH_STEPS+1;
            int secondLength=(endLength+beginLength)%SECOND_EACH_STEPS==0?(endLength+beginLength)/SECOND_EACH_STEPS:(endLength+beginLength)/SECOND_EACH_STEPS+1;
            int maxLength = (firstLength+secondLength)*1+FLAG_LENGTH;
            // The tail size mirrors what input allocated for the same header, so it can be copied
            // byte for byte from the end of the source slice.
            if (groupAttrIndex.byteValue() >= 0)
            {
                maxLength += 8*2;
            }
            else if (lookAttrAgg.byteValue() >= 1)
            {
                maxLength += (beginLength +endLength)*8;
            }

            //如果不是多时间窗口，直接返回。
            if (fLength.byteValue()!=1||sLength.byteValue()!=1)
            {
                //begins = part2
                newSliceFirst= Slices.allocate(maxLength);
                for(int i =0;i<beginLength;i++)
                {
                    int value=1;
                    // A begin day is flagged only when every one of its fLength step bits is set,
                    // which is an AND across steps.
                    for(int j=0;j<fLength;j++)
                    {
                        int this_pos=i*fLength+j;
                        int flagBytePos=this_pos/FIRST_EACH_STEPS*1+FLAG_LENGTH;
                        int flagBitPos=this_pos%8;
                        Byte baseValue=(byte)((slice.getByte(flagBytePos)&(1<<flagBitPos))>>flagBitPos);
                        if (baseValue.byteValue()==0) {
                            value=0;
                            break;
                        }
                    }
                    updateBinaryStatus(newSliceFirst,0,i,firstLength,value);
                }
                for (int i = 0; i < (beginLength+endLength); i++) {
                    // A day's end cell starts at 2 (repeat-only). It drops to 1 if any step is 01,
                    // and to 0 at the first empty step, where the scan stops. Steps holding 2 keep
                    // the current value, so 2 survives only if no step is empty or 01.
                    int value=2;
                    for(int j=0;j<sLength;j++) {
                        int this_pos = i * sLength + j;
                        int flagBytePos = this_pos / SECOND_EACH_STEPS * 1 + FLAG_LENGTH + firstByteLength;
                        int flagBitPos = this_pos % SECOND_EACH_STEPS;
                        Byte baseValue = (byte) ((slice.getByte(flagBytePos) & (3 << flagBitPos * 2)) >> flagBitPos * 2);
                        if (baseValue.byteValue() == 1) {
                            value = 1;
                        } else if (baseValue.byteValue() == 0) {
                            value = 0;
                            break;
                        }

                    }
                    // The new slice starts zeroed, so value 2 lands as 10, value 1 as 01, and 0
                    // leaves the cell empty.
                    updateBinaryStatus(newSliceFirst,1,i,firstLength,value);
                }
                // 尾部(最小时间与属性, 或每天的look值)与单步骤分支一样原样拷贝
                int tailLength = maxLength - ((firstLength+secondLength)*1+FLAG_LENGTH);
                // tailLength is 16 for the earliest-time pair, days*8 for look slots, or 0, and is
                // taken from the end of the source slice.
                newSliceFirst.setBytes(maxLength - tailLength, slice, slice.length() - tailLength, tailLength);
                // The header bytes of newSliceFirst were never written; only what follows them is
                // emitted.
                Slice newSlice = Slices.allocate(newSliceFirst.length() - FLAG_LENGTH);
                newSlice.setBytes(0, newSliceFirst.getBytes(FLAG_LENGTH, newSliceFirst.length() - FLAG_LENGTH));
                //turn varbinary
                VarbinaryType.VARBINARY.writeSlice(out, newSlice);
            }
            else
            {
                // With one step per day the stored bitmaps already have the output layout, so only
                // the header is removed.
                newSliceFirst = Slices.allocate(slice.length() - FLAG_LENGTH);
                newSliceFirst.setBytes(0, slice.getBytes(FLAG_LENGTH, slice.length() - FLAG_LENGTH));
                //turn varbinary
                VarbinaryType.VARBINARY.writeSlice(out, newSliceFirst);
            }
        }
    }

    /**
     * Folds value into a per-day slot according to lookAttrAgg: 1 sums, 2 keeps the larger, 3
     * keeps the smaller, and other flags keep the existing value. For example, slot 3.0 with value
     * 5.0 and flag 2 becomes 5.0. A slot still at the sentinel simply takes value.
     */
    private static void updateLookValue(Slice slice, int flag, Double value, int this_pos)
    {
        if (slice.getDouble(this_pos) == lookAttrDefault)
        {
            slice.setDouble(this_pos, value);
        }
        else
        {
            switch (flag)
            {
                case 1:
                    slice.setDouble(this_pos, slice.getDouble(this_pos) + value);
                    break;
                case 2:
                    slice.setDouble(this_pos, slice.getDouble(this_pos) >= value ? slice.getDouble(this_pos) : value);
                    break;
                case 3:
                    slice.setDouble(this_pos, slice.getDouble(this_pos) <= value ? slice.getDouble(this_pos) : value);
                    break;
                default:
            }
        }
    }



    /**
     * Renders each byte as eight bits, least significant first, matching how the bitmaps number
     * positions; byte 0x05 becomes 10100000.
     */
    private static String testBinary(Slice slice)
    {
        String result="";
        for(int i=0;i<slice.length();i++)
        {
            String bits=Long.toString(slice.getByte(i) & 0xff, 2);
            int length =bits.length();
            for(int j=0;j< 8 -length;j++) bits= '0'+bits;
            bits=new StringBuilder(bits).reverse().toString();
            result=result+bits;
        }
        return result;
    }
    /**
     * Sets one cell in the begin bitmap (eventType 0) or end bitmap (eventType 1). Here xwhenDiff
     * is a cell position rather than a day, and firstByteLength says where the end bitmap starts.
     * Other eventTypes and unlisted values change nothing.
     */
    private static void updateBinaryStatus(Slice slice,int eventType,int xwhenDiff,int firstByteLength,int value)
    {
        if (eventType == 1) {
            //多事件，4个一步
            int flagBytePos=xwhenDiff/SECOND_EACH_STEPS;
            // Position 7 maps to the second end byte, bits 6 and 7.
            int flagBitPos=xwhenDiff%SECOND_EACH_STEPS;
            //part2长度
            int pos=flagBytePos*1+FLAG_LENGTH+firstByteLength*1;

            //v_xwhen非空 默认 1 为一次事件
            if (value == 1)
            {
                slice.setByte(pos, (byte)(slice.getByte(pos) & ~(1<<(flagBitPos*2+1)) | (1<<(flagBitPos*2))));//第二位为0,第一位为1
            }
            else if (value==2)
            {
                //已经有了，第二位为选取，(event_count>1)
                Byte baseValue=(byte)((slice.getByte(pos)&(3<<flagBitPos*2))>>flagBitPos*2);
                // An empty cell becomes repeat-only (10); a cell already marked in any way becomes
                // 01.
                if (baseValue==0)
                {
                    slice.setByte(pos, (byte)(slice.getByte(pos) | (2<<flagBitPos*2))); //第二位为1,第一位为0
                }
                else
                {
                    slice.setByte(pos, (byte)(slice.getByte(pos) & ~(1<<(flagBitPos*2+1)) | (1<<(flagBitPos*2))));//第二位为0,第一位为1
                }
            }
        }
        else if (eventType == 0) {
            int flagBytePos=xwhenDiff/FIRST_EACH_STEPS;
            int flagBitPos=xwhenDiff%FIRST_EACH_STEPS;
            int pos=flagBytePos*1+FLAG_LENGTH;


            // OR only sets bits, so value 0 is a no-op and begin bits are never cleared.
            slice.setByte(pos, (byte)(slice.getByte(pos) | ((value)<<flagBitPos)));//第一位为1
        }



    }





    /**
     * Shows that casting 128 or 192 to byte gives a negative value, and that masking with 0xff
     * recovers the unsigned bit pattern used by the bitmaps.
     */
    public static void main(String args[])
    {




        int first=128;
        System.out.println("原始byte值："+first);
        Byte firstByte=(byte)first;
        System.out.println("java中byte值："+firstByte);
        int second=64;
        System.out.println("原始byte值："+second);
        Byte secondByte=(byte)second;
        System.out.println("java中byte值："+secondByte);
        System.out.println(firstByte|secondByte);
        System.out.println("存储的2进制值："+Long.toString(firstByte & 0xff, 2));
        System.out.println("存储的2进制值："+Long.toString(secondByte & 0xff, 2));
        System.out.println("存储的2进制值："+Long.toString((firstByte |secondByte) & 0xff, 2));
        int third=192;
        Byte thirdByte=(byte)third;
        System.out.println("存储的2进制值："+third);
        System.out.println("存储的2进制值："+Long.toString(third & 0xff, 2));
        System.out.println("存储的2进制值："+thirdByte);
        System.out.println("存储的2进制值："+Long.toString(thirdByte & 0xff, 2));

        System.out.println("存储的2进制值："+Long.toString(0 & 0xff, 2));

    }

}
