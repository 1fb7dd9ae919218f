package com.syronia.hermes.udf;

import io.airlift.slice.Murmur3Hash128;
import io.airlift.slice.Slices;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The scalar helpers and the dynamic-session window functions through SQL. Times are in
 * milliseconds.
 */
public class ScalarSessionTest extends UdfTestBase {
    private static final String RULES = "JSON '{\"G1\":[\"contain|and|[\\\"a.com\\\"]\",\"startContain|and|[\\\"http\\\"]\"],"
            + "\"g2\":[\"endContain|or|[\\\".jpg\\\"]\",\"rlike|or|[\\\".*/x/.*\\\"]\"]}'";

    @Test
    public void hashesAndBuckets() {
        // eattr of a list hashes its contents in order; "(无值)" hashes to the "no value" mark
        assertValue("SELECT ARRAY[eattr(ARRAY['a','b']) = eattr(ARRAY['a','b']), eattr(ARRAY['a','b']) = eattr(ARRAY['b','a']), "
                + "eattr(ARRAY['a', null]) = eattr(ARRAY['a', 'b'])]", "[true, false, false]");
        assertValue("SELECT ARRAY[eattr(5), eattr(2.5e0), eattr('(无值)'), ehash('(无值)')]", "[5.0, 2.5, -1.632109958E9, -1.632109958E9]");
        assertEquals(Murmur3Hash128.hash64(Slices.utf8Slice("abc")), value("SELECT ehash64('abc')"));
        // negative ids fold into [0, n)
        assertValue("SELECT ARRAY[get_bucket_id(5, 4), get_bucket_id(-5, 4), get_bucket_id(-1, 3)]", "[1, 0, 0]");
        // least significant bit first
        assertValue("SELECT binarytostring(X'0103')", "1000000011000000");
    }

    @Test
    public void urlGroup() {
        // an and-group needs every rule, an or-group one
        assertValue("SELECT url_group('http://a.com/y', " + RULES + ")", "g1");
        assertValue("SELECT url_group('http://b.com/x/1.png', " + RULES + ")", "g2");
        // a rule set that does not parse fails the call
        assertEquals("url_group: invalid rule set", assertThrows(RuntimeException.class,
                () -> value("SELECT url_group('http://b.com/x/1.png', JSON '[1]')")).getMessage());
    }

    @Test
    public void dynamicSession() {
        // 30-minute gap, day split, start event 9, end event 8; u2's first row is split by no rule
        // and still starts its own session
        assertRows("SELECT u, t, getsessionid(s), issessionstart(s), issessionend(s), getsessiondua(s), getsessiondivtype(s) FROM ("
                        + "SELECT u, t, dynamic_session(u, e, t, 1800000, 1, 9, 8, 0, 0e0) OVER (PARTITION BY u ORDER BY t) s FROM (VALUES "
                        + "(BIGINT '1',1,BIGINT '1000000'),(1,2,1600000),(1,9,1700000),(1,3,5000000),(1,8,5100000),(1,4,5200000),(1,5,86400000),"
                        + "(2,1,1000000),(2,2,2000000)) x(u,e,t)) ORDER BY u, t",
                "[[1, 1000000, 536870912000001, 1, 0, 600000, -1], [1, 1600000, 536870912000001, 0, 1, 0, -1], "
                        + "[1, 1700000, 912680550400001, 1, 1, 0, 2], [1, 5000000, 2684354560000001, 1, 0, 100000, 0], "
                        + "[1, 5100000, 2684354560000001, 0, 1, 0, -1], [1, 5200000, 2791728742400001, 1, 1, 0, 3], "
                        + "[1, 86400000, 46385646796800001, 1, 1, 0, 0], [2, 1000000, 536870912000002, 1, 0, 1000000, -1], "
                        + "[2, 2000000, 536870912000002, 0, 1, 0, -1]]");
    }

    @Test
    public void attributeSplitWithDoubleAndVarcharAttributes() {
        // flag 1 reads the double overload's attribute, flag 2 the varchar one's
        assertRows("SELECT u, t, issessionstart(dynamic_session(u, e, t, -1, 0, -1, -1, 1, a) OVER w), "
                        + "issessionstart(dynamic_session(u, e, t, -1, 0, -1, -1, 2, CAST(a AS varchar)) OVER w), "
                        + "get_session_start_attr(e, t, -1, 0, -1, -1, 1, a, p) OVER w, get_session_start_attr(e, t, -1, 0, -1, -1, 2, CAST(a AS varchar), p) OVER w "
                        + "FROM (VALUES (BIGINT '1',1,BIGINT '1000',1e0,'p1'),(1,2,2000,1e0,'p2'),(1,3,3000,2e0,'p3'),(2,1,1000,5e0,'q1')) x(u,e,t,a,p) "
                        + "WINDOW w AS (PARTITION BY u ORDER BY t) ORDER BY u, t",
                "[[1, 1000, 1, 1, p1, p1], [1, 2000, 0, 0, p1, p1], [1, 3000, 1, 1, p3, p3], [2, 1000, 1, 1, q1, q1]]");
    }

    @Test
    public void sessionStartAttributeFromRulesAndFromSessionId() {
        // start event 7 splits; u2's single row begins its own session
        assertRows("SELECT u, t, get_session_start_attr(e, t, -1, 0, 7, -1, 0, 'x', p) OVER w, get_session_start_attr2(sid, p) OVER w FROM ("
                        + "SELECT *, getsessionid(dynamic_session(u, e, t, -1, 0, 7, -1, 0, 0e0) OVER (PARTITION BY u ORDER BY t)) sid FROM (VALUES "
                        + "(BIGINT '1',1,BIGINT '1000','p1'),(1,7,2000,'p2'),(1,3,3000,'p3'),(2,1,1000,'q1')) x(u,e,t,p)) WINDOW w AS (PARTITION BY u ORDER BY t) ORDER BY u, t",
                "[[1, 1000, p1, p1], [1, 2000, p2, p2], [1, 3000, p2, p2], [2, 1000, q1, q1]]");
    }

    @Test
    public void unknownAttributeFlagIsRefused() {
        RuntimeException e = assertThrows(RuntimeException.class, () -> value("SELECT dynamic_session(u, 1, t, -1, 0, -1, -1, 3, 0e0) OVER (ORDER BY t) "
                + "FROM (VALUES (BIGINT '1', BIGINT '1000')) x(u,t)"));
        assertEquals("enableAttrDivFlag must in (0, 1, 2)", e.getMessage());
    }
}
