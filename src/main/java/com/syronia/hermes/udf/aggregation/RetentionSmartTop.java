/*
 * Collects, per group, every (event hash, day offset) pair inside a cycle and reports each hash
 * seen at two or more distinct offsets, together with how many offsets after its second-earliest
 * offset saw any event. input appends one 9-byte pair per kept row behind a one-byte cycle header,
 * combine concatenates two such lists, and output decodes the list into a map from hash to sorted
 * offsets plus a per-offset presence array. The first kept row's cycle sizes that array, so all
 * rows of a group must pass the same cycle. main runs the same decoding on a fixed sample and
 * prints the results.
 */
package com.syronia.hermes.udf.aggregation;

import com.syronia.hermes.udf.state.SliceState;
import com.google.common.collect.ImmutableList;

import io.airlift.slice.Slice;
import io.airlift.slice.Slices;
import io.trino.spi.PageBuilder;
import io.trino.spi.block.BlockBuilder;
import io.trino.spi.function.AggregationFunction;
import io.trino.spi.function.CombineFunction;
import io.trino.spi.function.InputFunction;
import io.trino.spi.function.OutputFunction;
import io.trino.spi.function.SqlType;
import io.trino.spi.type.StandardTypes;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

import static io.trino.spi.type.DoubleType.DOUBLE;

@AggregationFunction("relation_smarttop")
public class RetentionSmartTop extends AggreBase {
    /**
     * Bytes before the first pair, holding the cycle.
     */
    private static final int FLAG_LENGTH = 1;
    /**
     * Each pair is an 8-byte double hash followed by a 1-byte offset.
     */
    private static final int PAIR_LENGTH = 9;
    @InputFunction
    public static void input(SliceState state,
                             @SqlType(StandardTypes.DOUBLE) double xwhat_hash,
                             @SqlType(StandardTypes.INTEGER) long xwhenDiff,
                             @SqlType(StandardTypes.INTEGER) long cycle) throws Exception
    {
        // Only offsets in [0, cycle) are kept; this bound is what lets output index its per-offset
        // array by the stored offset.
        if (xwhenDiff < 0 || xwhenDiff >= cycle) {
            return;
        }

        Slice slice = state.getSlice();

        if (slice == null) {
            slice = Slices.allocate(FLAG_LENGTH + PAIR_LENGTH);
            // The cycle comes from the first row and is stored in one byte, read back unsigned, so
            // it must be at most 255.
            slice.setByte(0, (int) cycle);

            int index = FLAG_LENGTH;
            slice.setDouble(index, xwhat_hash);
            index += 8;

            // The offset fits one byte read back unsigned because it is below cycle.
            slice.setByte(index, (int) xwhenDiff);
            state.setSlice(slice);
        }
        else {
            // Each later row copies the whole list into a slice one pair longer and writes the new
            // pair at the old end; the size works out to slice.length() + PAIR_LENGTH.
            Slice newSlice = Slices.allocate(FLAG_LENGTH + slice.length() - FLAG_LENGTH + PAIR_LENGTH);
                newSlice.setBytes(0, slice);
                newSlice.setDouble(slice.length(), xwhat_hash);
                newSlice.setByte(slice.length()+8, (int) xwhenDiff);
                state.setSlice(newSlice);
        }
    }

    @CombineFunction
    public static void combine(SliceState state, SliceState otherState) {
        Slice slice = state.getSlice();
        Slice otherSlice = otherState.getSlice();

        if (slice == null) {//init
            state.setSlice(otherSlice);
        }else{
            // The result is the other slice including its cycle byte, followed by this slice's
            // pairs without its cycle byte; duplicate pairs are kept, and output collapses them.
            Slice newSlice = Slices.allocate(FLAG_LENGTH + otherSlice.length() - FLAG_LENGTH + slice.length() - FLAG_LENGTH);
            newSlice.setBytes(0, otherSlice);
            newSlice.setBytes(otherSlice.length(), slice, 1, slice.length()-1);
            state.setSlice(newSlice);
        }
    }

    @OutputFunction("array(array(double))")
    public static void output(SliceState state, BlockBuilder out) throws Exception {
        Slice slice = state.getSlice();
        if (slice == null) {
            out.appendNull();
            return;
        }

        // A one-column PageBuilder of doubleArrayType is scratch space for building the nested
        // array, which is then copied into out.
        PageBuilder pageBuilder = new PageBuilder(ImmutableList.of(doubleArrayType));
        BlockBuilder blockBuilder = pageBuilder.getBlockBuilder(0);
        BlockBuilder entryBuilder = blockBuilder.beginBlockEntry();
        int index = FLAG_LENGTH;
        // Read unsigned to match how input stored it; arr then marks which offsets saw any event
        // of any hash.
        int cycle = slice.getUnsignedByte(0);
        byte[] arr = new byte[cycle];
        Map<Double, TreeSet<Integer>> eventMap = new HashMap<Double, TreeSet<Integer>>();
        double xwhat_hash;
        int diff;
        // The TreeSet keeps each hash's distinct offsets sorted, so a repeated pair counts once.
        while (index < slice.length()) {
            xwhat_hash = slice.getDouble(index);
            index += 8;
            diff = slice.getUnsignedByte(index);
            index += 1;
            if(eventMap.containsKey(xwhat_hash)){
                TreeSet<Integer> tmpSet = eventMap.get(xwhat_hash);
                tmpSet.add(diff);
            }
            else{
                TreeSet<Integer> tmpSet = new TreeSet<Integer>();
                tmpSet.add(diff);
                eventMap.put(xwhat_hash, tmpSet);
            }
            arr[diff] = 1;
        }
        // HashMap iteration order is not defined, so the order of inner arrays in the result is
        // not fixed.
        Iterator<Map.Entry<Double, TreeSet<Integer>>> iterator = eventMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Double, TreeSet<Integer>> next = iterator.next();
            xwhat_hash = next.getKey();
            Iterator<Integer> itSet;
            TreeSet<Integer> diffSet = next.getValue();
            // A hash seen at only one distinct offset produces no output.
            if(diffSet.size() >= 2) {
                int keyDay;
                // the second smallest day offset is the key day
                itSet = diffSet.iterator();
                itSet.next();
                keyDay = itSet.next();
                // Counts the distinct offsets after keyDay where any hash had an event. Example
                // with cycle 60: hash 111 at {3,6,10} and hash 222 at {2,3,20} give, for 111,
                // keyDay 6, count 2 (10, 20) and 60-6-1 = 53; for 222, keyDay 3, count 3 (6, 10,
                // 20) and 56.
                int outputCount = 0;
                for(int i = keyDay+1;i<cycle;i++){
                    outputCount += arr[i];
                }
                // Each inner array is [hash, count, offsets remaining after keyDay].
                BlockBuilder arrayBuilder = entryBuilder.beginBlockEntry();
                DOUBLE.writeDouble(arrayBuilder, xwhat_hash);
                DOUBLE.writeDouble(arrayBuilder, outputCount);
                DOUBLE.writeDouble(arrayBuilder, cycle - keyDay - 1);
                entryBuilder.closeEntry();
            }
        }

        blockBuilder.closeEntry();
        pageBuilder.declarePosition();
        doubleArrayType.writeObject(out, doubleArrayType.getObject(blockBuilder, blockBuilder.getPositionCount() - 1));
    }

    /**
     * Builds a six-pair sample with cycle 60, the same pairs as the example above, and prints
     * hash, count and remaining offsets for each qualifying hash.
     */
    public static void main(String args[]){
        Slice slice = Slices.allocate(FLAG_LENGTH + PAIR_LENGTH*6);
        slice.setByte(0,60);
        int index = FLAG_LENGTH;
        slice.setDouble(index, 111.0);
        index += 8;
        slice.setByte(index, 6);
        index += 1;
        slice.setDouble(index, 111.0);
        index += 8;
        slice.setByte(index, 3);
        index += 1;
        slice.setDouble(index, 111.0);
        index += 8;
        slice.setByte(index, 10);
        index += 1;
        slice.setDouble(index, 222.0);
        index += 8;
        slice.setByte(index, 20);
        index += 1;
        slice.setDouble(index, 222.0);
        index += 8;
        slice.setByte(index, 2);
        index += 1;
        slice.setDouble(index, 222.0);
        index += 8;
        slice.setByte(index, 3);
        index += 1;

        double xwhat_hash;
        byte diff;
        index = FLAG_LENGTH;
        // Reads the cycle and offsets as signed bytes, so the sample keeps them below 128; output
        // reads the same bytes unsigned.
        byte cycle = slice.getByte(0);
        byte[] arr = new byte[cycle];
        Map<Double, TreeSet<Byte>> eventMap = new HashMap<Double, TreeSet<Byte>>();
        while (index < slice.length()) {
            xwhat_hash = slice.getDouble(index);
            index += 8;
            diff = slice.getByte(index);
            index += 1;
            if(eventMap.containsKey(xwhat_hash)){
                TreeSet<Byte> tmpSet = eventMap.get(xwhat_hash);
                tmpSet.add(diff);
            }
            else{
                TreeSet<Byte> tmpSet = new TreeSet<Byte>();
                tmpSet.add(diff);
                eventMap.put(xwhat_hash, tmpSet);
            }
            arr[diff] = 1;
        }
        Iterator<Map.Entry<Double, TreeSet<Byte>>> iterator = eventMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Double, TreeSet<Byte>> next = iterator.next();
            xwhat_hash = next.getKey();
            Iterator<Byte> itSet;
            TreeSet<Byte> diffSet = next.getValue();
            if(diffSet.size() >= 2) {
                byte keyDay;
                itSet = diffSet.iterator();
                itSet.next();
                keyDay = itSet.next();
                int outputCount = 0;
                for(int i = keyDay+1;i<cycle;i++){
                    outputCount += arr[i];
                }
                System.out.println(xwhat_hash);
                System.out.println(outputCount);
                System.out.println(cycle - keyDay - 1);
            }
        }

        // Writes 30 into a one-pair slice's header and prints it back.
        Slice slice2 = Slices.allocate(FLAG_LENGTH + PAIR_LENGTH*1);
        slice2.setByte(0,30);
        System.out.println(slice2.getByte(0));

    }
}
