/*
 * Returns, for every row, the last argument's value taken at the first row of that row's session,
 * using the same session tests as dynamic_session but with no distinct id or session id. Rows must
 * arrive in order from position 0, because the current and next rows are carried in fields and
 * shifted forward on each call. lastSessionStartPosition remembers where the open session began.
 * Any divType other than -1 from Utils.getSessionDivType moves that position to the current row.
 */
package com.syronia.hermes.udf.window.dynamicsession;

import com.google.common.base.Preconditions;

import io.trino.spi.block.BlockBuilder;
import io.trino.spi.function.ValueWindowFunction;
import io.trino.spi.function.WindowFunctionSignature;
import io.trino.spi.function.WindowFunctionSignatures;

import java.util.List;

@WindowFunctionSignatures(
        {
                // The eighth argument is the attribute, varchar for flag 2 or double for flag 1; T
                // is the type of the value copied out.
                @WindowFunctionSignature(name="get_session_start_attr", typeVariable = "T", returnType = "T", argumentTypes = {"integer", "bigint", "integer", "integer", "integer", "integer", "integer", "varchar", "T"}),
                @WindowFunctionSignature(name="get_session_start_attr", typeVariable = "T", returnType = "T", argumentTypes = {"integer", "bigint", "integer", "integer", "integer", "integer", "integer", "double", "T"})
        })
public class DynamicSessionStartAttrFunction extends ValueWindowFunction {

    private final int tsChannel;
    private final int eventIdChannel;
    private final int sessionIntervalChannel;
    private final int enableDayDivChannel;
    private final int sessionStartEventChannel;
    private final int sessionEndEventChannel;
    private final int enableAttrDivChannel;
    private final int attrChannel;

    private int curEventId;
    private long curEventTs;
    private Object curEventAttr;

    private int nextEventId;
    private long nextEventTs;
    private Object nextEventAttr;

    // Integer.MIN_VALUE marks that the parameters from row 0 have not yet been read.
    private int startEventId = Integer.MIN_VALUE;
    private int endEventId = Integer.MIN_VALUE;
    private int interval = Integer.MIN_VALUE;
    private boolean enableDayDiv;
    private byte enableAttrDivFlag;

    private Utils.READ_FUNCTION readFunction;

    // Position, within the current partition, of the row that opened the current session.
    private int lastSessionStartPosition = 0;
    private int calculateChannel;


    public DynamicSessionStartAttrFunction(List<Integer> argumentChannels) {
        Preconditions.checkArgument(argumentChannels.size() == 9, "arguments size must be 9");
        // Arguments 0 to 7 are event id, timestamp, interval, day flag, start id, end id,
        // attribute flag and attribute; argument 8 is the column copied from the session's first
        // row.
        this.eventIdChannel = argumentChannels.get(0);
        this.tsChannel = argumentChannels.get(1);
        this.sessionIntervalChannel = argumentChannels.get(2);
        this.enableDayDivChannel = argumentChannels.get(3);
        this.sessionStartEventChannel = argumentChannels.get(4);
        this.sessionEndEventChannel = argumentChannels.get(5);
        this.enableAttrDivChannel = argumentChannels.get(6);
        this.attrChannel = argumentChannels.get(7);
        this.calculateChannel = argumentChannels.get(8);
    }

    @Override
    public void processRow(BlockBuilder output, int frameStart, int frameEnd, int currentPosition) {
        if (startEventId == Integer.MIN_VALUE) {
            startEventId = (int)windowIndex.getLong(sessionStartEventChannel, 0);
            endEventId = (int)windowIndex.getLong(sessionEndEventChannel, 0);
            interval = (int)windowIndex.getLong(sessionIntervalChannel, 0);
            enableDayDiv = windowIndex.getLong(enableDayDivChannel, 0) == 1;
            enableAttrDivFlag = (byte)windowIndex.getLong(enableAttrDivChannel, 0);
            // Flag 0 turns attribute splitting off, 1 reads a double attribute, 2 a varchar one.
            Preconditions.checkArgument(enableAttrDivFlag == 0 || enableAttrDivFlag == 1 || enableAttrDivFlag == 2, "enableAttrDivFlag must in (0, 1, 2)");
            if (enableAttrDivFlag > 0) {
                readFunction = Utils.getAttrReadFunction(enableAttrDivFlag);
            }
        }

        int lastEventId;
        long lastEventTs;
        Object lastEventAttr;

        // Row 0 has no previous row, so the last-event values are zero and the current row is read
        // directly.
        if (currentPosition == 0) {
            lastEventId = 0;
            lastEventTs = 0;
            lastEventAttr = null;
            curEventId = (int)windowIndex.getLong(eventIdChannel, currentPosition);
            curEventTs = windowIndex.getLong(tsChannel, currentPosition);
            curEventAttr = Utils.getAttribute(enableAttrDivFlag, windowIndex, attrChannel, currentPosition, readFunction);
        } else {
            // Shift forward: the current row becomes the previous one, and the look-ahead from the
            // last call becomes current.
            lastEventId = curEventId;
            lastEventTs = curEventTs;
            lastEventAttr = curEventAttr;

            curEventId = nextEventId;
            curEventTs = nextEventTs;
            curEventAttr = nextEventAttr;
        }

        // The look-ahead is kept only so that it becomes the current row on the next call.
        if (currentPosition + 1 < windowIndex.size()) {
            nextEventId = (int)windowIndex.getLong(eventIdChannel, currentPosition+1);
            nextEventTs = windowIndex.getLong(tsChannel, currentPosition+1);
            nextEventAttr = Utils.getAttribute(enableAttrDivFlag, windowIndex, attrChannel, currentPosition+1, readFunction);
        } else {
            nextEventId = 0;
            nextEventTs = 0;
            nextEventAttr = null;
        }

        byte sessionDivType = Utils.getSessionDivType(
                interval,
                curEventTs,
                lastEventTs,
                enableDayDiv,
                startEventId,
                endEventId,
                curEventId,
                lastEventId,
                enableAttrDivFlag,
                curEventAttr,
                lastEventAttr);

        // divType -1 means the row continues the session. Row 0 of a partition always begins one,
        // whatever the previous partition left here.
        if (sessionDivType >= 0 || currentPosition == 0) {
            lastSessionStartPosition = currentPosition;
        }
        // For example, divTypes 0, -1, -1, 3 on rows 0 to 3 copy row 0's value to rows 0 to 2 and
        // row 3's value to row 3.
        windowIndex.appendTo(calculateChannel, lastSessionStartPosition, output);
    }
}
