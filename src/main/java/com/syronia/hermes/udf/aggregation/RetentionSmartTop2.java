/*
 * Collects (hash, day offset) pairs per group. It reports each hash that occurred on at least two
 * distinct offsets in the first third of the cycle, paired with the number of distinct offsets in
 * the remaining two thirds that saw any row. Input appends a 9-byte entry per accepted row to a
 * slice whose first byte is the cycle. Combine concatenates two such slices and keeps the other
 * side's cycle byte. Output decodes the entries and builds the nested array.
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
import io.trino.spi.type.DoubleType;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

/**
 * State is one byte holding cycle, then one 9-byte entry per kept row: the 8-byte hash followed by
 * a 1-byte diff. Cycle and diff are each stored in one byte and read back unsigned, so they read
 * back unchanged for 0..255.
 */
@AggregationFunction("relation_smarttop2")
public class RetentionSmartTop2 extends AggreBase {

    /**
     * Size of the leading cycle byte; every entry offset is measured from here.
     */
    private final static int FLAG_LENGTH = 1;
    private final static int PAIR_LENGTH = 9;

    @InputFunction
    public static void input(SliceState state,
                             @SqlType("double") double xwhat_hash,
                             @SqlType("integer") long xwhenDiff,
                             @SqlType("integer") long cycle) throws Exception {
        // Dropping offsets outside 0..cycle-1 keeps each stored diff a valid index into the
        // length-cycle array that output fills.
        if (xwhenDiff < 0 || xwhenDiff >= cycle) {
            return;
        }
        Slice slice = state.getSlice();
        if (slice == null) {
            slice = Slices.allocate(FLAG_LENGTH + PAIR_LENGTH);
            // Only the first accepted row writes the cycle; later rows' cycle values serve just
            // the range check above.
            slice.setByte(0, (int)cycle);
            slice.setDouble(FLAG_LENGTH, xwhat_hash);
            slice.setByte(FLAG_LENGTH + PAIR_LENGTH - 1, (int)xwhenDiff);
            state.setSlice(slice);
        } else {
            // Each new row copies the whole slice into one 9 bytes longer, so the hash lands at
            // the old end and the diff in the entry's last byte.
            Slice newSlice = Slices.allocate(slice.length() + PAIR_LENGTH);
            newSlice.setBytes(0, slice);
            newSlice.setDouble(slice.length(), xwhat_hash);
            newSlice.setByte(slice.length() + PAIR_LENGTH - 1, (int)xwhenDiff);
            state.setSlice(newSlice);
        }
    }

    @CombineFunction
    public static void combine(SliceState state, SliceState otherState) {
        Slice slice = state.getSlice();
        Slice otherSlice = otherState.getSlice();
        if (otherSlice == null) {
            return;
        }
        if (slice == null) {
            state.setSlice(otherSlice);
        } else {
            // The result is the other slice in full, cycle byte included, followed by this slice's
            // entries without its own cycle byte, so one header byte is dropped.
            Slice newSlice = Slices.allocate(otherSlice.length() + slice.length() - FLAG_LENGTH);
            newSlice.setBytes(0, otherSlice);
            newSlice.setBytes(otherSlice.length(), slice, FLAG_LENGTH, slice.length() - FLAG_LENGTH);
            state.setSlice(newSlice);
        }
    }

    @OutputFunction("array(array(double))")
    public static void output(SliceState state, BlockBuilder out) throws Exception {
        Slice slice = state.getSlice();
        if (slice == null) {
            // A group with no accepted row yields SQL null.
            out.appendNull();
            return;
        }

        PageBuilder pageBuilder = new PageBuilder(ImmutableList.of(doubleArrayType));
        BlockBuilder blockBuilder = pageBuilder.getBlockBuilder(0);
        BlockBuilder entryBuilder = blockBuilder.beginBlockEntry();

        // arr marks which offsets occurred at all; eventMap keeps, per hash, the distinct offsets
        // below cycle/3 (integer division, so cycle 10 gives 3).
        int cycle = slice.getUnsignedByte(0);
        byte[] arr = new byte[cycle];
        Map<Double, TreeSet<Integer>> eventMap = new HashMap<>();

        for(int i = FLAG_LENGTH; i < slice.length(); i += PAIR_LENGTH){
            double xwhat_hash = slice.getDouble(i);
            int diff = slice.getUnsignedByte(i + PAIR_LENGTH - 1);

            if(diff < (cycle / 3)){
                if(eventMap.containsKey(xwhat_hash)){
                    eventMap.get(xwhat_hash).add(diff);
                } else {
                    TreeSet<Integer> set = new TreeSet<>();
                    set.add(diff);
                    eventMap.put(xwhat_hash, set);
                }
            }

            // Every entry marks its offset here, early ones included, but only indices from
            // cycle/3 upward are counted below.
            arr[diff] = 1;
        }

        int outputCount = 0;
        // Example with cycle 9: entries (h1,0),(h1,2),(h2,1),(h1,5),(h2,7) give eventMap h1→{0,2},
        // h2→{1}; offsets 5 and 7 fall in 3..8, so outputCount is 2 and the result is [[h1, 2]].
        for(int i = (cycle / 3); i < cycle; i++){
            outputCount += arr[i];
        }

        Iterator<Map.Entry<Double, TreeSet<Integer>>> iterator = eventMap.entrySet().iterator();
        while(iterator.hasNext()){
            Map.Entry<Double, TreeSet<Integer>> next = iterator.next();
            Double xwhat_hash = next.getKey();
            TreeSet<Integer> diffSet = next.getValue();
            // The TreeSet drops repeated offsets, so a hash seen twice on the same early day does
            // not qualify; result order follows HashMap iteration and is not fixed.
            if(diffSet.size() >= 2){
                BlockBuilder arrayBuilder = entryBuilder.beginBlockEntry();
                DoubleType.DOUBLE.writeDouble(arrayBuilder, xwhat_hash);
                DoubleType.DOUBLE.writeDouble(arrayBuilder, outputCount);
                entryBuilder.closeEntry();
            }
        }

        blockBuilder.closeEntry();
        pageBuilder.declarePosition();
        // The nested array is built in a local PageBuilder, then written to out as one value.
        doubleArrayType.writeObject(out, doubleArrayType.getObject(blockBuilder, blockBuilder.getPositionCount() - 1));
    }

}
