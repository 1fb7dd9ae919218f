/*
 * Holds shared pieces for the aggregation classes. Event orders records by time and then by event
 * number. The constants give the empty-value hash as a double, a day in seconds and the byte width
 * of an int. Eight single-bit byte masks are built once when the class loads, and calMaxSteps uses
 * them to count the run of set flag bits from bit 0. The ArrayType fields are nested
 * array-of-array types over double, varchar and varbinary.
 */
package com.syronia.hermes.udf.aggregation;

import io.airlift.slice.Slices;
import io.trino.spi.type.ArrayType;
import io.trino.spi.type.DoubleType;
import io.trino.spi.type.VarbinaryType;
import io.trino.spi.type.VarcharType;

import java.util.ArrayList;
import java.util.List;

class AggreBase {
    //事件：发生时间与事件编号，先按时间再按编号排序
    static class Event implements Comparable<Event> {
        int xwhat;
        int xwhen;

        Event(int xwhen, int xwhat) {
            this.xwhen = xwhen;
            this.xwhat = xwhat;
        }

        /**
         * A null argument compares as 0 instead of throwing, so it sorts as equal. Two events with
         * the same xwhen and xwhat also compare as 0.
         */
        @Override
        public int compareTo(Event other) {
            if (other == null) {
                return 0;
            }
            if (this.xwhen > other.xwhen) {
                return 1;
            } else if (this.xwhen < other.xwhen) {
                return -1;
            } else {
                if (this.xwhat > other.xwhat) {
                    return 1;
                } else if (this.xwhat < other.xwhat) {
                    return -1;
                } else {
                    return 0;
                }
            }
        }
    }

    final static double HASH_INVALID = Slices.utf8Slice("(无值)").hashCode(); //无值对应的hashCode

    final static int ONE_DAY_SECONDS = 60 * 60 * 24;

    final static int INTEGER_LENGTH = 4; //Slice中一个int的字节数

    static List<Byte> bitByte = new ArrayList<>(); //每一位对应的单比特掩码

    static ArrayType doubleArrayType = new ArrayType(new ArrayType(DoubleType.DOUBLE));
    static ArrayType varcharArrayType = new ArrayType(new ArrayType(VarcharType.VARCHAR));
    static {
        // Builds the masks 1, 2, 4 … 64, then (byte)128, which is -128. In calMaxSteps the &
        // widens both operands to int, so a negative flag still matches bit 7, and a flag of -1
        // returns 8.
        for (int i = 0; i < 8; i++) {
            bitByte.add((byte) (1 << i));
        }
    }

    //从最低位起连续置位的位数
    static int calMaxSteps(byte eventsFlag) {
        // Example: flag 0b00001011 matches bits 0 and 1, stops at the clear bit 2 and returns 2. A
        // flag of 0 returns 0.
        int maxSteps = 0;
        for (byte bit : bitByte) {
            if ((eventsFlag & bit) != 0) {
                maxSteps += 1;
            } else {
                break;
            }
        }
        return maxSteps;
    }

    public static ArrayType varbinaryArrayType = new ArrayType(new ArrayType(VarbinaryType.VARBINARY));
}
