/*
 * Registers this plugin's SQL functions with Trino. getFunctions hands the engine a set of
 * annotated classes, and the engine builds the aggregation and window functions from them. The
 * classes come from two packages: the aggregation package and the window.dynamicsession package.
 * The set carries only class objects, so each class's own annotations fix its SQL name, argument
 * types, state and output. The plugin keeps no state of its own, and nothing here depends on the
 * order in which the engine calls it.
 */
package com.syronia.hermes.udf;

import com.syronia.hermes.udf.aggregation.ArrayFill;
import com.syronia.hermes.udf.aggregation.ArrayFillComplex;
import com.syronia.hermes.udf.aggregation.AttributionCount;
import com.syronia.hermes.udf.aggregation.AttributionCount2;
import com.syronia.hermes.udf.aggregation.AttributionCountComplex;
import com.syronia.hermes.udf.aggregation.ContiActiveCount;
import com.syronia.hermes.udf.aggregation.FunnelCount;
import com.syronia.hermes.udf.aggregation.FunnelCountComplex;
import com.syronia.hermes.udf.aggregation.FunnelCountComplexLarge;
import com.syronia.hermes.udf.aggregation.FunnelCountEa;
import com.syronia.hermes.udf.aggregation.FunnelCountSimple;
import com.syronia.hermes.udf.aggregation.IntervalCount;
import com.syronia.hermes.udf.aggregation.IntervalCountLarge;
import com.syronia.hermes.udf.aggregation.IntervalCountSimple;
import com.syronia.hermes.udf.aggregation.LossCount;
import com.syronia.hermes.udf.aggregation.MultipleEvents;
import com.syronia.hermes.udf.aggregation.PageAttentionSum;
import com.syronia.hermes.udf.aggregation.PageDepthCount;
import com.syronia.hermes.udf.aggregation.PageDepthSum;
import com.syronia.hermes.udf.aggregation.PageMaxDepthSum;
import com.syronia.hermes.udf.aggregation.PathCount;
import com.syronia.hermes.udf.aggregation.PathCountLarge;
import com.syronia.hermes.udf.aggregation.PathCountTopN;
import com.syronia.hermes.udf.aggregation.RetentionContiCount;
import com.syronia.hermes.udf.aggregation.RetentionCount;
import com.syronia.hermes.udf.aggregation.RetentionCount2;
import com.syronia.hermes.udf.aggregation.RetentionCountBak;
import com.syronia.hermes.udf.aggregation.RetentionCountBinary;
import com.syronia.hermes.udf.aggregation.RetentionCountBinary2;
import com.syronia.hermes.udf.aggregation.RetentionCountChnl;
import com.syronia.hermes.udf.aggregation.RetentionCountGrouping;
import com.syronia.hermes.udf.aggregation.RetentionCountMulti;
import com.syronia.hermes.udf.aggregation.RetentionCountSimple;
import com.syronia.hermes.udf.aggregation.RetentionCountSimple2;
import com.syronia.hermes.udf.aggregation.RetentionCountTotal;
import com.syronia.hermes.udf.aggregation.RetentionSmartTop;
import com.syronia.hermes.udf.aggregation.RetentionSmartTop2;
import com.syronia.hermes.udf.aggregation.RetentionSum;
import com.syronia.hermes.udf.aggregation.RetentionSumBinary;
import com.syronia.hermes.udf.aggregation.RetentionSumBinary2;
import com.syronia.hermes.udf.aggregation.RetentionSumConti;
import com.syronia.hermes.udf.aggregation.RetentionSumGrouping;
import com.syronia.hermes.udf.aggregation.RetentionSumSimple;
import com.syronia.hermes.udf.aggregation.RetentionSumSimple2;
import com.syronia.hermes.udf.aggregation.SmartMonitor;
import com.syronia.hermes.udf.aggregation.Version;
import com.syronia.hermes.udf.aggregation.Version2;
import com.syronia.hermes.udf.window.dynamicsession.DynamicSessionFunction;
import com.syronia.hermes.udf.window.dynamicsession.DynamicSessionStartAttrFunction;
import com.syronia.hermes.udf.window.dynamicsession.DynamicSessionStartAttrFunction2;
import com.google.common.collect.ImmutableSet;

import io.trino.spi.Plugin;

import java.util.Set;

/**
 * Implements the Trino SPI Plugin interface and overrides only getFunctions, so every other Plugin
 * hook keeps the interface default. The class declares no constructor, so it has just the implicit
 * public no-argument one and can be created without any setup.
 */
public class TrinoUdfPlugin implements Plugin {

    /**
     * Returns 50 classes, all of them imported above: 47 from the aggregation package and 3
     * dynamic-session window classes.
     */
    @Override
    public Set<Class<?>> getFunctions() {
        // ImmutableSet keeps insertion order and drops duplicates, so adding a class twice
        // registers it once, and callers cannot change the returned set. A new function class is
        // only reachable from SQL after it is added to this chain. Removing a line drops that
        // function the next time the plugin is loaded.
        return ImmutableSet.<Class<?>>builder().add(ArrayFill.class)
                .add(ArrayFillComplex.class)
                .add(FunnelCount.class)
                .add(FunnelCountComplex.class)
                .add(FunnelCountComplexLarge.class)
                .add(FunnelCountSimple.class)
                .add(PathCount.class)
                .add(Version.class)
                .add(Version2.class)
                .add(RetentionCount.class)
                .add(RetentionCountChnl.class)
                .add(PathCountTopN.class)
                .add(RetentionSmartTop.class)
                .add(RetentionSmartTop2.class)
                .add(PageDepthCount.class)
                .add(PageDepthSum.class)
                .add(PageMaxDepthSum.class)
                .add(LossCount.class)
                .add(IntervalCount.class)
                .add(IntervalCountSimple.class)
                .add(IntervalCountLarge.class)
                .add(AttributionCount.class)
                .add(AttributionCount2.class)
                .add(RetentionContiCount.class)
                .add(SmartMonitor.class)
                .add(PageAttentionSum.class)
                .add(MultipleEvents.class)
                .add(RetentionSum.class)
                .add(RetentionCount2.class)
                .add(RetentionCountBak.class)
                .add(RetentionSumSimple.class)
                .add(RetentionCountSimple.class)
                .add(RetentionCountTotal.class)
                .add(RetentionSumSimple2.class)
                .add(RetentionCountSimple2.class)
                .add(RetentionCountMulti.class)
                .add(RetentionSumConti.class)
                .add(RetentionCountGrouping.class)
                .add(RetentionSumGrouping.class)
                .add(ContiActiveCount.class)
                .add(AttributionCountComplex.class)
                .add(PathCountLarge.class)
                .add(FunnelCountEa.class)
                .add(DynamicSessionFunction.class)
                .add(DynamicSessionStartAttrFunction.class)
                .add(DynamicSessionStartAttrFunction2.class)
                .add(RetentionCountBinary.class)
                .add(RetentionSumBinary.class)
                .add(RetentionCountBinary2.class)
                .add(RetentionSumBinary2.class)
                .build();
    }
}
