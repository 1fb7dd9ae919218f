package com.syronia.hermes.udf;

import org.junit.jupiter.api.Test;

/**
 * The page, fill, loss, relation and monitor aggregations through SQL.
 */
public class PageMiscTest extends UdfTestBase {
    @Test
    public void arrayFill() {
        // a repeated index keeps the last value; a group with only out-of-range indexes is null
        assertRows("SELECT u, array_fill(5, i, v) FROM (VALUES (1,0,1.5e0),(1,3,2e0),(1,3,4e0),(1,5,9e0),(2,7,1e0),(2,-1,1e0)) x(u,i,v) GROUP BY u ORDER BY u",
                "[[1, [1.5, 0.0, 0.0, 4.0, 0.0]], [2, null]]");
    }

    @Test
    public void arrayFillComplex() {
        // indexes outside [0, 4) are dropped, as in array_fill
        assertRows("SELECT u, array_fill_complex(4, i, v) FROM (VALUES (1,0,1.5e0),(1,3,2e0),(1,3,4e0),(1,4,9e0),(2,1,3e0),(3,-1,1e0)) x(u,i,v) GROUP BY u ORDER BY u",
                "[[1, [1.5, -, -, 4.0]], [2, [-, 3.0, -, -]], [3, null]]");
    }

    @Test
    public void lossCount() {
        // element 0 is the first day; days after day 12 stay -1, a 1 anywhere wins; an empty row is ignored
        assertValue("SELECT loss_count(a, 12) FROM (VALUES ARRAY[10e0,1,0,0,1,0], CAST(ARRAY[] AS array(double)), ARRAY[10e0,0,1,0,0,1]) x(a)",
                "[-1, 1, 1, 0, -1, -1]");
    }

    @Test
    public void multipleEvents() {
        // [all uids covered by the events together, each event covers all on its own]; a day out of range is dropped
        assertRows("SELECT u, multiple_events(a, d, 2) FROM (VALUES (1,ARRAY[0,1,-1],0),(1,ARRAY[-1,-1,2],1),(2,ARRAY[0,-1,-1],0),(2,ARRAY[-1,1,-1],1),"
                        + "(2,ARRAY[0,1,2],1),(3,ARRAY[0,-1,-1],0),(3,ARRAY[0,1,2],5)) x(u,a,d) GROUP BY u ORDER BY u",
                "[[1, [1, 0, 0]], [2, [1, 0, 1]], [3, [0, 0, 0]]]");
    }

    @Test
    public void pageAttentionSum() {
        // [rows, duration per 10-wide bucket]; a view with no duration is skipped
        assertValue("SELECT page_attention_sum(b, e, 10, t) FROM (VALUES (0e0,25e0,5),(10e0,30e0,7),(0e0,40e0,0),(0e0,8e0,3)) x(b,e,t)", "[3, 15, 12, 12]");
    }

    @Test
    public void pageDepthCount() {
        assertRows("SELECT u, page_depth_count(b, e, 10) FROM (VALUES (1,0e0,25e0),(1,30e0,45e0),(2,0e0,5e0)) x(u,b,e) GROUP BY u ORDER BY u",
                "[[1, [1, 1, 1, 1, 1]], [2, [1]]]");
    }

    @Test
    public void pageDepthCountLeavesBucketsBelowALaterStartUnset() {
        // u1 one screen at bucket 4; u2 three screens (4..6) also set buckets 0 and 1; u3 a screen at
        // 2, then three screens (5..7, 80 is the end of bucket 7) that grow the array and set 0 and 1
        assertRows("SELECT u, page_depth_count(b, e, 10) FROM (VALUES (1,45e0,48e0),(2,45e0,65e0),(3,21e0,25e0),(3,55e0,80e0)) x(u,b,e) GROUP BY u ORDER BY u",
                "[[1, [0, 0, 0, 0, 1]], [2, [1, 1, 0, 0, 1, 1, 1]], [3, [1, 1, 1, 0, 0, 1, 1, 1]]]");
    }

    @Test
    public void pageDepthSum() {
        assertValue("SELECT page_depth_sum(a) FROM (VALUES ARRAY[1,0,1], ARRAY[1,1], ARRAY[0,0,2,3]) x(a)", "[2, 1, 2, 1]");
        assertValue("SELECT page_depth_sum(ARRAY[1,0]) FROM UNNEST(sequence(1,200)) t(x)", "[200, 0]");
    }

    @Test
    public void pageMaxDepthSum() {
        assertValue("SELECT page_maxdepth_sum(e, 10) FROM (VALUES 25e0, 8e0, 40e0) x(e)", "[3, 2, 2, 1]");
    }

    @Test
    public void relationSmartTop() {
        assertValue("SELECT relation_smarttop(h, d, 60) FROM (VALUES (111e0,6),(111e0,3),(111e0,10),(222e0,20),(222e0,2),(222e0,3),(333e0,70)) t(h,d)",
                "[[111.0, 2.0, 53.0], [222.0, 3.0, 56.0]]");
        // a cycle and offsets past 127
        assertValue("SELECT relation_smarttop(h, d, 200) FROM (VALUES (111e0,6),(111e0,150),(111e0,170),(222e0,190)) t(h,d)", "[[111.0, 2.0, 49.0]]");
    }

    @Test
    public void relationSmartTop2() {
        // hashes seen on two early days (0..2 of 9), with the number of later days seen; days outside [0, 9) are dropped
        assertValue("SELECT relation_smarttop2(h, d, 9) FROM (VALUES (111e0,0),(111e0,2),(222e0,1),(333e0,1),(333e0,1),(444e0,5),(555e0,8),(111e0,9),(666e0,-1)) t(h,d)",
                "[[111.0, 2.0]]");
        assertValue("SELECT relation_smarttop2(h, d, 200) FROM (VALUES (111e0,10),(111e0,20),(222e0,150),(333e0,199)) t(h,d)", "[[111.0, 2.0]]");
    }

    @Test
    public void smartMonitor() {
        // z-scores of 10, 10, 10, 40; period 4 is outside the length and skipped
        assertValue("SELECT smart_monitor(v, d, 4) FROM (VALUES (10e0,0),(10e0,1),(10e0,2),(40e0,3),(99e0,4)) t(v,d)",
                "[-0.5773502691896257, -0.5773502691896257, -0.5773502691896257, 1.7320508075688772]");
    }

    @Test
    public void splitOverUnionAllEqualsSinglePass() {
        assertValue("SELECT ARRAY[smart_monitor(v, d, 4), CAST(page_depth_sum(ARRAY[d]) AS array(double))] FROM (SELECT * FROM (VALUES (10e0,0),(10e0,1)) "
                + "UNION ALL SELECT * FROM (VALUES (10e0,2),(40e0,3))) t(v,d)", "[[-0.5773502691896257, -0.5773502691896257, -0.5773502691896257, 1.7320508075688772], [3.0]]");
    }
}
