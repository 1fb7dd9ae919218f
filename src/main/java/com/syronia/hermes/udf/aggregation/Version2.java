/*
 * Trino scalar functions for two jobs: listing the keys of the groups in a JSON rule set that a
 * URL satisfies, and testing retention patterns over per-day values. Those values are held either
 * as a packed binary blob or as a double array. url_group parses the rule set and folds per-rule
 * matches into an AND or OR verdict for each group. getRetentionValue decodes the blob's two
 * regions: one bit per start day, then two bits per later entry. is_retention_binary and
 * is_retention apply the same type 0 to 3 rules to the blob and to the array, and issessionstart
 * reads a double stored after both packed regions.
 */
package com.syronia.hermes.udf.aggregation;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.airlift.slice.Slice;
import io.airlift.slice.Slices;
import io.trino.spi.TrinoException;
import io.trino.spi.block.Block;
import io.trino.spi.function.Description;
import io.trino.spi.function.ScalarFunction;
import io.trino.spi.function.SqlType;
import io.trino.spi.type.StandardTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static io.trino.spi.StandardErrorCode.INVALID_FUNCTION_ARGUMENT;
import static io.trino.spi.type.DoubleType.DOUBLE;

/**
 * Holds only static functions and constants, so calls share no state.
 */
public class Version2 extends AggreBase{
    /**
     * Number of start-day flags packed into each byte of the first region, one bit each, lowest
     * bit first.
     */
    private static final int FIRST_EACH_STEPS = 8;
    /**
     * Number of later-entry values packed into each byte of the second region, two bits each,
     * lowest pair first.
     */
    private static final int SECOND_EACH_STEPS = 4;
    /**
     * Bytes skipped after both packed regions before issessionstart reads its double.
     */
    private static final int XWHEN_LENGTH = 8;

    @ScalarFunction("url_group")
    @SqlType(StandardTypes.VARCHAR)
    public static Slice url_group(@SqlType(StandardTypes.VARCHAR) Slice urlSlice,
                                  @SqlType(StandardTypes.JSON) Slice gzSlice) {
        String url = urlSlice.toStringUtf8();
        String gz = gzSlice.toStringUtf8();

        // Keys of satisfied groups, in the parsed map's iteration order.
        List<String> retList = new ArrayList<String>();
        // Verdicts of the current group's rules that did not decide the group early; cleared after
        // each group.
        List<Boolean> flagList = new ArrayList<Boolean>();

        // Any parse or regex failure fails the call rather than returning a partial key list.
        try {
            Map mapType = JSON.parseObject(gz, Map.class);
            for (Object obj : mapType.keySet()) {
                String key = obj.toString();
                // Converting the group's value back to text lets it be parsed again as a plain
                // list of strings.
                List<String> parseArray = JSONObject.parseArray(mapType.get(obj).toString(), String.class);
                // flag holds the latest rule's match result; isAnd becomes true once any rule says
                // "and" and stays true for the rest of the group; groupFlag records that the group
                // was decided inside the loop.
                boolean flag = false;
                boolean isAnd = false;
                boolean groupFlag = false;
                for (String item : parseArray) {//item like this -------------> equal|and|["1","2","3"]
                    int tmpInt = 0;
                    // Only rules with at least two '|' separators are evaluated. The pattern part
                    // is everything after the second '|', so a '|' inside the JSON array stays in
                    // reguStr.
                    if (item.split("\\|").length >= 3) {
                        // code is the text before the first '|', and method is the text between
                        // the first and second '|'.
                        String code = item.substring(0, item.indexOf('|', 0));
                        tmpInt = item.indexOf('|', 0);
                        String method = item.substring(tmpInt + 1, item.indexOf('|', tmpInt + 1));
                        tmpInt = item.indexOf('|', tmpInt + 1);
                        String reguStr = item.substring(tmpInt + 1, item.length());

                        if (method.equalsIgnoreCase("and")) {
                            isAnd = true;
                        }

                        // Patterns are OR-ed, and the loop stops at the first match. equal ignores
                        // case while the other string tests do not, and rlike must match the whole
                        // URL because String.matches anchors the pattern.
                        List<String> reguItemList = JSONObject.parseArray(reguStr, String.class);
                        for (String reguItem : reguItemList) {
                            switch (code) {
                                case "startContain":
                                    flag = url.startsWith(reguItem);
                                    break;
                                case "contain":
                                    flag = url.contains(reguItem);
                                    break;
                                case "equal":
                                    flag = url.equalsIgnoreCase(reguItem);
                                    break;
                                case "endContain":
                                    flag = url.endsWith(reguItem);
                                    break;
                                case "rlike":
                                    flag = url.matches(reguItem);
                                    break;
                            }

                            if (flag) {
                                break;
                            }
                        }
                    }

                    // A matching rule decides an OR group at once, and a failing rule decides an
                    // AND group at once. Any other verdict is kept for the check after the loop.
                    if (!isAnd && flag) {
                        // 或组满足，跳出或与
                        groupFlag = true;
                        retList.add(key);
                        break;
                    } else if (isAnd && !flag) {
                        // 与组不满足。跳出或与
                        groupFlag = true;
                        break;
                    } else {
                        flagList.add(flag);
                    }
                }

                // Runs only when no rule ended the group early. An AND group is added only if
                // every recorded verdict is true, so a false recorded before isAnd turned true
                // still rejects it. An empty rule array is never added.
                if (!groupFlag) {
                    if (isAnd && !flagList.contains(false)) {
                        retList.add(key);
                    } else if (!isAnd && flagList.contains(true)) {
                        retList.add(key);
                    }
                }

                // Clearing here keeps one group's verdicts out of the next group's check.
                flagList.clear();
            }
        } catch (Exception e) {
            throw new TrinoException(INVALID_FUNCTION_ARGUMENT, "url_group: invalid rule set", e);
        }
        // List.toString gives "[a, b]". Stripping the brackets, lowercasing and removing spaces
        // yields "a,b", and an empty list yields an empty string.
        return Slices.utf8Slice(retList.toString().substring(1, retList.toString().length() - 1).toLowerCase().replaceAll(" ",""));
    }

    /**
     * Reads entry pos of the packed blob. Positions below length come from the first region as a
     * single bit (0 or 1). Later positions come from the second region, which starts at byte
     * ceil(length/8), as a two-bit value from 0 to 3. Example: with length 10 the second region
     * starts at byte 2, and pos 13 is its entry 3, read from bits 6 and 7 of byte 2.
     */
    private static int getRetentionValue(Slice slice, int pos, int length) {
        if (pos < length) {
            int flagBytePos = pos / FIRST_EACH_STEPS;
            int flagBitPos = pos % FIRST_EACH_STEPS;
            // This yields 0 or 1. Masking before the shift keeps a sign-extended byte from leaking
            // in. For example, pos 11 reads byte 1, bit 3.
            return (slice.getByte(flagBytePos) & (1 << flagBitPos)) >> flagBitPos;
        } else {
            int flagBytePos = (pos - length) / SECOND_EACH_STEPS;
            int flagBitPos = (pos - length) % SECOND_EACH_STEPS;

            // Rounds length/8 up so that a partly used last flag byte is skipped. The 0x3 mask
            // applied before the shift again keeps sign extension out of the result.
            int first_pos = length % FIRST_EACH_STEPS == 0 ? length / FIRST_EACH_STEPS : length / FIRST_EACH_STEPS + 1;
            return (slice.getByte(flagBytePos + first_pos) & (0x3 << (flagBitPos * 2))) >> (flagBitPos * 2);
        }
    }

    /**
     * Reads the double that follows three things: the bit region of beginLength flags, the two-bit
     * region of beginLength+endLength entries, and XWHEN_LENGTH more bytes. Both region sizes are
     * rounded up to whole bytes. Example: beginLength 10 and endLength 6 give 2 + 4 + 8, so the
     * double is read starting at byte 14.
     */
    @Description("is session start")
    @ScalarFunction("issessionstart")
    @SqlType(StandardTypes.DOUBLE)
    public static double get_retention_attr(@SqlType(StandardTypes.VARBINARY) Slice slice,
                                            @SqlType(StandardTypes.INTEGER) long beginLength,
                                            @SqlType(StandardTypes.INTEGER) long endLength) {
        int firstLength = ((int) beginLength) % FIRST_EACH_STEPS == 0 ? ((int) beginLength) / FIRST_EACH_STEPS : ((int) beginLength) / FIRST_EACH_STEPS + 1;
        int secondLength = ((int) (endLength + beginLength)) % SECOND_EACH_STEPS == 0 ? ((int) (endLength + beginLength)) / SECOND_EACH_STEPS : ((int) (endLength + beginLength)) / SECOND_EACH_STEPS + 1;

        return slice.getDouble(firstLength + secondLength + XWHEN_LENGTH);
    }


    /**
     * Returns 1 or 0 for a retention rule over the packed blob, which holds length start-day flags
     * followed by later values, all read through getRetentionValue. The later value for start day
     * d at offset s is at position d + length + s, which is entry d + s of the second region. With
     * f_day and s_day both -1, the result is whether any start flag is set; with only s_day at -1,
     * it is the flag at f_day. Otherwise type picks the rule: f_day of 0 or more checks that
     * single start day, a negative f_day scans all start days, and an unknown type returns 0.
     */
    @ScalarFunction("is_retention_binary")
    @SqlType(StandardTypes.BIGINT)
    public static long is_retention_binary(@SqlType(StandardTypes.VARBINARY) Slice slice,
                                           @SqlType(StandardTypes.INTEGER) long type,
                                           @SqlType(StandardTypes.INTEGER) long length,
                                           @SqlType(StandardTypes.INTEGER) long f_day,
                                           @SqlType(StandardTypes.INTEGER) long s_day) {
        int result = 0;
        if (s_day == -1 && f_day == -1) {
            for (int i = 0; i < length; i++) {
                if (getRetentionValue(slice, i, (int) length) == 1) {
                    result = 1;
                    break;
                }
            }
        } else if (s_day == -1) {
            result = getRetentionValue(slice, (int) f_day, (int) length) == 1 ? 1 : 0;
        } else {
            switch ((int) type) {
                // Type 0: the start flag is 1 and the value s_day later is 1, or 2 when s_day is
                // positive. Example: length 7, f_day 2, s_day 3 reads bit 2 of byte 0, then entry
                // 5 of the second region, which is bits 2 and 3 of byte 2.
                case 0: {
                    if (f_day >= 0) {
                        result = getRetentionValue(slice, (int) f_day, (int) length) == 1 &&
                                (getRetentionValue(slice, (int) (f_day + length + s_day), (int) length) == 1 || getRetentionValue(slice, (int) (f_day + length + s_day), (int) length) == 2 && s_day > 0)
                                ? 1 : 0;
                    } else {
                        // Scanning returns 1 at the first flagged start day whose later value
                        // passes the same test.
                        for (int i = 0; i < length; i++) {
                            if (getRetentionValue(slice, i, (int) length) == 1) {
                                if (getRetentionValue(slice, (int) (i + length + s_day), (int) length) == 1 || getRetentionValue(slice, (int) (i + length + s_day), (int) length) == 2 && s_day > 0) {
                                    result = 1;
                                    break;
                                }
                            }
                        }
                    }
                    break;
                }
                // Type 1 for a single day: the start flag is 1 and the value s_day later is 0, or
                // 2 when s_day is 0.
                case 1: {

                    if (f_day >= 0) {
                        result = getRetentionValue(slice, (int) f_day, (int) length) == 1 &&
                                (getRetentionValue(slice, (int) (f_day + length + s_day), (int) length) == 0 || getRetentionValue(slice, (int) (f_day + length + s_day), (int) length) == 2 && s_day == 0)
                                ? 1 : 0;

                    } else {
                        // Scanning sets 1 at each flagged day but stops with 0 at the first
                        // flagged day whose later value is 1, or 2 with s_day positive. So it
                        // returns 1 only when some day is flagged and no flagged day has such a
                        // later value.
                        for (int i = 0; i < length; i++) {
                            if (getRetentionValue(slice, i, (int) length) == 1) {
                                result = 1;
                                if (getRetentionValue(slice, (int) (i + length + s_day), (int) length) == 1 || getRetentionValue(slice, (int) (i + length + s_day), (int) length) == 2 && s_day > 0) {
                                    result = 0;
                                    break;
                                }
                            }
                        }
                    }
                    break;

                }
                // Type 2: the start flag is 1 and every later entry at offsets 0 through s_day is
                // 1, or 2 at offsets above 0; a single miss gives 0. Example: f_day 1 with s_day 2
                // checks second-region entries 1, 2 and 3.
                case 2: {

                    if (f_day >= 0) {
                        if (getRetentionValue(slice, (int) f_day, (int) length) != 1) {
                            result = 0;
                        } else {
                            // A negative s_day other than -1 skips this loop, so result stays 0.
                            for (int index = 0; index <= s_day; index++) {
                                if (getRetentionValue(slice, (int) (f_day + index + length), (int) length) == 1 || (getRetentionValue(slice, (int) (f_day + index + length), (int) length) == 2 && index > 0)) {
                                    result = 1;
                                } else {
                                    result = 0;
                                    break;
                                }
                            }
                        }
                    } else {
                        // Scanning resets result to 0 for unflagged days and stops at the first
                        // flagged day whose whole window passes, so the answer is 1 exactly when
                        // some start day qualifies.
                        for (int i = 0; i < length; i++) {
                            //获取前朝特征
                            if (getRetentionValue(slice, i, (int) length) == 1) {
                                for (int index = 0; index <= s_day; index++) {
                                    if (getRetentionValue(slice, (int) (i + index + length), (int) length) == 1 || (getRetentionValue(slice, (int) (i + index + length), (int) length) == 2 && index > 0)) {
                                        result = 1;
                                    } else {
                                        result = 0;
                                        break;
                                    }
                                }
                                if (result == 1) {
                                    break;
                                }
                            } else {
                                result = 0;
                            }
                        }
                    }

                    break;
                }
                // Type 3: the start flag is 1 and every entry at offsets 1 through s_day is 0.
                // Offset 0 is not checked, and with s_day 0 the loop does not run, so result stays
                // 0.
                case 3: {

                    if (f_day >= 0) {
                        if (getRetentionValue(slice, (int) f_day, (int) length) != 1) {
                            result = 0;
                        } else {
                            for (int index = 1; index <= s_day; index++) {
                                if (getRetentionValue(slice, (int) (f_day + index + length), (int) length) == 0) {
                                    result = 1;
                                } else {
                                    result = 0;
                                    break;
                                }
                            }
                        }
                    } else {
                        // Applies the same window test to each flagged start day and stops at the
                        // first one that passes; as in type 2, an unflagged day resets result to
                        // 0.
                        for (int i = 0; i < length; i++) {
                            //获取前朝特征
                            if (getRetentionValue(slice, i, (int) length) == 1) {
                                for (int index = 1; index <= s_day; index++) {
                                    if (getRetentionValue(slice, (int) (i + index + length), (int) length) == 0 || (getRetentionValue(slice, (int) (i + index + length), (int) length) == 2 && index == 0)) {
                                        result = 1;
                                    } else {
                                        result = 0;
                                        break;
                                    }
                                }
                                if (result == 1) {
                                    break;
                                }
                            } else {
                                result = 0;
                            }
                        }
                    }

                    break;
                }
            }
        }

        return result;
    }

    /**
     * Applies the same rules as is_retention_binary to an array of doubles. Elements 0 to length-1
     * are the start flags, and the later value for start day d at offset s is element d + length +
     * s. Values are compared exactly against 0, 1 and 2, so a value such as 0.5 counts as none of
     * them. Example: type 0 with length 7, f_day 2, s_day 3 reads elements 2 and 12.
     */
    @ScalarFunction("is_retention")
    @SqlType(StandardTypes.BIGINT)
    public static long is_retention(@SqlType("array(double)") Block valueList,
                                    @SqlType(StandardTypes.INTEGER) long type,
                                    @SqlType(StandardTypes.INTEGER) long length,
                                    @SqlType(StandardTypes.INTEGER) long f_day,
                                    @SqlType(StandardTypes.INTEGER) long s_day) {
        int result = 0;
        if (s_day == -1 && f_day == -1) {
            for (int i = 0; i < length; i++) {
                if (DOUBLE.getDouble(valueList, i) == 1.0) {
                    result = 1;
                    break;
                }
            }
        } else if (s_day == -1) {//留存率计算
            result = DOUBLE.getDouble(valueList, (int) f_day) == 1.0 ? 1 : 0;
        } else {
            switch ((int) type) {
                case 0: {
                    if(f_day>=0){
                        result = DOUBLE.getDouble(valueList,(int) f_day) == 1 &&
                                (DOUBLE.getDouble(valueList,(int) (f_day + length +s_day)) ==1 || DOUBLE.getDouble(valueList, (int) (f_day + length + s_day)) == 2 && s_day > 0)
                                ? 1 : 0;
                    }else{
                        for (int i=0;i<length;i++) {
                            if (DOUBLE.getDouble(valueList,i) == 1) {
                                if (DOUBLE.getDouble(valueList,(int) (i + length + s_day)) == 1 || DOUBLE.getDouble(valueList,(int) (i + length + s_day)) == 2 && s_day > 0) {
                                    result =1;
                                    break;
                                }
                            }

                        }
                    }
                    break;
                }
                case 1: {//至少x天可见，但是后期不再访问
                    if(f_day>=0) {
                        result = DOUBLE.getDouble(valueList,(int) f_day) == 1 &&
                                (DOUBLE.getDouble(valueList, (int) (f_day + length + s_day)) == 0 || DOUBLE.getDouble(valueList, (int) (f_day + length + s_day)) == 2 && s_day == 0)
                                ? 1 : 0;

                    }else{
                        // Matches the blob version: 0 as soon as a flagged day has a return value,
                        // otherwise 1 if any day was flagged.
                        for (int i=0;i<length;i++) {
                            //获取前朝特征
                            if (DOUBLE.getDouble(valueList,i) == 1) {
                                result = 1;
                                if (DOUBLE.getDouble(valueList,(int) (i + length + s_day)) == 1 ||DOUBLE.getDouble(valueList,(int) (i + length + s_day)) == 2 && s_day > 0) {
                                    result = 0;
                                    break;
                                }
                            }
                        }
                    }
                    break;
                }
                case 2:{//后x天都要可见
                    if(f_day>=0) {
                        if (DOUBLE.getDouble(valueList,(int) f_day) != 1) {
                            result = 0;
                        } else {
                            // Offset 0 must be exactly 1; later offsets may also be 2.
                            for (int index = 0; index <=s_day; index++) {
                                if (DOUBLE.getDouble(valueList,(int) (f_day + index + length)) == 1 || (DOUBLE.getDouble(valueList,(int) (f_day + index + length)) == 2 && index > 0)) {
                                    result = 1;
                                } else {
                                    result = 0;
                                    break;
                                }
                            }
                        }
                    }else{
                        for (int i=0;i<length;i++) {
                            //获取前朝特征
                            if (DOUBLE.getDouble(valueList,i) == 1) {
                                for (int index=0;index<=s_day;index++) {
                                    if (DOUBLE.getDouble(valueList,(int) (i + index + length)) == 1 ||DOUBLE.getDouble(valueList,(int) (i + index + length)) == 2 && index > 0) {
                                        result = 1;
                                    } else {
                                        result = 0;
                                        break;
                                    }
                                }
                                if(result == 1){
                                    break;
                                }
                            } else {
                                result = 0;
                            }
                        }
                    }
                    break;
                }
                case 3:{//x-y天可见，x-y天后不可见
                    if(f_day>=0) {
                        if (DOUBLE.getDouble(valueList,(int) f_day) != 1) {
                            result = 0;
                        } else {
                            // The loop starts at offset 1, so with s_day 0 the result stays 0.
                            for (int index=1;index<=s_day;index++) {
                                if (DOUBLE.getDouble(valueList,(int) (f_day + index + length)) == 0) {
                                    result = 1;
                                } else {
                                    result = 0;
                                    break;
                                }
                            }
                        }
                    }else{
                        for (int i=0;i<length;i++) {
                            //获取前朝特征
                            if (DOUBLE.getDouble(valueList, i) == 1) {
                                for (int index=1;index<=s_day;index++) {
                                    if (DOUBLE.getDouble(valueList,(int) (i +index + length)) == 0 || (DOUBLE.getDouble(valueList,(int) (i +index + length)) == 2 && index == 0)) {
                                        result = 1;
                                    } else {
                                        result = 0;
                                        break;
                                    }
                                }
                                if(result == 1){
                                    break;
                                }
                            } else {
                                result = 0;
                            }
                        }
                    }
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Runs the url_group matching steps inline on a fixed URL and rule set and prints the result.
     * Unlike url_group, it keeps the spaces and does not wrap failures in a TrinoException. Groups
     * 100 and 105 match, while 101 fails because none of its names equals the URL.
     */
    public static void main(String[] args) {
        String url = "https afewopenSource";
        String gz = "{\"100\":[\"contain|and|[\\\"https\\\"]\"],\"101\":[\"equal|and|[\\\"NextViewController\\\",\\\"ANSHomeViewController\\\",\\\"ANSWebViewController\\\"]\",\"equal|and|[\\\"NextViewController\\\",\\\"ANSHomeViewController\\\",\\\"ANSWebViewController\\\"]\"],\"105\":[\"startContain|and|[\\\"http\\\"]\",\"contain|and|[\\\"openSource\\\"]\"]} ";

        List<String> retList = new ArrayList<String>();
        List<Boolean> flagList = new ArrayList<Boolean>();

        Map mapType = JSON.parseObject(gz, Map.class);
        for (Object obj : mapType.keySet()) {
            String key = obj.toString();
            List<String> parseArray = JSONObject.parseArray(mapType.get(obj).toString(), String.class);
            boolean flag = false;
            boolean isAnd = false;
            boolean groupFlag = false;
            for (String item : parseArray) {//item like this -------------> equal|and|["1","2","3"]
                int tmpInt = 0;
                if (item.split("\\|").length >= 3) {
                    String code = item.substring(0, item.indexOf('|', 0));
                    tmpInt = item.indexOf('|', 0);
                    String method = item.substring(tmpInt + 1, item.indexOf('|', tmpInt + 1));
                    tmpInt = item.indexOf('|', tmpInt + 1);
                    String reguStr = item.substring(tmpInt + 1, item.length());

                    if (method.equalsIgnoreCase("and")) {
                        isAnd = true;
                    }

                    List<String> reguItemList = JSONObject.parseArray(reguStr, String.class);
                    for (String reguItem : reguItemList) {
                        switch (code) {
                            case "startContain":
                                flag = url.startsWith(reguItem);
                                break;
                            case "contain":
                                flag = url.contains(reguItem);
                                break;
                            case "equal":
                                flag = url.equalsIgnoreCase(reguItem);
                                break;
                            case "endContain":
                                flag = url.endsWith(reguItem);
                                break;
                            case "rlike":
                                flag = url.matches(reguItem);
                                break;
                        }

                        if (flag) {
                            break;
                        }
                    }
                }

                if (!isAnd && flag) {
                    // 或组满足，跳出或与
                    groupFlag = true;
                    retList.add(key);
                    break;
                } else if (isAnd && !flag) {
                    // 与组不满足。跳出或与
                    groupFlag = true;
                    break;
                } else {
                    flagList.add(flag);
                }
            }

            if (!groupFlag) {
                if (isAnd && !flagList.contains(false)) {
                    retList.add(key);
                } else if (!isAnd && flagList.contains(true)) {
                    retList.add(key);
                }
            }

            flagList.clear();
        }

        // Prints the two matching keys joined by a comma and a space, in the map's iteration
        // order.
        System.out.println(Slices.utf8Slice(retList.toString().substring(1, retList.toString().length() - 1).toLowerCase()));
        // Counts the joined keys including the space, 8 characters for this input.
        System.out.println(retList.toString().substring(1, retList.toString().length() - 1).toLowerCase().length());
    }
}
