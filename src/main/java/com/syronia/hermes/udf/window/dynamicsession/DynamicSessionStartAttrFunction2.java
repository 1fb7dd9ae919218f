/*
 * Returns, for every row, the second argument's value at the first row of its session, where a
 * session is a run of consecutive rows with the same bigint id, such as the id from
 * dynamic_session. processRow must see rows in order from 0, because lastSessionStartPosition
 * carries the start row between calls.
 */
package com.syronia.hermes.udf.window.dynamicsession;

import com.google.common.base.Preconditions;

import io.trino.spi.block.BlockBuilder;
import io.trino.spi.function.ValueWindowFunction;
import io.trino.spi.function.WindowFunctionSignature;

import java.util.List;

@WindowFunctionSignature(name="get_session_start_attr2", typeVariable = "T", returnType = "T", argumentTypes = {"bigint", "T"})
public class DynamicSessionStartAttrFunction2 extends ValueWindowFunction {

    private final int sessionIdChannel;
    private final int attrChannel;

    private int lastSessionStartPosition = 0;

    public DynamicSessionStartAttrFunction2(List<Integer> argumentChannels) {
        Preconditions.checkArgument(argumentChannels.size() == 2, "arguments size must be 2");
        this.sessionIdChannel = argumentChannels.get(0);
        this.attrChannel = argumentChannels.get(1);
    }

    @Override
    public void processRow(BlockBuilder output, int frameStart, int frameEnd, int currentPosition) {
        if (currentPosition == 0) {
            lastSessionStartPosition = currentPosition;
        } else {
            // Compares against the id at the session's first row, so an id that reappears after a
            // different one opens a new session.
            long lastSessionId = windowIndex.getLong(sessionIdChannel, lastSessionStartPosition);
            long curSessionId = windowIndex.getLong(sessionIdChannel, currentPosition);
            if (lastSessionId != curSessionId) {
                lastSessionStartPosition = currentPosition;
            }
        }

        windowIndex.appendTo(attrChannel, lastSessionStartPosition, output);
    }
}
