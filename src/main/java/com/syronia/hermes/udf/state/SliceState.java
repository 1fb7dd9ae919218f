/*
 * The aggregations here treat a null slice as a group with no kept rows.
 */
package com.syronia.hermes.udf.state;

import io.airlift.slice.Slice;
import io.trino.spi.function.AccumulatorState;

/**
 * 所有aggregation共用的状态：一个Slice，Trino为它生成实现与序列化。
 */
public interface SliceState extends AccumulatorState {
    Slice getSlice();

    void setSlice(Slice value);
}
