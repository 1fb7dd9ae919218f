package com.syronia.hermes.udf;

import org.junit.jupiter.api.Test;

/**
 * The per-user retention functions through SQL, with 2 start days and 2 return days (day offsets
 * 0..3). Index 0 is a start, 1 a return, 2 a look value.
 */
public class RetentionCountTest extends UdfTestBase {
    // u1 starts on day 0 and returns on days 1 and 3; u2 starts on day 1 and returns on days 1 (in
    // another row) and 2; u3 starts and returns in the same rows on days 0 and 1, returns on day 2;
    // u4 only starts; u5 starts on day 2, after the start window, and returns on day 3
    private static final String USERS = "(VALUES (1,ARRAY[0],0),(1,ARRAY[1],1),(1,ARRAY[1],3),(2,ARRAY[0],1),(2,ARRAY[1],1),(2,ARRAY[1],2),"
            + "(3,ARRAY[0,1],0),(3,ARRAY[0,1],1),(3,ARRAY[1],2),(4,ARRAY[0],0),(5,ARRAY[0],2),(5,ARRAY[1],3),(5,ARRAY[1],-1)) x(u,a,d) GROUP BY u ORDER BY u";
    // u1 starts on day 0 and has look values 5 and 3 on day 1; u2 starts on day 1 and has 6 and 1 on day 2
    private static final String LOOK_USERS = "(VALUES (1,ARRAY[0],0,0e0),(1,ARRAY[1,2],1,5e0),(1,ARRAY[2],1,3e0),(1,ARRAY[1],2,0e0),"
            + "(2,ARRAY[0],1,0e0),(2,ARRAY[1,2],2,6e0),(2,ARRAY[2],2,1e0)) x(u,a,d,v) GROUP BY u ORDER BY u";
    private static final String U = "-1.632109958E9";

    @Test
    public void retentionCount() {
        // [start day, same-day return, +1, +2], and the user's total as day -1
        assertRows("SELECT u, retention_count(a, 100, d, 2, 2, -1, 0e0, 0e0, -1) FROM " + USERS,
                "[[1, [[0.0, 0.0, 1.0, 0.0], [-1.0, 0.0, 1.0, 0.0]]], [2, [[1.0, 1.0, 1.0, 0.0], [-1.0, 1.0, 1.0, 0.0]]], "
                        + "[3, [[0.0, 0.0, 1.0, 1.0], [1.0, 0.0, 1.0, 0.0], [-1.0, 0.0, 1.0, 1.0]]], [4, [[0.0, 0.0, 0.0, 0.0], [-1.0, 0.0, 0.0, 0.0]]], [5, []]]");
    }

    @Test
    public void retentionCount2() {
        // start flags for days 0..1, then return flags for days 0..3; 2 marks a return seen only in
        // a start's row. u5's start is after the start window and sets nothing; its index 2 is no return.
        assertRows("SELECT u, retention_count2(a, d, 2, 2) FROM " + USERS.replace("(5,ARRAY[1],-1)", "(5,ARRAY[2],3)"),
                "[[1, [1, 0, 0, 1, 0, 1]], [2, [0, 1, 0, 1, 1, 0]], [3, [1, 1, 2, 2, 1, 0]], [4, [1, 0, 0, 0, 0, 0]], [5, [0, 0, 0, 0, 0, 1]]]");
    }

    @Test
    public void retentionCount2WithSevenArgumentsPerStartDay() {
        // [start day, +1, +2]
        assertRows("SELECT u, retention_count2(a, 100, d, 2, 2, -1, 0e0) FROM " + USERS,
                "[[1, [[0.0, 1.0, 0.0]]], [2, [[1.0, 1.0, 0.0]]], [3, [[0.0, 1.0, 1.0], [1.0, 1.0, 0.0]]], [4, [[0.0, 0.0, 0.0]]], [5, []]]");
    }

    @Test
    public void retentionCountIsReadByIsRetention() {
        // type 0: a start on day 0 and a return 1 day later (a 2 counts only after day 0)
        assertRows("SELECT u, is_retention(CAST(retention_count2(a, d, 2, 2) AS array(double)), 0, 2, 0, 1), "
                        + "is_retention(CAST(retention_count2(a, d, 2, 2) AS array(double)), 0, 2, 0, 0) FROM " + USERS,
                "[[1, 1, 0], [2, 0, 0], [3, 1, 0], [4, 0, 0], [5, 0, 0]]");
    }

    @Test
    public void retentionCountBinaryBak() {
        // the indexes of the set flags as 4-byte ints: u1 has flags 0, 3 and 5
        assertRows("SELECT u, to_hex(retention_count_binary_bak(a, d, 2, 2, 0e0, -1)) FROM " + USERS,
                "[[1, 000000000300000005000000], [2, 010000000300000004000000], [3, 0000000001000000020000000300000004000000], "
                        + "[4, 00000000], [5, 05000000]]");
    }

    @Test
    public void retentionCountBinaryIsReadByIsRetentionBinary() {
        // one bit per start day, two per return day (1 return, 2 return in a start's row)
        assertRows("SELECT u, binarytostring(r), is_retention_binary(r, 0, 2, 0, 1), is_retention_binary(r, 0, 2, -1, 1) FROM (SELECT u, "
                        + "retention_count_binary(transform(a, v -> v * 100), d, 1, 1, 2, 2, 100, -1, -1, 0e0) r FROM " + USERS + ") ORDER BY u",
                "[[1, 1000000000100010, 1, 1], [2, 0100000000101000, 0, 1], [3, 1100000001011000, 1, 1], [4, 1000000000000000, 0, 0], [5, null, null, null]]");
    }

    @Test
    public void retentionCountBinaryKeepsItsTail() {
        // two sub-steps per start day: the earliest start's attribute (8 at 1000) still follows
        // the bitmaps, as get_retention_attr and the 3-argument issessionstart read it
        assertValue("SELECT ARRAY[get_retention_attr(r, 3, 2), issessionstart(r, 3, 2)] FROM (SELECT retention_count_binary(a, d, 2, 1, 3, 2, t, 0, 0, v) r "
                + "FROM (VALUES (ARRAY[0,1],0,BIGINT '1000',8e0),(ARRAY[0],1,1100,9e0),(ARRAY[100],2,1200,1e0)) x(a,d,t,v))", "[8.0, 8.0]");
        // a group attribute and a look aggregate together keep the group's tail
        assertValue("SELECT get_retention_attr(retention_count_binary(a, d, 1, 1, 2, 2, t, 0, 1, v), 2, 2) FROM (VALUES (ARRAY[0],0,BIGINT '1000',8e0),"
                + "(ARRAY[200],1,1100,9e0),(ARRAY[100],2,1200,1e0)) x(a,d,t,v)", "8.0");
    }

    @Test
    public void retentionCountKeepsTheEarliestValidStartAttribute() {
        // u1: the start at 100 beats the one at 300, and a return's attribute is not read; u2: a
        // tie at 100 takes the smaller value; u3: the earlier start holds the invalid hash
        assertRows("SELECT u, retention_count(a, t, d, 2, 2, 0, g, 0e0, -1) FROM (VALUES (1,ARRAY[0],300,1,20e0),(1,ARRAY[0],100,0,30e0),"
                        + "(1,ARRAY[1],50,2,1e0),(2,ARRAY[0],100,0,25e0),(2,ARRAY[0],100,0,15e0),(3,ARRAY[0],100,0," + U + "),(3,ARRAY[0],200,0,40e0)) "
                        + "x(u,a,t,d,g) GROUP BY u ORDER BY u",
                "[[1, [[30.0, 0.0, 0.0, 1.0]]], [2, [[15.0, 0.0, 0.0, 0.0]]], [3, [[40.0, 0.0, 0.0, 0.0]]]]");
    }

    @Test
    public void lookValuesAreSummedOrKeptAsMaximumOrMinimumPerDay() {
        // codes 0, 3, 4; [start day, flags, look values], a day without a value keeps the unset mark
        assertRows("SELECT u, retention_count(a, 100, d, 2, 2, -1, 0e0, v, 0), slice(retention_count(a, 100, d, 2, 2, -1, 0e0, v, 3)[2], 5, 3), "
                        + "slice(retention_count(a, 100, d, 2, 2, -1, 0e0, v, 4)[2], 5, 3) FROM " + LOOK_USERS,
                ("[[1, [[0.0, 0.0, 1.0, 1.0, U, 8.0, U], [-1.0, 0.0, 1.0, 1.0, U, 8.0, U]], [U, 5.0, U], [U, 3.0, U]], "
                        + "[2, [[1.0, 0.0, 1.0, 0.0, U, 7.0, U], [-1.0, 0.0, 1.0, 0.0, U, 7.0, U]], [U, 6.0, U], [U, 1.0, U]]]").replace("U", U));
        // the binary layout: codes 1, 2, 3, one double per day after the two bitmap bytes
        assertRows("SELECT u, transform(ARRAY[r1, r2, r3], r -> transform(sequence(0, 3), i -> from_ieee754_64(reverse(substr(r, 3 + i * 8, 8))))) FROM (SELECT u, "
                        + "retention_count_binary(transform(a, x -> x * 100), d, 1, 1, 2, 2, 100, -1, 1, v) r1, retention_count_binary(transform(a, x -> x * 100), d, 1, 1, 2, 2, 100, -1, 2, v) r2, "
                        + "retention_count_binary(transform(a, x -> x * 100), d, 1, 1, 2, 2, 100, -1, 3, v) r3 FROM " + LOOK_USERS + ") ORDER BY u",
                "[[1, [[U, 8.0, U, U], [U, 5.0, U, U], [U, 3.0, U, U]]], [2, [[U, U, 7.0, U], [U, U, 6.0, U], [U, U, 1.0, U]]]]".replace("U", U));
    }

    @Test
    public void lookValuesSkipALaterRowWithoutValue() {
        // day 1 has 5, then a row with the unset mark: the minimum (code 4) or the sum (code 0) stays 5
        String rows = " FROM (VALUES (ARRAY[0],0,0e0),(ARRAY[1,2],1,5e0),(ARRAY[2],1," + U + ")) x(a,d,v)";
        assertValue("SELECT ARRAY[retention_count_grouping(a, 100, d, 2, 2, 0, 13e0, v, 4)[9], retention_count_multi(transform(a, x -> x * 100), 1, 1, d, 2, 2, v, 4)[8], "
                + "retention_count_simple(a, d, 2, 2, v, 4)[8], retention_count(a, 100, d, 2, 2, -1, 0e0, v, 0)[1][6], "
                + "retention_count_total(a, 100, d, 2, 2, -1, 0e0, v, 0)[1][6], retention_conti_count(a, 100, d, 2, 2, -1, 0e0, v, 0, 0)[1][6]]" + rows,
                "[5.0, 5.0, 5.0, 5.0, 5.0, 5.0]");
    }

    @Test
    public void retentionCountChnl() {
        // [start day, attribute, returned after 1, 7, 15, 30 days]; a return listed first in a
        // row does not take the attribute from the start after it
        assertRows("SELECT u, retention_count_chnl(a, d, 2, 13e0) FROM (VALUES (1,ARRAY[0],0),(1,ARRAY[1],1),(2,ARRAY[1,0],0),(2,ARRAY[1],7)) x(u,a,d) GROUP BY u ORDER BY u",
                "[[1, [[0.0, 13.0, 1.0, 0.0, 0.0, 0.0], [-1.0, 13.0, 1.0, 0.0, 0.0, 0.0]]], [2, [[0.0, 13.0, 0.0, 1.0, 0.0, 0.0], [-1.0, 13.0, 0.0, 1.0, 0.0, 0.0]]]]");
    }

    @Test
    public void retentionCountGrouping() {
        // [start's group attribute, start flags, return flags]
        assertRows("SELECT u, retention_count_grouping(a, 100, d, 2, 2, 0, 13e0, 0e0, -1) FROM " + USERS,
                "[[1, [13.0, 1.0, 0.0, 0.0, 1.0, 0.0, 1.0]], [2, [13.0, 0.0, 1.0, 0.0, 1.0, 1.0, 0.0]], [3, [13.0, 1.0, 1.0, 2.0, 2.0, 1.0, 0.0]], "
                        + "[4, [13.0, 1.0, 0.0, 0.0, 0.0, 0.0, 0.0]], [5, null]]");
    }

    @Test
    public void retentionCountMulti() {
        assertRows("SELECT u, retention_count_multi(transform(a, v -> v * 100), 1, 1, d, 2, 2, 0e0, -1) FROM " + USERS,
                "[[1, [1.0, 0.0, 0.0, 1.0, 0.0, 1.0]], [2, [0.0, 1.0, 0.0, 1.0, 1.0, 0.0]], [3, [1.0, 1.0, 2.0, 2.0, 1.0, 0.0]], "
                        + "[4, [1.0, 0.0, 0.0, 0.0, 0.0, 0.0]], [5, null]]");
        // two start steps (0, 1) and two return steps (100, 101): a day counts only with both; u3 never has start step 0
        assertRows("SELECT u, retention_count_multi(a, 2, 2, d, 2, 2, 0e0, -1) FROM (VALUES (1,ARRAY[0],0),(1,ARRAY[1],0),(1,ARRAY[0],1),(1,ARRAY[100],1),"
                        + "(1,ARRAY[101],1),(1,ARRAY[100],2),(2,ARRAY[0,1,100,101],1),(2,ARRAY[100,101],2),(3,ARRAY[1],0),(3,ARRAY[100,101],1)) x(u,a,d) GROUP BY u ORDER BY u",
                "[[1, [1.0, 0.0, 0.0, 1.0, 0.0, 0.0]], [2, [0.0, 1.0, 0.0, 2.0, 1.0, 0.0]], [3, null]]");
    }

    @Test
    public void retentionCountSimple() {
        assertRows("SELECT u, retention_count_simple(a, d, 2, 2, 0e0, -1) FROM " + USERS,
                "[[1, [1.0, 0.0, 0.0, 1.0, 0.0, 1.0]], [2, [0.0, 1.0, 0.0, 1.0, 1.0, 0.0]], [3, [1.0, 1.0, 2.0, 2.0, 1.0, 0.0]], "
                        + "[4, [1.0, 0.0, 0.0, 0.0, 0.0, 0.0]], [5, [0.0, 0.0, 0.0, 0.0, 0.0, 1.0]]]");
    }

    @Test
    public void retentionCountSimple2() {
        // one return flag per day
        assertRows("SELECT u, retention_count_simple2(a, d, 2, 2, 0, -1) FROM " + USERS,
                "[[1, [0, 1, 0, 1]], [2, [0, 1, 1, 0]], [3, [2, 2, 1, 0]], [4, [0, 0, 0, 0]], [5, [0, 0, 0, 1]]]");
    }

    @Test
    public void retentionCountTotal() {
        assertRows("SELECT u, retention_count_total(a, 100, d, 2, 2, -1, 0e0, 0e0, -1) FROM " + USERS,
                "[[1, [[-1.0, 0.0, 1.0, 0.0]]], [2, [[-1.0, 1.0, 1.0, 0.0]]], [3, [[-1.0, 0.0, 1.0, 1.0]]], [4, [[-1.0, 0.0, 0.0, 0.0]]], [5, []]]");
    }

    @Test
    public void retentionContiCount() {
        // consecutive returns from the start day on: day 0 and day 1 both stay through +2
        assertValue("SELECT retention_conti_count(a, 100, d, 2, 2, -1, 0e0, 0e0, -1, 0) FROM (VALUES (ARRAY[0],0),(ARRAY[1],0),(ARRAY[1],1),"
                + "(ARRAY[1],2),(ARRAY[0],1),(ARRAY[1],3)) x(a,d)", "[[0.0, 1.0, 1.0, 1.0], [1.0, 1.0, 1.0, 1.0]]");
        assertRows("SELECT u, retention_conti_count(a, 100, d, 2, 2, -1, 0e0, 0e0, -1, 0) FROM " + USERS,
                "[[1, [[0.0, 0.0, 0.0, 0.0]]], [2, [[1.0, 1.0, 1.0, 0.0]]], [3, [[0.0, 0.0, 1.0, 1.0], [1.0, 0.0, 1.0, 0.0]]], [4, [[0.0, 0.0, 0.0, 0.0]]], [5, []]]");
    }

    @Test
    public void retentionContiCountOfLosses() {
        // isLoss 1: 1 for each day after the start up to the first return, then 0; the start day's look value is left out
        assertRows("SELECT u, retention_conti_count(a, 100, d, 2, 2, -1, 0e0, v, 0, 1) FROM (VALUES (1,ARRAY[0],0,0e0),(1,ARRAY[0,2],1,4e0),"
                        + "(1,ARRAY[1,2],3,6e0),(2,ARRAY[0],0,0e0),(2,ARRAY[1],1,0e0)) x(u,a,d,v) GROUP BY u ORDER BY u",
                "[[1, [[0.0, 1.0, 1.0, 4.0, U], [1.0, 1.0, 0.0, U, 6.0]]], [2, [[0.0, 0.0, 0.0, U, U]]]]".replace("U", U));
    }

    @Test
    public void groupWithoutRowsInRangeIsNull() {
        assertRows("SELECT retention_count_binary(a, d, 1, 1, 2, 2, 100, -1, -1, 0e0), retention_count_simple(a, d, 2, 2, 0e0, -1), "
                + "retention_count_simple2(a, d, 2, 2, 0, -1), retention_count2(a, d, 2, 2) FROM (VALUES (ARRAY[0],7)) x(a,d)", "[[null, null, null, null]]");
    }

    @Test
    public void splitOverUnionAllEqualsSinglePass() {
        assertValue("SELECT retention_count2(a, d, 2, 2) FROM (SELECT * FROM (VALUES (ARRAY[0,1],0),(ARRAY[1],2)) UNION ALL "
                + "SELECT * FROM (VALUES (ARRAY[1],0),(ARRAY[0,1],1))) x(a,d)", "[1, 1, 1, 2, 1, 0]");
    }
}
