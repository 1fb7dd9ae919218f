/*
 * Long-step counterpart of AggreBase. EventLarge keeps the same time-then-number order but holds a
 * long time. The day constant is in milliseconds, and the masks are ints instead of bytes.
 * calMaxSteps reads the byte as an unsigned value from 0 to 255 before it counts the run of set
 * bits from bit 0.
 */
package com.syronia.hermes.udf.aggregation;

import io.airlift.slice.Slices;
import io.trino.spi.type.ArrayType;
import io.trino.spi.type.DoubleType;
import io.trino.spi.type.VarcharType;

import java.util.ArrayList;
import java.util.List;

/**
 * 用于继承，长步数的aggregation方法中的一些公用实现。
 */
class AggreBaseLarge {
    //事件：发生时间与事件编号，先按时间再按编号排序
    static class EventLarge implements Comparable<EventLarge> {
        int xwhat;
        long xwhen;

        EventLarge(long xwhen, int xwhat) {
            this.xwhen = xwhen;
            this.xwhat = xwhat;
        }

        /**
         * As in Event, a null argument compares equal and does not throw.
         */
        @Override
        public int compareTo(EventLarge other) {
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

    /**
     * 60 * 60 * 24 * 1000 = 86,400,000, which still fits in an int.
     */
    final static int ONE_DAY_MILLISECONDS = 60 * 60 * 24 * 1000;

    final static int iterNum = 127;
    static List<Integer> bitByte = new ArrayList<>(); //每一位对应的单比特掩码

    static ArrayType doubleArrayType = new ArrayType(new ArrayType(DoubleType.DOUBLE));
    static ArrayType varcharArrayType = new ArrayType(new ArrayType(VarcharType.VARCHAR));
    static {
        // calMaxSteps stops at the first clear bit, and a byte masked with 0xFF has no bits above
        // bit 7. So at most the first nine masks in this list are ever read.
        for (int i = 0; i < iterNum; i++) {
            bitByte.add(1 << i);
        }
    }

    //从最低位起连续置位的位数
    static int calMaxSteps(byte eventsFlag) {
        int maxSteps = 0;
        // eventsFlag is masked to its 8 bits, so bit 7 is not sign-extended into higher masks and
        // a full byte gives 8.
        for (int bit : bitByte) {
            if ((eventsFlag & 0xFF & bit) != 0) {
                maxSteps += 1;
            } else {
                break;
            }
        }
        return maxSteps;
    }
}
