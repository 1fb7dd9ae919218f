/*
 * Labels each row of a partition with its session as a 19-byte varbinary. Sessions are split on a
 * time gap, a change of day, start and end event ids, or a change of attribute. processRow must
 * see rows in order from position 0, because it keeps the current and next rows in fields and
 * shifts them forward one step per call instead of re-reading them. Utils.getSessionDivType
 * compares the current row with the previous one to decide whether a session begins at this row.
 * isLatestEventInSession applies matching tests to the current and next rows to decide whether the
 * session ends here.
 */
package com.syronia.hermes.udf.window.dynamicsession;

import com.google.common.base.Preconditions;

import io.airlift.slice.Slice;
import io.airlift.slice.Slices;
import io.trino.spi.block.BlockBuilder;
import io.trino.spi.function.ValueWindowFunction;
import io.trino.spi.function.WindowFunctionSignature;
import io.trino.spi.function.WindowFunctionSignatures;
import io.trino.spi.type.VarbinaryType;

import java.util.List;

@WindowFunctionSignatures(
        {
                // The two signatures differ only in the attribute's type: the double form goes
                // with attribute split flag 1 and the varchar form with flag 2.
                @WindowFunctionSignature(name="dynamic_session", returnType = "varbinary", argumentTypes = {"bigint", "integer", "bigint", "integer", "integer", "integer", "integer", "integer", "double"}),
                @WindowFunctionSignature(name="dynamic_session", returnType = "varbinary", argumentTypes = {"bigint", "integer", "bigint", "integer", "integer", "integer", "integer", "integer", "varchar"})
        })
public class DynamicSessionFunction extends ValueWindowFunction {

    private final int tsChannel;
    private final int eventIdChannel;
    private final int sessionIntervalChannel;
    private final int enableDayDivChannel;
    private final int sessionStartEventChannel;
    private final int sessionEndEventChannel;
    private final int enableAttrDivChannel;
    private final int distinctIdChannel;
    private final int attrChannel;

    // State of the row at currentPosition, carried over from the previous call's look-ahead; the
    // next* fields hold the row after it.
    private int curEventId;
    private long curEventTs;
    private Object curEventAttr;

    private int nextEventId;
    private long nextEventTs;
    private Object nextEventAttr;

    // Integer.MIN_VALUE on startEventId marks that the parameters have not yet been read; once
    // they are set, later rows and partitions of this instance reuse them.
    private int startEventId = Integer.MIN_VALUE;
    private int endEventId = Integer.MIN_VALUE;
    private int interval = Integer.MIN_VALUE;
    private boolean enableDayDiv;
    private byte enableAttrDivFlag;
    // Session id of the previous row, reused while rows continue one session.
    private long lastSessionId;

    // Stays null when attribute splitting is off, and Utils.getAttribute then never reads it.
    private Utils.READ_FUNCTION readFunction;


    public DynamicSessionFunction(List<Integer> argumentChannels) {
        Preconditions.checkArgument(argumentChannels.size() == 9, "arguments size must be 9");
        // Argument order is distinct id, event id, timestamp, interval, day flag, start event id,
        // end event id, attribute flag, attribute.
        this.distinctIdChannel = argumentChannels.get(0);
        this.eventIdChannel = argumentChannels.get(1);
        this.tsChannel = argumentChannels.get(2);
        this.sessionIntervalChannel = argumentChannels.get(3);
        this.enableDayDivChannel = argumentChannels.get(4);
        this.sessionStartEventChannel = argumentChannels.get(5);
        this.sessionEndEventChannel = argumentChannels.get(6);
        this.enableAttrDivChannel = argumentChannels.get(7);
        this.attrChannel = argumentChannels.get(8);
    }

    @Override
    public void processRow(BlockBuilder output, int frameStart, int frameEnd, int currentPosition) {
        if (startEventId == Integer.MIN_VALUE) {
            // Settings come from row 0 only. A negative interval, start id or end id turns that
            // test off, and only a day flag of exactly 1 enables day splitting.
            startEventId = (int)windowIndex.getLong(sessionStartEventChannel, 0);
            endEventId = (int)windowIndex.getLong(sessionEndEventChannel, 0);
            interval = (int)windowIndex.getLong(sessionIntervalChannel, 0);
            enableDayDiv = windowIndex.getLong(enableDayDivChannel, 0) == 1;
            enableAttrDivFlag = (byte)windowIndex.getLong(enableAttrDivChannel, 0);
            // Flag 0 turns attribute splitting off. readFunction then stays null and getAttribute
            // returns null for every row. Flag 1 reads a double attribute, flag 2 a varchar one.
            Preconditions.checkArgument(enableAttrDivFlag == 0 || enableAttrDivFlag == 1 || enableAttrDivFlag == 2, "enableAttrDivFlag must in (0, 1, 2)");
            if (enableAttrDivFlag > 0) {
                readFunction = Utils.getAttrReadFunction(enableAttrDivFlag);
            }
        }

        int lastEventId;
        long lastEventTs;
        Object lastEventAttr;

        // Row 0 has no previous row, so the last-event values are zero and the current row is read
        // directly, since no look-ahead exists yet.
        if (currentPosition == 0) {
            lastEventId = 0;
            lastEventTs = 0;
            lastEventAttr = null;
            curEventId = (int)windowIndex.getLong(eventIdChannel, currentPosition);
            curEventTs = windowIndex.getLong(tsChannel, currentPosition);
            curEventAttr = Utils.getAttribute(enableAttrDivFlag, windowIndex, attrChannel, currentPosition, readFunction);
        } else {
            // Later rows shift forward: the old current row becomes the previous one, and the
            // look-ahead read on the last call becomes current.
            lastEventId = curEventId;
            lastEventTs = curEventTs;
            lastEventAttr = curEventAttr;

            curEventId = nextEventId;
            curEventTs = nextEventTs;
            curEventAttr = nextEventAttr;
        }

        if (currentPosition + 1 < windowIndex.size()) {
            nextEventId = (int)windowIndex.getLong(eventIdChannel, currentPosition+1);
            nextEventTs = windowIndex.getLong(tsChannel, currentPosition+1);
            nextEventAttr = Utils.getAttribute(enableAttrDivFlag, windowIndex, attrChannel, currentPosition+1, readFunction);
        } else {
            // Past the partition end the next timestamp is 0, which isLatestEventInSession treats
            // as the end of the window.
            nextEventId = 0;
            nextEventTs = 0;
            nextEventAttr = null;
        }

        // Returns -1 when the row continues the previous session, otherwise 0 to 4 for the first
        // test that split it.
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
        // Row 0 of a partition always begins a session: this instance also serves other partitions.
        byte isFirstEvent = sessionDivType == -1 && currentPosition > 0 ? (byte) 0 : (byte) 1;
        // A new id mixes the row's timestamp with its distinct id; for example, ts 5 and id 3 give
        // (5 << 29) | 3 = 2684354563.
        long sessionId = sessionDivType == -1 && currentPosition > 0 ? lastSessionId : Utils.getNewSessionId(curEventTs, windowIndex.getLong(distinctIdChannel, currentPosition));
        lastSessionId = sessionId;
        byte isEndEvent = isLatestEventInSession() ? (byte) 1: (byte) 0;
        // Gap to the next row inside the session, for example 4000 - 1000 = 3000 ms, and 0 on a
        // session's last row.
        long sessionTime = isLatestEventInSession() ? 0 : (nextEventTs - curEventTs);

        writeSessionInfo(output, sessionDivType, isFirstEvent, isEndEvent, sessionTime, sessionId);
    }

    // True when there is no next row, or when the next row would open a new session by gap, day,
    // start event or attribute, or when the current row is the end event.
    private boolean isLatestEventInSession() {
        if ((Utils.nextEventExceedInterval(interval, curEventTs, nextEventTs))
                || (Utils.isLatestEventInWindow(nextEventTs))
                || (Utils.nextEventSatisfiedDateDiv(enableDayDiv, curEventTs, nextEventTs))
                || (Utils.nextEventIsStartEvent(startEventId, nextEventId))
                || (Utils.curEventIsEndEvent(endEventId, curEventId))
                || Utils.nextEventSatisfiedAttrDiv(enableAttrDivFlag, curEventAttr, nextEventAttr)) {
            return true;
        } else {
            return false;
        }
    }

    // layout: divType(1) | isFirst(1) | isEnd(1) | sessionTime(8) | sessionId(8)
    private void writeSessionInfo(BlockBuilder output, byte sessionDivType, byte isFirstEvent, byte isEndEvent, long sessionTime, long sessionId) {
        // Offsets 3 and 11 follow from the three one-byte fields and the first 8-byte long, 19
        // bytes in all.
        Slice slice = Slices.allocate(19);
        slice.setByte(0, sessionDivType);
        slice.setByte(1, isFirstEvent);
        slice.setByte(2, isEndEvent);
        slice.setLong(3, sessionTime);
        slice.setLong(11, sessionId);
        VarbinaryType.VARBINARY.writeSlice(output, slice);
    }

}
