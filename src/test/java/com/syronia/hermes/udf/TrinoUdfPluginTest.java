/*
 * Checks through SQL on the in-process Trino from UdfTestBase that the plugin's functions are
 * reachable and behave correctly. One test compares the names in SHOW FUNCTIONS against an
 * expected list, and the other runs array_fill over two rows and compares the printed array.
 */
package com.syronia.hermes.udf;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Both tests share one Trino instance, because the base class starts it once per test class.
 */
public class TrinoUdfPluginTest extends UdfTestBase {
    @Test
    public void everyRegisteredFunctionIsListed() {
        // installPlugin 已接受每个注册的类；这里确认每个函数名都能在 Trino 里看到
        Set<Object> listed = runner.execute("SHOW FUNCTIONS").getMaterializedRows().stream()
                .map(row -> row.getField(0)).collect(Collectors.toSet());
        // Only containment is checked, so functions Trino lists beyond these names never fail the
        // test.
        List<String> names = List.of("funnel_count_old", "funnel_count", "funnel_count_large", "funnel_count_ea", "funnel_count_simple",
                "interval_count", "interval_count_simple", "interval_count_large", "conti_count",
                "path_count", "path_count_large", "path_count_topN",
                "attribution_count_old", "attribution_count2", "attribution_count",
                "retention_count", "retention_count2", "retention_count_binary_bak", "retention_count_binary", "retention_count_chnl",
                "retention_count_grouping", "retention_count_multi", "retention_count_simple", "retention_count_simple2",
                "retention_count_total", "retention_conti_count",
                "retention_sum", "retention_sum_binary_bak", "retention_sum_binary", "retention_sum_conti", "retention_sum_grouping",
                "retention_sum_simple", "retention_sum_simple2",
                "array_fill", "array_fill_complex", "loss_count", "multiple_events", "page_attention_sum", "page_depth_count",
                "page_depth_sum", "page_maxdepth_sum", "relation_smarttop", "relation_smarttop2", "smart_monitor",
                "eattr", "ehash", "ehash64", "get_bucket_id", "fromSliceToInt", "fromSliceToPathKey", "getsessiondivtype",
                "issessionstart", "issessionend", "getsessiondua", "getsessionid", "get_retention_attr", "binarytostring",
                "url_group", "is_retention_binary", "is_retention",
                "dynamic_session", "get_session_start_attr", "get_session_start_attr2");
        // The message supplier runs only on failure and reports just the names absent from the
        // listed set.
        assertTrue(listed.containsAll(names), () -> "missing: " + names.stream().filter(n -> !listed.contains(n)).collect(Collectors.toList()));
    }

    @Test
    public void arrayFillPutsValuesAtTheirIndexes() {
        // The two rows collapse into one array of size 5 with zero-based indexes, so 1.5 lands at
        // index 1, 2.5 at index 3, and the other slots are 0.0.
        assertValue("SELECT array_fill(5, i, v) FROM (VALUES (1, 1.5e0), (3, 2.5e0)) t(i, v)", "[0.0, 1.5, 0.0, 2.5, 0.0]");
    }
}
