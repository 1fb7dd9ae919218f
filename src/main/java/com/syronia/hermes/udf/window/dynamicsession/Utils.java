/*
 * Static helpers for the dynamic session window functions: the tests that decide where sessions
 * split, session id packing, and reading of the optional attribute. getSessionDivType judges a row
 * against its predecessor. The next* helpers and curEventIsEndEvent judge the current row against
 * its successor, so both sides must change together to keep start and end marks consistent.
 */
package com.syronia.hermes.udf.window.dynamicsession;

import io.trino.spi.function.WindowIndex;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Utils {

    public static String getDateString(long timeStamp) {
        // Formats in the JVM's default time zone, whereas the day split below counts whole days
        // since the epoch.
        return new SimpleDateFormat("yyyyMMdd").format(new Date(timeStamp));
    }


    public enum READ_FUNCTION {
        READ_DOUBLE,
        READ_SLICE
    }

    /**
     * Flag 1 reads the attribute as a double, flag 2 as a varchar; flag 0 (no attribute split)
     * never asks.
     */
    public static READ_FUNCTION getAttrReadFunction(byte enableAttrDivFlag) {
        // Any flag other than 1 yields READ_SLICE.
        if (enableAttrDivFlag == 1) {
            return READ_FUNCTION.READ_DOUBLE;
        } else {
            return READ_FUNCTION.READ_SLICE;
        }
    }

    /**
     * 86400000, small enough for an int.
     */
    static final int ONE_DAY_MILLISECONDS = 24 * 60 * 60 * 1000;

    public static boolean nextEventSatisfiedAttrDiv(byte enableAttrDivFlag, Object curEventAttr, Object nextEventAttr) {
        if (enableAttrDivFlag > 0) {
            // Two null attributes count as equal. A null against a value, either way round,
            // splits, since equals(null) is false.
            if (curEventAttr == null && nextEventAttr == null) {
                return false;
            }
            if (curEventAttr == null || !curEventAttr.equals(nextEventAttr)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isLatestEventInWindow(long nextEventTs) {
        // 0 is the value processRow sets when no row follows.
        if (nextEventTs == 0) {
            return true;
        }
        return false;
    }

    public static boolean nextEventSatisfiedDateDiv(boolean enableDayDiv, long curEventTs, long nextEventTs) {
        // Integer division gives a day number since the epoch: 86399999 and 86400000 fall on days
        // 0 and 1, so they split.
        if (enableDayDiv && (curEventTs / ONE_DAY_MILLISECONDS != nextEventTs / ONE_DAY_MILLISECONDS)) {
            return true;
        }
        return false;
    }

    public static boolean nextEventIsStartEvent(int startEventId, int nextEventId) {
        if (startEventId >= 0) {
            if (nextEventId == startEventId) {
                return true;
            }
        }
        return false;
    }

    public static boolean curEventIsEndEvent(int endEventId, int curEventId) {
        if (endEventId >= 0) {
            if (curEventId == endEventId) {
                return true;
            }
        }
        return false;
    }

    public static boolean nextEventExceedInterval(long interval, long curEventTs, long nextEventTs) {
        if (interval >= 0) {
            // A gap equal to the interval already splits: interval 1800000 with a gap of 1800000
            // returns true.
            if ((nextEventTs - curEventTs) >= interval) {
                return true;
            }
        }
        return false;
    }

    public static byte getSessionDivType(long interval,
                                         long curEventTs,
                                         long lastEventTs,
                                         boolean enableDayDiv,
                                         int startEventId,
                                         int endEventId,
                                         int curEventId,
                                         int lastEventId,
                                         byte enableAttrDivFlag,
                                         Object curEventAttr,
                                         Object lastEventAttr) {

        // Tests run in a fixed order and the first match wins, so a row that both exceeds the
        // interval and changes day reports 0, not 1.
        if (interval >= 0) {
            if ((curEventTs - lastEventTs) >= interval) {
                return 0;
            }
        }

        if (enableDayDiv && (curEventTs / ONE_DAY_MILLISECONDS != lastEventTs / ONE_DAY_MILLISECONDS)) {
            return 1;
        }

        if (startEventId >= 0) {
            if (curEventId == startEventId) {
                return 2;
            }
        }

        if (endEventId >= 0) {
            // The end event closes its session, so the split is reported on the row after it.
            if (lastEventId == endEventId) {
                return 3;
            }
        }

        if (enableAttrDivFlag > 0) {
            if (lastEventAttr == null && curEventAttr == null) {
                return -1;
            } else if (lastEventAttr == null || !lastEventAttr.equals(curEventAttr)) {
                return 4;
            }
        }

        return -1;
    }

    // upper bits: low 35 bits of the timestamp; lower 29 bits: low bits of the distinct id
    public static long getNewSessionId(long curEventTs, long curDistinctId) {
        // 35 timestamp bits shifted by 29 fill all 64 bits, so the id can be negative.
        long sessionId = (curEventTs & 0x7FFFFFFFFL) << 29;
        sessionId |= (curDistinctId & 0x1FFFFFFFL);
        return sessionId;
    }

    public static Object getAttribute(byte enableAttrDivFlag, WindowIndex index, int channel, int position, READ_FUNCTION function) {
        // Returns null for flag 0 and for a SQL null. Doubles come back boxed, so equals compares
        // Double values.
        if (enableAttrDivFlag > 0) {
            if (index.isNull(channel, position)) {
                return null;
            }
            switch (function) {
                case READ_DOUBLE:
                    return index.getDouble(channel, position);
                case READ_SLICE:
                    return index.getSlice(channel, position);
            }
        }
        return null;
    }
}
