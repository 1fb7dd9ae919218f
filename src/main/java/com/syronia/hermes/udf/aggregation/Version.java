/*
 * Trino scalar functions, each a static method with no shared mutable state. Some turn numbers,
 * strings and string arrays into double or BIGINT hashes or bucket ids. The others decode packed
 * VARBINARY values by reading fields at fixed byte offsets, building path keys, session fields, a
 * retention attribute and a bit string. The only shared data are the step constants and the marker
 * used to drop attributes from path keys.
 */
package com.syronia.hermes.udf.aggregation;

import io.airlift.slice.Murmur3Hash128;
import io.airlift.slice.Slice;
import io.airlift.slice.Slices;
import io.trino.spi.block.Block;
import io.trino.spi.function.Description;
import io.trino.spi.function.ScalarFunction;
import io.trino.spi.function.SqlType;
import io.trino.spi.type.StandardTypes;
import io.trino.spi.type.VarcharType;

public class Version extends AggreBase {
    /**
     * Divisors used in getRetentionAttr: rounding a length up to whole groups of 8 and of 4 gives
     * the sizes of the two sections that come before the attribute.
     */
    private static final int FIRST_EACH_STEPS = 8;
    private static final int SECOND_EACH_STEPS = 4;

    /**
     * Marker compared against decoded attribute doubles in fromSliceToPathKey; an attribute equal
     * to it is left out of the key.
     */
    private static final double HASH_INVALID_PATH = Slices.utf8Slice("").hashCode();


    @ScalarFunction("eattr")
    @SqlType(StandardTypes.DOUBLE)
    public static double eattr(@SqlType(StandardTypes.BIGINT) long value) {
        // Widening to double is exact only up to 2^53, so larger bigints can merge with their
        // neighbours.
        return value;
    }

    @ScalarFunction("eattr")
    @SqlType(StandardTypes.DOUBLE)
    public static double eattr(@SqlType(StandardTypes.DOUBLE) double value) {
        return value;
    }

    @ScalarFunction("eattr")
    @SqlType(StandardTypes.DOUBLE)
    public static double eattr(@SqlType(StandardTypes.VARCHAR) Slice value) {
        // The string's int hash is widened to double, so different strings that share a hash give
        // the same value.
        return value.hashCode();
    }

    @ScalarFunction("eattr")
    @SqlType(StandardTypes.DOUBLE)
    public static double eattr(@SqlType("array(varchar)") Block valueList) {
        // Combines the elements' hashes in order, a null element as 0.
        int hash = 1;
        // For example, ["a", null] gives 31 * (31 * 1 + hash("a")) + 0, and an empty array returns
        // 1, with int overflow wrapping silently.
        for (int i = 0; i < valueList.getPositionCount(); i++) {
            hash = 31 * hash + (valueList.isNull(i) ? 0 : VarcharType.VARCHAR.getSlice(valueList, i).hashCode());
        }
        return hash;
    }

    @ScalarFunction("ehash")
    @SqlType(StandardTypes.BIGINT)
    public static long ehash(@SqlType(StandardTypes.VARCHAR) Slice value) {
        // The int hash is sign-extended to BIGINT, so results stay within the int range.
        return value.hashCode();
    }

    @ScalarFunction("ehash64")
    @SqlType(StandardTypes.BIGINT)
    public static long ehash64(@SqlType(StandardTypes.VARCHAR) Slice value) {
        // A 64-bit Murmur3 hash, so collisions are much rarer than with ehash.
        return Murmur3Hash128.hash64(value);
    }

    /**
     * BIGINT getBucketId(BIGINT bigint, INT n)
     * 通过n(分桶数)确定bigint返回0~n-1之间的值
     * @param distinctId  待分桶的值
     * @param bucketModel 分桶数
     */
    @ScalarFunction("get_bucket_id")
    @SqlType(StandardTypes.BIGINT)
    public static long getBucketId(@SqlType(StandardTypes.BIGINT) long distinctId,
                              @SqlType(StandardTypes.INTEGER) long bucketModel) {
        // Since >>> binds tighter than ^, the high 32 bits are XORed into the low ones before the
        // cast keeps the low 32. For example, 2^32 + 5 becomes 1 ^ 5 = 4.
        int hashCode = (int) (distinctId >>> 32 ^ distinctId);
        // Clearing the sign bit keeps the remainder non-negative for a positive bucketModel. A
        // bucketModel of zero throws ArithmeticException.
        hashCode &= Integer.MAX_VALUE;

        return hashCode % bucketModel;
    }

    @Description("Slice to Integer")
    @ScalarFunction("fromSliceToInt")
    @SqlType(StandardTypes.INTEGER)
    public static long fromSliceToInt(@SqlType(StandardTypes.VARBINARY) Slice slice) {
        // Reads the first four bytes as an int; a shorter slice throws.
        return slice.getInt(0);
    }

    @Description("Slice to Path Key")
    @ScalarFunction("fromSliceToPathKey")
    @SqlType(StandardTypes.VARCHAR)
    public static Slice fromSliceToPathKey(@SqlType(StandardTypes.VARBINARY) Slice slice) {
        int startWhat = 0;
        double startAttr = HASH_INVALID_PATH;
        int endWhat = 0;
        double endAttr = HASH_INVALID_PATH;

        // The head byte packs the path number in its top 4 bits, the event count in bits 3–2 and
        // the attribute flag in bits 1–0. For example, 0x27 gives pathNum 2, eventNum 1 and
        // attrFlag 3.
        byte head = slice.getByte(0);
        byte pathNum = (byte) ((head & 0xff) >>> 4);
        int eventNum = (byte) (((head & 0xff) >>> 2) & 3);
        byte attrFlag = (byte) (head & 0xff & 3);

        // With one event, the event int is at offset 1, and an attribute double at offset 5 is
        // read only when attrFlag is 1. Any other flag ignores attributes.
        if (eventNum == 1) {
            startWhat = slice.getInt(1);
            if (attrFlag == 1) {
                startAttr = slice.getDouble(5);
                if (startAttr == HASH_INVALID_PATH) {
                    return Slices.utf8Slice(pathNum + "^^" + startWhat);
                }

                return Slices.utf8Slice(pathNum + "^^" + startWhat + "##" + startAttr);
            } else {
                return Slices.utf8Slice(pathNum + "^^" + startWhat);
            }
        } else {
            // Every eventNum other than 1 uses the two-event layout. Each attribute double that is
            // present pushes the following fields 8 bytes further, so the end event sits at 5 or
            // 13. Keys read pathNum^^start[##attr];;end[##attr]; for example, flag 0 with 2, 7 and
            // 9 gives "2^^7;;9".
            if (attrFlag == 0) {
                startWhat = slice.getInt(1);
                endWhat = slice.getInt(5);
                return Slices.utf8Slice(pathNum + "^^" + startWhat + ";;" + endWhat);
            } else if (attrFlag == 1) {
                startWhat = slice.getInt(1);
                startAttr = slice.getDouble(5);
                endWhat = slice.getInt(13);
                if (startAttr == HASH_INVALID_PATH) {
                    return Slices.utf8Slice(pathNum + "^^" + startWhat + ";;" + endWhat);
                }

                return Slices.utf8Slice(pathNum + "^^" + startWhat + "##" + startAttr + ";;" + endWhat);
            } else if (attrFlag == 2) {
                startWhat = slice.getInt(1);
                endWhat = slice.getInt(5);
                endAttr = slice.getDouble(9);
                if (endAttr == HASH_INVALID_PATH) {
                    return Slices.utf8Slice(pathNum + "^^" + startWhat + ";;" + endWhat);
                }

                return Slices.utf8Slice(pathNum + "^^" + startWhat + ";;" + endWhat + "##" + endAttr);
            } else {
                startWhat = slice.getInt(1);
                startAttr = slice.getDouble(5);
                endWhat = slice.getInt(13);
                endAttr = slice.getDouble(17);
                // Each attribute is dropped on its own when it equals the marker, which gives four
                // possible key shapes.
                if (startAttr != HASH_INVALID_PATH && endAttr != HASH_INVALID_PATH) {
                    return Slices.utf8Slice(pathNum + "^^" + startWhat + "##" + startAttr + ";;" + endWhat + "##" + endAttr);
                } else if (startAttr != HASH_INVALID_PATH) {
                    return Slices.utf8Slice(pathNum + "^^" + startWhat + "##" + startAttr + ";;" + endWhat);
                } else if (endAttr != HASH_INVALID_PATH) {
                    return Slices.utf8Slice(pathNum + "^^" + startWhat + ";;" + endWhat + "##" + endAttr);
                } else {
                    return Slices.utf8Slice(pathNum + "^^" + startWhat + ";;" + endWhat);
                }
            }
        }
    }

    @Description("decode session division type from slice")
    @ScalarFunction("getsessiondivtype")
    @SqlType(StandardTypes.INTEGER)
    public static long getSessionDivisionType(@SqlType(StandardTypes.VARBINARY) Slice slice) {
        // The byte is sign-extended, so stored values above 127 come back negative.
        return slice.getByte(0);
    }

    @Description("is session start")
    @ScalarFunction("issessionstart")
    @SqlType(StandardTypes.INTEGER)
    public static long isSessionStart(@SqlType(StandardTypes.VARBINARY) Slice slice) {
        return slice.getByte(1);
    }

    @Description("is session end")
    @ScalarFunction("issessionend")
    @SqlType(StandardTypes.INTEGER)
    public static long isSessionEnd(@SqlType(StandardTypes.VARBINARY) Slice slice) {
        return slice.getByte(2);
    }

    @Description("get session dua")
    @ScalarFunction("getsessiondua")
    @SqlType(StandardTypes.BIGINT)
    public static long getSessionDua(@SqlType(StandardTypes.VARBINARY) Slice slice) {
        // The eight-byte long starts right after the three single-byte fields at offsets 0 to 2,
        // and the session id at offset 11 follows it.
        return slice.getLong(3);
    }

    @Description("get session Id")
    @ScalarFunction("getsessionid")
    @SqlType(StandardTypes.BIGINT)
    public static long getSessionId(@SqlType(StandardTypes.VARBINARY) Slice slice) {
        return slice.getLong(11);
    }

    @Description("retrun retention attr")
    @ScalarFunction("get_retention_attr")
    @SqlType(StandardTypes.DOUBLE)
    public static double getRetentionAttr(@SqlType(StandardTypes.VARBINARY) Slice slice,
                                          @SqlType(StandardTypes.INTEGER) long beginLength,
                                          @SqlType(StandardTypes.INTEGER) long endLength) {
        // Offset = ceil(begin/8) + ceil((begin+end)/4) + 8. For example, begin 10 and end 3 give 2
        // + 4 + 8 = 14.
        int firstByteLength = ((int) beginLength) % FIRST_EACH_STEPS == 0 ? ((int) beginLength) / FIRST_EACH_STEPS : ((int) beginLength) / FIRST_EACH_STEPS + 1;
        int secondByteLength = ((int) (endLength + beginLength)) % SECOND_EACH_STEPS == 0 ? ((int) (endLength + beginLength)) / SECOND_EACH_STEPS : ((int) (endLength + beginLength)) / SECOND_EACH_STEPS + 1;

        return slice.getDouble((firstByteLength + secondByteLength) * 1 + 8);
    }

    @Description("binary to string")
    @ScalarFunction("binarytostring")
    @SqlType(StandardTypes.VARCHAR)
    public static Slice binaryToString(@SqlType(StandardTypes.VARBINARY) Slice slice) {
        String result = "";
        for (int i = 0; i < slice.length(); i++) {
            // Each byte becomes 8 binary digits, zero-padded on the left and then reversed, so the
            // least significant bit comes first. For example, 0x01 gives "10000000", and an empty
            // slice returns an empty string.
            String bits = Long.toString(slice.getByte(i) & 0xFF, 2);
            int length = bits.length();
            for (int j = 0; j < (8 - length); j++) {
                bits = '0' + bits;
            }

            bits = new StringBuilder(bits).reverse().toString();
            result = result + bits;
        }

        return Slices.utf8Slice(result);
    }

}
