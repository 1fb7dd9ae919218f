/*
 * Uses the same indexing as array_fill but keeps every write as a record in an append-only Slice.
 * The slice starts with a short header holding maxLength, followed by 10-byte records, each a
 * short index and a double value. input copies the whole slice into a new one 10 bytes longer for
 * each row. combine appends the other state's records after this state's records. output replays
 * the records in order into a string array, so for a repeated index the last record read wins.
 */
package com.syronia.hermes.udf.aggregation;

import com.syronia.hermes.udf.state.SliceState;

import io.airlift.slice.Slice;
import io.airlift.slice.Slices;
import io.trino.spi.block.BlockBuilder;
import io.trino.spi.function.AggregationFunction;
import io.trino.spi.function.CombineFunction;
import io.trino.spi.function.InputFunction;
import io.trino.spi.function.OutputFunction;
import io.trino.spi.function.SqlType;
import io.trino.spi.type.StandardTypes;
import io.trino.spi.type.VarcharType;

import org.apache.commons.lang3.StringUtils;

/**
 * 格式：开头一个short存maxLength，之后每条记录为一个short下标加一个double值；输出为varchar数组，空位填"-"
 */
@AggregationFunction("array_fill_complex")
public class ArrayFillComplex extends AggreBase {

    /**
     * FLAG_LENGTH - 8 = 2 serves two roles: it is the size of the header and the offset of the
     * value inside a record.
     */
    private final static int FLAG_LENGTH = 2 + 8; //一个short两个字节, 地址自增的话加一次就完了

    @InputFunction
    public static void input(SliceState state, @SqlType(StandardTypes.BIGINT) long maxLength, @SqlType(StandardTypes.BIGINT) long curIndex, @SqlType(StandardTypes.DOUBLE) double curValue) {
        // Indexes outside [0, maxLength) are dropped, as in array_fill.
        if (curIndex >= maxLength || curIndex < 0) return;

        Slice preSlice = state.getSlice();
        if (preSlice == null) {
            // The first record makes a 12-byte slice: a 2-byte header, the index at offset 2 and
            // the value at offset 4. Only this first row's maxLength is stored, cast to short.
            Slice slice =  Slices.allocate(FLAG_LENGTH + 2);
            slice.setShort(0, (short) maxLength);
            slice.setShort(FLAG_LENGTH - 8, (short) curIndex);
            slice.setDouble(FLAG_LENGTH - 8 + 2, curValue);
            state.setSlice(slice);
        } else {
            // Example: a 22-byte state holding two records becomes 32 bytes, with the new index at
            // offset 22 and its value at offset 24.
            Slice slice = Slices.allocate(preSlice.length() + FLAG_LENGTH);
            slice.setBytes(0, preSlice);
            slice.setShort(preSlice.length(), (short) curIndex);
            slice.setDouble(preSlice.length() + FLAG_LENGTH - 8, curValue);
            state.setSlice(slice);
        }
    }

    @CombineFunction
    public static void combine(SliceState state, SliceState otherState) {
        Slice thisSlice = state.getSlice();
        Slice otherSlice = otherState.getSlice();

        if (thisSlice == null) {
            state.setSlice(otherSlice);
        } else if (otherSlice != null) {
            // Skips the other slice's 2-byte header and keeps this state's maxLength. Example: 12
            // + 22 - 2 = 32 bytes, which holds three records. A null other state leaves this state
            // unchanged.
            Slice slice = Slices.allocate(thisSlice.length() + otherSlice.length() - (FLAG_LENGTH - 8));
            slice.setBytes(0, thisSlice);
            slice.setBytes(thisSlice.length(), otherSlice, FLAG_LENGTH - 8, otherSlice.length() - (FLAG_LENGTH - 8));
            state.setSlice(slice);
        }
    }

    @OutputFunction("array(varchar)")
    public static void output(SliceState state, BlockBuilder out) {
        Slice slice = state.getSlice();
        if (slice == null) {
            out.appendNull();
        } else {

            // input keeps only indexes in [0, maxLength), so each one indexes outArr directly.
            int maxLength = slice.getShort(0);
            String[] outArr = new String[maxLength];
            for (int index = FLAG_LENGTH - 8; index < slice.length(); index += FLAG_LENGTH) {
                int idx = slice.getShort(index);
                // Values are written with String.valueOf, so 3.0 becomes "3.0". A later record for
                // the same index replaces the earlier string.
                outArr[idx] = String.valueOf(slice.getDouble(index + FLAG_LENGTH - 8));
            }
            BlockBuilder blockBuilder = out.beginBlockEntry();
            // Slots that were never written are still null, and StringUtils.isBlank treats null as
            // blank.
            for (int i = 0; i < outArr.length; i++) {
                //没有值的位置填"-"
                VarcharType.VARCHAR.writeString(blockBuilder, StringUtils.isBlank(outArr[i])? "-" : outArr[i]);
            }
            out.closeEntry();
        }
    }
}
