/*
 * Collects, per user, distinct (day, event, attribute) entries and reports, for each attribute and
 * begin day, whether an end event fell 1, 7, 15 or 30 days later. The slice holds an 8-byte header
 * (beginLength, endLength fixed at 30), then 12-byte entries of an int code day*10+index and a
 * double attribute. input and combine append only entries not already present, scanning linearly
 * and copying the slice on each append. output regroups the entries into begin days per attribute
 * plus a set of end days, then writes an array of double rows.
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

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

@AggregationFunction("retention_count_chnl")
public class RetentionCountChnl extends AggreBase
{
    private static final int INDEX_BEGIN = 0;
    private static final int INDEX_END = 1;

    private static final int FLAG_LENGTH = 8;
    private static final int FLAG_LENGTH_PAIR = 12;

    /**
     * Day offsets checked after each begin day; they also fix the width of every output row and of
     * the summary.
     */
    private static final int[] arrDefault = {1,7,15,30};

    @InputFunction
    public static void input(SliceState state, @SqlType("array(integer)") Block indexList, @SqlType("integer") long xwhenDiff, @SqlType("integer") long beginLength, @SqlType("double") double groupAttr) throws Exception
    {
        // Only negative days are dropped; there is no upper bound on xwhenDiff.
        if (xwhenDiff < 0 )
        {
            return;
        }

        int endLength=30;
        Slice slice = state.getSlice();


        if (slice == null)
        {
            slice = Slices.allocate(FLAG_LENGTH);

            slice.setInt(0, (int)beginLength);
            slice.setInt(4, endLength);
        }

        for(int i=0;i<indexList.getPositionCount();i++)
        {
            int index=(int)IntegerType.INTEGER.getLong(indexList, i);
            if (index >= 0)
            {
                // each entry: day * 10 + event index, followed by the group attribute
                int xwhenBeginEnd= (int) xwhenDiff*10+index;
                // End events drop their attribute so they dedupe per day alone.
                double entryAttr = index == 1 ? HASH_INVALID : groupAttr;
                boolean isIn=false;
                // Duplicates are found by exact == on both fields, so a NaN attribute never
                // matches and is appended again each time.
                for(int ind=FLAG_LENGTH;ind<slice.length();ind+=FLAG_LENGTH_PAIR)
                {
                    if(xwhenBeginEnd==slice.getInt(ind)&& entryAttr ==slice.getDouble(ind+4) )
                    {
                        isIn=true;
                        break;
                    }
                }
                if(!isIn)
                {
                    // Each new entry copies the whole slice into one 12 bytes longer, so growth
                    // costs grow with the number of entries.
                    Slice newSlice = Slices.allocate(slice.length() + FLAG_LENGTH_PAIR);
                    newSlice.setBytes(0, slice);
                    newSlice.setInt(slice.length(), xwhenBeginEnd);
                    newSlice.setDouble(slice.length()+4, entryAttr);
                    slice=newSlice;

                }
            }



        }



        state.setSlice(slice);
    }

    @CombineFunction
    public static void combine(SliceState state, SliceState otherState) throws Exception
    {
        Slice slice = state.getSlice();
        Slice otherSlice = otherState.getSlice();

        if(slice==null)
        {
            state.setSlice(otherSlice);
        }
        else
        {
            // The other header is skipped and its entries are merged by the same exact-match rule;
            // an empty own state simply takes the other slice.
            for(int indexOther=FLAG_LENGTH;indexOther<otherSlice.length();indexOther+=FLAG_LENGTH_PAIR)
            {
                boolean isIn=false;
                int xwhenBeginEnd=otherSlice.getInt(indexOther);
                double groupAttr=otherSlice.getDouble(indexOther+4);
                for(int index =FLAG_LENGTH;index<slice.length();index+=FLAG_LENGTH_PAIR)
                {
                    if(xwhenBeginEnd==slice.getInt(index) && groupAttr==slice.getDouble(index+4))
                    {
                        isIn=true;
                        break;
                    }
                }
                if(!isIn)
                {
                    Slice newSlice=Slices.allocate(slice.length()+FLAG_LENGTH_PAIR);
                    newSlice.setBytes(0,slice);
                    newSlice.setInt(slice.length(),xwhenBeginEnd);
                    newSlice.setDouble(slice.length()+4,groupAttr);
                    slice=newSlice;
                    isIn=false;
                }
            }

            state.setSlice(slice);
        }
    }


    @OutputFunction("array(array(double))")
    public static void output(SliceState state, BlockBuilder out) throws Exception {
        Slice slice = state.getSlice();

        if (slice == null) {
            out.appendNull();
        }
        else
        {
            int beginLength=slice.getInt(0);
            int endLength=slice.getInt(4);
            HashMap<Double, TreeSet<Integer>> attrBeginMap=new HashMap<>();
            HashSet<Integer> endSet=new HashSet<>();

            for(int index=FLAG_LENGTH;index<slice.length();index+=FLAG_LENGTH_PAIR)
            {
                int xwhenBeginEnd=slice.getInt(index);
                double groupAttr=slice.getDouble(index+4);

                // Code%10 of 0 marks a begin day; any other index counts as an end day. Only
                // indexes 0 to 9 decode back to the same day, since the index is not range-checked
                // on input.
                if(xwhenBeginEnd%10==0)
                {
                    if(!attrBeginMap.containsKey(groupAttr))
                    {
                        TreeSet<Integer> newtree=new TreeSet<>();
                        newtree.add(xwhenBeginEnd/10);
                        attrBeginMap.put(groupAttr,newtree);
                    }
                    else
                    {
                        TreeSet<Integer> treeSet=attrBeginMap.get(groupAttr);
                        treeSet.add(xwhenBeginEnd/10);
                    }
                }
                else
                {
                    endSet.add(xwhenBeginEnd/10);
                }
            }


                // The nested array is built in a one-column page, and its last position is then
                // copied to out.
                PageBuilder pageBuilder = new PageBuilder(ImmutableList.of(doubleArrayType));
                BlockBuilder blockBuilder = pageBuilder.getBlockBuilder(0);
                BlockBuilder entryBuilder=blockBuilder.beginBlockEntry();

                // Attributes come out in HashMap order, which is unspecified; begin days within an
                // attribute are ascending because of the TreeSet.
                Iterator<Map.Entry<Double,TreeSet<Integer>>> it=attrBeginMap.entrySet().iterator();
                while(it.hasNext())
                {
                    double[] togetherArr=new double[arrDefault.length];
                    boolean showTogether=false;
                    Map.Entry<Double,TreeSet<Integer>> attrEntry=it.next();
                    Double attr=attrEntry.getKey();
                    Iterator<Integer> itSet=attrEntry.getValue().iterator();
                    while(itSet.hasNext())
                    {
                        showTogether=true;
                        Integer beginDay=itSet.next();

                        // Row layout is [beginDay, attr, one flag per arrDefault offset]. For
                        // begin day 3 with end days {4, 10}, the row is [3, attr, 1, 1, 0, 0].
                        BlockBuilder arrayBuilder = entryBuilder.beginBlockEntry();
                        DoubleType.DOUBLE.writeDouble(arrayBuilder, beginDay);
                        DoubleType.DOUBLE.writeDouble(arrayBuilder, attr);

                        for (int i=0;i<arrDefault.length;i++)
                        {

                            if(endSet.contains(beginDay+arrDefault[i]))
                            {
                                DoubleType.DOUBLE.writeDouble(arrayBuilder, 1);
                                togetherArr[i]=1;
                            }
                            else
                            {
                                DoubleType.DOUBLE.writeDouble(arrayBuilder, 0);
                            }
                        }
                        entryBuilder.closeEntry();
                    }
                    // summary row per attribute, marked with day -1
                    if(showTogether)
                    {
                        // togetherArr ORs the flags over every begin day of this attribute, so its
                        // slot is 1 if any begin day saw that offset.
                        BlockBuilder arrayBuilder = entryBuilder.beginBlockEntry();
                        DoubleType.DOUBLE.writeDouble(arrayBuilder, -1);
                        DoubleType.DOUBLE.writeDouble(arrayBuilder, attr);

                        for (int i = 0; i < togetherArr.length; i++)
                        {
                            DoubleType.DOUBLE.writeDouble(arrayBuilder, togetherArr[i]);
                        }
                        entryBuilder.closeEntry();

                    }
                }
                blockBuilder.closeEntry();

                pageBuilder.declarePosition();
                doubleArrayType.writeObject(out, doubleArrayType.getObject(blockBuilder, blockBuilder.getPositionCount() - 1));
        }
    }


    /**
     * Reassigning the variable to the second slice prints 8, that slice's length.
     */
    public static void main(String args[])
    {




        Slice newSlice = Slices.allocate(1*4);

        newSlice.setInt(0,1);
        Slice newSlice2 = Slices.allocate(2*4);
        newSlice2.setDouble(0,2);
       newSlice =newSlice2;

        System.out.println(newSlice.length());

    }

}
