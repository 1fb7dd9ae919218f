package com.syronia.hermes.udf;

import io.trino.testing.LocalQueryRunner;
import io.trino.testing.MaterializedRow;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.TestInstance;

import java.util.stream.Collectors;

import static io.trino.testing.TestingSession.testSessionBuilder;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * 每个测试类一个进程内 Trino，装好插件，所有函数都经 SQL 调用，与 Trino 调用它们的方式相同。
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
public abstract class UdfTestBase {
    protected LocalQueryRunner runner;

    @BeforeAll
    public void startTrino() {
        runner = LocalQueryRunner.create(testSessionBuilder().build());
        runner.installPlugin(new TrinoUdfPlugin());
    }

    @AfterAll
    public void stopTrino() {
        runner.close();
    }

    /** The single value of a one-row, one-column query. */
    protected Object value(String sql) {
        return runner.execute(sql).getOnlyValue();
    }

    /** Asserts the single value, compared through its printed form (arrays print as [a, b]). */
    protected void assertValue(String sql, String expected) {
        assertEquals(expected, String.valueOf(value(sql)), sql);
    }

    /** Asserts all rows, printed as [[a, b], [c, d]]. */
    protected void assertRows(String sql, String expected) {
        assertEquals(expected, runner.execute(sql).getMaterializedRows().stream()
                .map(MaterializedRow::getFields).collect(Collectors.toList()).toString(), sql);
    }
}
