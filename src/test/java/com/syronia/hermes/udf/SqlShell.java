/*
 * Reads all of standard input as UTF-8, runs each semicolon-separated piece as SQL on an
 * in-process engine with the UDF plugin installed, and prints every result row as tab-separated
 * fields.
 */
package com.syronia.hermes.udf;

import io.trino.testing.LocalQueryRunner;
import io.trino.testing.MaterializedRow;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;

import static io.trino.testing.TestingSession.testSessionBuilder;

/**
 * 示例：做 Trino 宿主的那一部分。进程内启动引擎，像 Trino 加载插件一样安装 TrinoUdfPlugin，
 * 从标准输入读以 ; 分隔的 SQL，逐条执行并每行打印一条结果；出错的语句打印错误信息后继续。
 */
public class SqlShell {
    public static void main(String[] args) throws Exception {
        String input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))
                .lines().collect(Collectors.joining("\n"));
        try (LocalQueryRunner runner = LocalQueryRunner.create(testSessionBuilder().build())) {
            runner.installPlugin(new TrinoUdfPlugin());
            // Text after the last semicolon also runs; blank pieces, such as the one after a
            // trailing semicolon, are skipped.
            for (String sql : input.split(";")) {
                if (sql.isBlank()) {
                    continue;
                }
                try {
                    for (MaterializedRow row : runner.execute(sql).getMaterializedRows()) {
                        // String.valueOf prints a null field as "null".
                        System.out.println(row.getFields().stream().map(String::valueOf).collect(Collectors.joining("\t")));
                    }
                } catch (RuntimeException e) {
                    // Only runtime exceptions are caught, so a failing statement prints its
                    // message and the loop continues.
                    System.out.println("ERROR: " + e.getMessage());
                }
            }
        }
    }
}
