/*
 * Runs each aggregation over small VALUES tables, grouped and ordered by user where rows span
 * users, and compares the printed result with a literal expected string, so any change in number
 * formatting or row order fails the test.
 */
package com.syronia.hermes.udf;

import org.junit.jupiter.api.Test;

/**
 * funnel_count*, interval_count* and conti_count through SQL. H is the hash of "(无值)", the
 * "no group" value; the rows are [day, group, ...] with day -1 for the user's total.
 */
public class FunnelIntervalTest extends UdfTestBase {
    private static final String H = "-1.632109958E9";
    // u1 completes 0@100, 1@200, 2@400 (and has a row at a negative time); u2 misses the window on
    // day 0 and reaches step 1 on day 1.
    private static final String FUNNEL_ROWS = "(VALUES (1,ARRAY[0,-1,-1],BIGINT '100'),(1,ARRAY[-1,1,-1],200),(1,ARRAY[-1,-1,2],400),"
            + "(1,ARRAY[-1,1,-1],-5),(2,ARRAY[0,-1,-1],100),(2,ARRAY[-1,1,-1],5000),(2,ARRAY[0,-1,-1],86500),(2,ARRAY[-1,1,-1],86600)) x(u,a,t)";
    /**
     * User 1's day 0 and total rows: three steps, and 100.0, 200.0 match the gaps 200 - 100 and
     * 400 - 200 between its steps.
     */
    private static final String FUNNEL_U1 = "[1, [[0.0, " + H + ", 3.0, %1$s, 100.0, 200.0], [-1.0, " + H + ", 3.0, %1$s, 100.0, 200.0]]]";
    /**
     * User 2: on day 0 the second step comes 4900 s after the first, past the 3600 window, so only
     * one step; on day 1 (86500 is past 86400) two steps 100 apart, which the total row also
     * holds.
     */
    private static final String FUNNEL_U2 = "[2, [[0.0, " + H + ", 1.0, %1$s], [1.0, " + H + ", 2.0, %1$s, 100.0], [-1.0, " + H + ", 2.0, %1$s, 100.0]]]";
    // u1: start, two other events, end (gap count 2); u2: starts at 50 and 100, end at 100, which
    // only the start at 50 can take; u3: a matched pair, then an unmatched start on day 0 and on day 1.
    private static final String INTERVAL_ROWS = "(VALUES (1,ARRAY[0,-1],BIGINT '100'),(1,ARRAY[-1,-1],150),(1,ARRAY[-1,-1],160),(1,ARRAY[-1,1],400),"
            + "(1,ARRAY[-1,1],-3),(2,ARRAY[0,-1],50),(2,ARRAY[0,-1],100),(2,ARRAY[-1,1],100),"
            + "(3,ARRAY[0,-1],100),(3,ARRAY[-1,1],200),(3,ARRAY[0,-1],300),(3,ARRAY[0,-1],86500)) x(u,a,t)";

    /**
     * Fills the sixth element of every row for both users with the same text, the only place the
     * funnel variants differ here: -1.0 for funnel_count and funnel_count_large, 1.0 for
     * funnel_count_old.
     */
    private String funnel(String sixth) {
        return "[" + String.format(FUNNEL_U1, sixth) + ", " + String.format(FUNNEL_U2, sixth) + "]";
    }

    @Test
    public void funnelCount() {
        assertRows("SELECT u, funnel_count(a,-1,ARRAY[0e0,0e0,0e0],-1,ARRAY[0,0,0],CAST(t AS integer),3600,3,-1,0e0) FROM "
                + FUNNEL_ROWS + " GROUP BY u ORDER BY u", funnel("-1.0"));
    }

    @Test
    public void funnelCountOld() {
        assertRows("SELECT u, funnel_count_old(a,-1,ARRAY[0e0,0e0,0e0],-1,ARRAY[0,0,0],CAST(t AS integer),3600,3,-1,0e0) FROM "
                + FUNNEL_ROWS + " GROUP BY u ORDER BY u", funnel("1.0"));
        // all 8 steps, step k at 100 + 10k: the last step has no next slot to test
        String gaps = ", 10.0, 10.0, 10.0, 10.0, 10.0, 10.0, 10.0]";
        assertValue("SELECT funnel_count_old(a,-1,ARRAY[0e0,0e0,0e0,0e0,0e0,0e0,0e0,0e0],-1,ARRAY[0,0,0,0,0,0,0,0],t,3600,3,-1,0e0) FROM (SELECT "
                        + "CAST(transform(sequence(0,7), s -> IF(s=k, s, -1)) AS array(integer)) a, CAST(100+k*10 AS integer) t FROM UNNEST(sequence(0,7)) r(k))",
                "[[0.0, " + H + ", 8.0, 1.0" + gaps + ", [-1.0, " + H + ", 8.0, 1.0" + gaps + "]");
    }

    @Test
    public void funnelCountLarge() {
        // Times and the window are scaled by 1000, yet the expected rows equal funnel_count's,
        // gaps included.
        assertRows("SELECT u, funnel_count_large(a,-1,ARRAY[0e0,0e0,0e0],-1,ARRAY[0,0,0],t*1000,3600000,3,-1,0e0) FROM "
                + FUNNEL_ROWS + " GROUP BY u ORDER BY u", funnel("-1.0"));
    }

    @Test
    public void funnelCountEa() {
        // The last argument, 7, appears as each row's second element.
        assertRows("SELECT u, funnel_count_ea(a,t*1000,3600000,3,7e0) FROM " + FUNNEL_ROWS + " GROUP BY u ORDER BY u",
                "[[1, [[0.0, 7.0, 3.0], [-1.0, 7.0, 3.0]]], [2, [[0.0, 7.0, 1.0], [1.0, 7.0, 2.0], [-1.0, 7.0, 2.0]]]]");
    }

    @Test
    public void funnelCountSimple() {
        // Only the step count per user is expected: 3 for u1 and 2 for u2.
        assertRows("SELECT u, funnel_count_simple(a,CAST(t AS integer),3600) FROM " + FUNNEL_ROWS + " GROUP BY u ORDER BY u", "[[1, 3], [2, 2]]");
    }

    @Test
    public void funnelLinkAttributeSkipsAMismatchedStep() {
        // The step-1 row at 200 carries link value 2 where the start carries 1 and is passed over;
        // the one at 300 carries 1, so the expected gap is 300 - 100 = 200.
        assertValue("SELECT funnel_count(a,0,l,-1,ARRAY[0,0],t,3600,3,-1,0e0) FROM (VALUES (ARRAY[0,-1],ARRAY[1e0,0e0],100),"
                        + "(ARRAY[-1,1],ARRAY[0e0,2e0],200),(ARRAY[-1,1],ARRAY[0e0,1e0],300)) x(a,l,t)",
                "[[0.0, " + H + ", 2.0, -1.0, 200.0], [-1.0, " + H + ", 2.0, -1.0, 200.0]]");
    }

    @Test
    public void funnelWithoutStepZeroOrStartDaysIsEmpty() {
        // A group with no step-0 row is expected to yield null.
        assertValue("SELECT funnel_count(a,-1,ARRAY[0e0,0e0],-1,ARRAY[0,0],t,3600,3,-1,0e0) FROM (VALUES (ARRAY[-1,1],200)) x(a,t)", "null");
        // 259300 s is day 3, outside dayLength 3
        assertValue("SELECT funnel_count(a,-1,ARRAY[0e0,0e0],-1,ARRAY[0,0],t,3600,3,-1,0e0) FROM (VALUES (ARRAY[0,-1],259300),(ARRAY[-1,1],259400)) x(a,t)", "[]");
    }

    @Test
    public void funnelSplitOverUnionAllEqualsSinglePass() {
        // Splitting over UNION ALL can feed the rows through separate partial states, so this
        // checks that merging gives user 1's single-pass result.
        assertValue("SELECT funnel_count(a,-1,ARRAY[0e0,0e0,0e0],-1,ARRAY[0,0,0],t,3600,3,-1,0e0) FROM (SELECT * FROM (VALUES (ARRAY[0,-1,-1],100),"
                        + "(ARRAY[-1,1,-1],200)) UNION ALL SELECT * FROM (VALUES (ARRAY[-1,-1,2],400))) x(a,t)",
                "[[0.0, " + H + ", 3.0, -1.0, 100.0, 200.0], [-1.0, " + H + ", 3.0, -1.0, 100.0, 200.0]]");
    }

    @Test
    public void intervalCount() {
        // u1: 400 - 100 = 300 with two events between; u2: 100 - 50 = 50 with one; u3: 200 - 100 =
        // 100 with none, plus a day-1 row of -1.0, -1.0 for the unmatched start at 86500.
        assertRows("SELECT u, interval_count(a,CAST(t AS integer),3600,7,-1,0e0,-1,ARRAY[0e0,0e0],1) FROM " + INTERVAL_ROWS + " GROUP BY u ORDER BY u",
                "[[1, [[0.0, " + H + ", 300.0, 2.0], [-1.0, " + H + ", 300.0, 2.0]]], [2, [[0.0, " + H + ", 50.0, 1.0], [-1.0, " + H + ", 50.0, 1.0]]], "
                        + "[3, [[0.0, " + H + ", 100.0, 0.0], [-1.0, " + H + ", 100.0, 0.0], [1.0, " + H + ", -1.0, -1.0]]]]");
    }

    @Test
    public void intervalCountSimple() {
        // the simple variant writes matched pairs only
        assertRows("SELECT u, interval_count_simple(a,CAST(t AS integer),3600,7,-1,0e0,-1,ARRAY[0e0,0e0],1) FROM " + INTERVAL_ROWS + " GROUP BY u ORDER BY u",
                "[[1, [[0.0, " + H + ", 300.0, 2.0], [-1.0, " + H + ", 300.0, 2.0]]], [2, [[0.0, " + H + ", 50.0, 1.0], [-1.0, " + H + ", 50.0, 1.0]]], "
                        + "[3, [[0.0, " + H + ", 100.0, 0.0], [-1.0, " + H + ", 100.0, 0.0]]]]");
    }

    @Test
    public void intervalCountLarge() {
        // Same pairs in milliseconds: 300000, 50000 and 100000 are the second-based durations
        // times 1000, while the event counts stay the same.
        assertRows("SELECT u, interval_count_large(a,t*1000,3600000,7,-1,0e0,-1,ARRAY[0e0,0e0],1) FROM " + INTERVAL_ROWS + " GROUP BY u ORDER BY u",
                "[[1, [[0.0, " + H + ", 300000.0, 2.0], [-1.0, " + H + ", 300000.0, 2.0]]], [2, [[0.0, " + H + ", 50000.0, 1.0], [-1.0, " + H + ", 50000.0, 1.0]]], "
                        + "[3, [[0.0, " + H + ", 100000.0, 0.0], [-1.0, " + H + ", 100000.0, 0.0], [1.0, " + H + ", -1.0, -1.0]]]]");
    }

    @Test
    public void intervalGapCountsAStartPastTheDayLength() {
        // dayLength 1: the start on day 1 opens no pair but is one event inside day 0's open pair
        String rows = " FROM (VALUES (ARRAY[0,-1],100),(ARRAY[0,-1],86500),(ARRAY[-1,1],86600)) x(a,t)";
        // 86500 is 86600 - 100, inside the 90000 window.
        String pair = "[[0.0, " + H + ", 86500.0, 1.0], [-1.0, " + H + ", 86500.0, 1.0]]";
        assertValue("SELECT interval_count(a,t,90000,1,-1,0e0,-1,ARRAY[0e0,0e0],1)" + rows, pair);
        assertValue("SELECT interval_count_simple(a,t,90000,1,-1,0e0,-1,ARRAY[0e0,0e0],1)" + rows, pair);
    }

    @Test
    public void intervalWithoutStartIsNullAndSplitEqualsSinglePass() {
        // Only an end event and no start gives null.
        assertValue("SELECT interval_count(a,t,3600,7,-1,0e0,-1,ARRAY[0e0,0e0],1) FROM (VALUES (ARRAY[-1,1],200)) x(a,t)", "null");
        // Split between 150 and 160, the halves must merge to u1's single-pass pair: 300 and two
        // events between.
        assertValue("SELECT interval_count(a,t,3600,7,-1,0e0,-1,ARRAY[0e0,0e0],1) FROM (SELECT * FROM (VALUES (ARRAY[0,-1],100),(ARRAY[-1,-1],150)) "
                        + "UNION ALL SELECT * FROM (VALUES (ARRAY[-1,-1],160),(ARRAY[-1,1],400))) x(a,t)",
                "[[0.0, " + H + ", 300.0, 2.0], [-1.0, " + H + ", 300.0, 2.0]]");
    }

    /**
     * For u1, 3.3333333333333335 matches (3 + 3 + 4) / 3, 4.0 and 3.0 the longest and shortest
     * runs, and 1.0 the gaps of 1; u2 has a single run and expects -1.0 in the last column.
     */
    @Test
    public void contiCount() {
        // u1 is active in minutes 0-2, 4-6 and 8-11 of 12 (12 and -1 are outside): runs 3, 3 and 4,
        // inactive gaps 1 and 1; u2 only in minute 3
        assertRows("SELECT u, conti_count(12, i, 1, 2), conti_count(12, i, 1, 0), conti_count(12, i, 1, 1), conti_count(12, i, 0, 0) FROM (VALUES "
                        + "(1,0),(1,1),(1,2),(1,4),(1,5),(1,6),(1,8),(1,9),(1,10),(1,11),(1,12),(1,-1),(2,3)) x(u,i) GROUP BY u ORDER BY u",
                "[[1, 3.3333333333333335, 4.0, 3.0, 1.0], [2, 1.0, 1.0, 1.0, -1.0]]");
    }
}
