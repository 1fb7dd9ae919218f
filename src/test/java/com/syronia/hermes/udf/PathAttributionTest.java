package com.syronia.hermes.udf;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * path_count, path_count_large, path_count_topN and the attribution functions through SQL.
 */
public class PathAttributionTest extends UdfTestBase {
    // u1: a forward path 1@10, 2@20, 3@30 and 4@200 out of the window of 100; u2: a backward path
    // ending at 7@30, and a row at a negative time
    private static final String PATH_ROWS = "(VALUES (1,1,10,1),(1,2,20,0),(1,3,30,0),(1,4,200,0),(2,5,10,0),(2,6,20,0),(2,7,30,2),(2,8,-5,0)) t(u,w,t,f)";
    private static final String DECODE = "array_sort(transform(%s, x -> fromSliceToPathKey(x[1]) || '=' || CAST(fromSliceToInt(x[2]) AS varchar)))";
    private static final String PATHS = "[[1, [0^^1=1, 1^^1;;2=1, 1^^2=1, 2^^2;;3=1, 2^^3=1]], [2, [0^^7=1, 1^^6=1, 1^^7;;6=1, 2^^5=1, 2^^6;;5=1]]]";
    // conversion 0 worth 10 at 400 s with touches 5@340, 4@300, 6@250, 3@200 in a window of 250 s;
    // 7@100 is out of the window and 3 at a negative time is dropped
    private static final String TOUCHES = "(VALUES (0,BIGINT '400000',10e0),(5,340000,0e0),(4,300000,0e0),(6,250000,0e0),(3,200000,0e0),"
            + "(7,100000,0e0),(3,-1,0e0)) x(i,t,v) CROSS JOIN (VALUES 0,1,2,3,4) m(m) GROUP BY m ORDER BY m";
    // per mode, the credit of touches 3, 4, 5, 6, 7; the first two columns are count and paths joined
    private static final String CREDITS = "[[0, [[3.0, -1.0, 1.0, 1.0, 10.0], [4.0, -1.0, 1.0, 1.0, 0.0], [5.0, -1.0, 1.0, 1.0, 0.0], [6.0, -1.0, 1.0, 1.0, 0.0], [7.0, -1.0, 1.0, 0.0, 0.0]]], "
            + "[1, [[3.0, -1.0, 1.0, 1.0, 0.0], [4.0, -1.0, 1.0, 1.0, 0.0], [5.0, -1.0, 1.0, 1.0, 10.0], [6.0, -1.0, 1.0, 1.0, 0.0], [7.0, -1.0, 1.0, 0.0, 0.0]]], "
            + "[2, [[3.0, -1.0, 1.0, 1.0, 2.5], [4.0, -1.0, 1.0, 1.0, 2.5], [5.0, -1.0, 1.0, 1.0, 2.5], [6.0, -1.0, 1.0, 1.0, 2.5], [7.0, -1.0, 1.0, 0.0, 0.0]]], "
            + "[3, [[3.0, -1.0, 1.0, 1.0, 4.0], [4.0, -1.0, 1.0, 1.0, 0.9999999999999998], [5.0, -1.0, 1.0, 1.0, 4.0], [6.0, -1.0, 1.0, 1.0, 0.9999999999999998], [7.0, -1.0, 1.0, 0.0, 0.0]]], "
            + "[4, [[3.0, -1.0, 1.0, 1.0, 1.0], [4.0, -1.0, 1.0, 1.0, 3.0], [5.0, -1.0, 1.0, 1.0, 4.0], [6.0, -1.0, 1.0, 1.0, 2.0], [7.0, -1.0, 1.0, 0.0, 0.0]]]]";

    @Test
    public void pathCount() {
        assertRows("SELECT u, " + String.format(DECODE, "path_count(w, t, 0, 0e0, f, 100)") + " FROM " + PATH_ROWS + " GROUP BY u ORDER BY u", PATHS);
    }

    @Test
    public void pathCountLargeMatchesPathCountInMilliseconds() {
        assertRows("SELECT u, " + String.format(DECODE, "path_count_large(w, IF(t < 0, t, 1700000000000 + t * 1000), 0, 0e0, f, 100000)")
                + " FROM " + PATH_ROWS + " GROUP BY u ORDER BY u", PATHS);
        // with attributes: the empty string's hash means none, so node 2 keeps no attribute
        assertValue("SELECT " + String.format(DECODE, "path_count_large(w, t, 1, a, f, 100)") + " FROM (VALUES (1,BIGINT '10',1,1e0),(2,20,0,eattr('')),"
                + "(3,30,0,3e0)) t(w,t,f,a)", "[0^^1##1.0=1, 1^^1##1.0;;2=1, 1^^2=1, 2^^2;;3##3.0=1, 2^^3##3.0=1]");
        // path_count takes its time as integer, path_count_large as bigint
        assertThrows(RuntimeException.class, () -> value("SELECT path_count(1, BIGINT '10', 0, 0e0, 1, 100)"));
    }

    @Test
    public void pathCountRefusesAnUnknownAttributeMode() {
        RuntimeException e = assertThrows(RuntimeException.class, () -> value("SELECT path_count(1, 10, 2, 0e0, 1, 100)"));
        assertEquals("useAttr must be 0 or 1", e.getMessage());
    }

    @Test
    public void pathCountTopNFoldsTheRestOfAStep() {
        // twelve users start at events 1..12 and go on to 50; step 0 keeps the ten largest (ties by
        // event), and 11 and 12 fold into 99999999, also as the start of their edges
        assertValue("SELECT array_sort(transform(path_count_topN(k, c), x -> x[1] || '=' || x[2])) FROM (SELECT x[1] k, sum(fromSliceToInt(x[2])) c"
                        + " FROM (SELECT u, path_count(w, t, 0, 0e0, f, 100) p FROM (SELECT u, CAST(u AS integer) w, 10 t, 1 f FROM UNNEST(sequence(1,12)) s(u)"
                        + " UNION ALL SELECT u, 50, 20, 0 FROM UNNEST(sequence(1,12)) s(u)) e GROUP BY u) CROSS JOIN UNNEST(p) q(x) GROUP BY x[1])",
                "[0^^10=1, 0^^1=1, 0^^2=1, 0^^3=1, 0^^4=1, 0^^5=1, 0^^6=1, 0^^7=1, 0^^8=1, 0^^99999999=2, 0^^9=1, 1^^10;;50=1, 1^^1;;50=1, "
                        + "1^^2;;50=1, 1^^3;;50=1, 1^^4;;50=1, 1^^50=12, 1^^5;;50=1, 1^^6;;50=1, 1^^7;;50=1, 1^^8;;50=1, 1^^99999999;;50=2, 1^^9;;50=1]");
    }

    @Test
    public void pathCountTopNFoldsALaterStep() {
        // twelve users go from 1 to 50..61: step 1 keeps 50..59, and the edges to 60 and 61 merge into one to 99999999
        assertValue("SELECT array_sort(transform(path_count_topN(k, c), x -> x[1] || '=' || x[2])) FROM (SELECT x[1] k, sum(fromSliceToInt(x[2])) c"
                        + " FROM (SELECT u, path_count(w, t, 0, 0e0, f, 100) p FROM (SELECT u, 1 w, 10 t, 1 f FROM UNNEST(sequence(1,12)) s(u)"
                        + " UNION ALL SELECT u, CAST(49 + u AS integer), 20, 0 FROM UNNEST(sequence(1,12)) s(u)) e GROUP BY u) CROSS JOIN UNNEST(p) q(x) GROUP BY x[1])",
                "[0^^1=12, 1^^1;;50=1, 1^^1;;51=1, 1^^1;;52=1, 1^^1;;53=1, 1^^1;;54=1, 1^^1;;55=1, 1^^1;;56=1, 1^^1;;57=1, 1^^1;;58=1, 1^^1;;59=1, "
                        + "1^^1;;99999999=2, 1^^50=1, 1^^51=1, 1^^52=1, 1^^53=1, 1^^54=1, 1^^55=1, 1^^56=1, 1^^57=1, 1^^58=1, 1^^59=1, 1^^99999999=2]");
    }

    @Test
    public void attributionWithLinkValuesAndGroups() {
        // conversions A (10, link 1) and B (20, link 2); a link event (1) opens the conversion with its
        // link value for the next touch only; touches are grouped by their attribute hash. The touch
        // 2/14 finds no open conversion. Conversion C (5) and its link event hold the hash of '无关联'.
        String sql = "SELECT array_sort(%s(ARRAY[i], t, 250000, 1, 1, v, 2, ARRAY[l], 1, h)) FROM (VALUES (0,BIGINT '400000',10e0,1e0,0e0),"
                + "(0,390000,20e0,2e0,0e0),(1,380000,0e0,1e0,0e0),(2,370000,0e0,0e0,13e0),(1,360000,0e0,2e0,0e0),(3,350000,0e0,0e0,14e0),"
                + "(2,340000,0e0,0e0,14e0),(0,300000,5e0,eattr('无关联'),0e0),(1,290000,0e0,eattr('无关联'),0e0),(4,280000,0e0,0e0,13e0)) x(i,t,v,l,h)";
        String ab = "[2.0, 13.0, 1.0, 1.0, 10.0], [2.0, 14.0, 1.0, 0.0, 0.0], [3.0, 14.0, 1.0, 1.0, 20.0], ";
        // attribution_count2 compares link values as they are, so C takes touch 4
        assertValue(String.format(sql, "attribution_count2"), "[" + ab + "[4.0, 13.0, 1.0, 1.0, 5.0]]");
        // attribution_count never matches that hash: C has no touch and credits key 0
        assertValue(String.format(sql, "attribution_count"), "[[0.0, -1.0, 1.0, 1.0, 5.0], " + ab + "[4.0, 13.0, 1.0, 0.0, 0.0]]");
    }

    @Test
    public void attributionCount2() {
        assertRows("SELECT m, array_sort(attribution_count2(ARRAY[i], t, 250000, m, 1, v, 0, ARRAY[0e0], -1, 0e0)) FROM " + TOUCHES, CREDITS);
    }

    @Test
    public void attributionCount() {
        assertRows("SELECT m, array_sort(attribution_count(ARRAY[i], t, 250000, m, 1, v, 0, ARRAY[0e0], -1, 0e0)) FROM " + TOUCHES, CREDITS);
    }

    @Test
    public void attributionCountOld() {
        // mode 4 (nearest first in this version too): weights 4, 3, 2, 1 of 10
        assertValue("SELECT array_sort(attribution_count_old(i, t, 0e0, 250000, 4, 1, v)) FROM (VALUES (0,BIGINT '400000',10e0),(5,340000,0e0),"
                + "(4,300000,0e0),(6,250000,0e0),(3,200000,0e0),(7,100000,0e0)) x(i,t,v)",
                "[[3.0, 1.0, 1.0, 1.0], [4.0, 1.0, 1.0, 3.0], [5.0, 1.0, 1.0, 4.0], [6.0, 1.0, 1.0, 2.0], [7.0, 1.0, 0.0, 0.0]]");
        // count mode, one path of one touch and one of two: 5 gets 1 + 2/3, 4 gets 1/3
        assertValue("SELECT array_sort(attribution_count_old(i, t, 0e0, 250000, 4, 0, v)) FROM (VALUES (0,BIGINT '400000',10e0),(5,340000,0e0),"
                + "(0,500000,10e0),(5,450000,0e0),(4,440000,0e0)) x(i,t,v)", "[[4.0, 1.0, 1.0, 0.3333333333333333], [5.0, 2.0, 2.0, 1.6666666666666665]]");
    }
}
