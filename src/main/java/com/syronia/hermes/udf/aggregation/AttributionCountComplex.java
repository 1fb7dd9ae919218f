/*
 * Aggregates event rows into attribution results. Each input call appends compact binary records
 * to a growing slice behind a 13-byte header: the time and event kind, plus an optional value,
 * link attributes and group hash. Combine concatenates partial slices, and output decodes them
 * into Attrevent objects. Output walks the events from newest to oldest: each target event opens a
 * path, preceding events activate paths, and paths take the keys of attributed events that fall
 * within the window. Each path's value is then split among its keys according to the header's
 * mode. Per-key counts, conversions and credited value are emitted as rows of doubles.
 */
package com.syronia.hermes.udf.aggregation;

import com.syronia.hermes.udf.state.SliceState;
import com.google.common.collect.ImmutableList;

import io.airlift.slice.Slice;
import io.airlift.slice.Slices;
import io.trino.spi.PageBuilder;
import io.trino.spi.block.Block;
import io.trino.spi.block.BlockBuilder;
import io.trino.spi.function.AggregationFunction;
import io.trino.spi.function.CombineFunction;
import io.trino.spi.function.InputFunction;
import io.trino.spi.function.OutputFunction;
import io.trino.spi.function.SqlType;
import io.trino.spi.type.DoubleType;
import io.trino.spi.type.IntegerType;
import io.trino.spi.type.StandardTypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

@AggregationFunction("attribution_count")
public class AttributionCountComplex extends AggreBaseLarge
{

    /**
     * Header layout: byte 0 mode, 1 aggtype, 2 link_attr_symbol, 3 group_attrIndex, bytes 4 to 11
     * the window as a long, byte 12 the number of link attributes; records start right after it.
     */
    private static final int FLAG_LENGTH = 13;
    private static final String DELIMITER = "##";

    /**
     * One decoded record. trigger starts as TARGETEVENT when the path this target opens still
     * needs a preceding event, and becomes BEFOREEVENT once a matching preceding event activates
     * it.
     */
    private static class Attrevent extends EventLarge {
        double attrvalue;
        List<Double> linkAttr;
        double attrHash;
        int trigger;

        Attrevent(long xwhen, int xwhat, double attrvalue, List<Double> linkAttr, double attrHash, int trigger) {
            super(xwhen, xwhat);
            this.attrvalue = attrvalue;
            this.linkAttr = linkAttr;
            this.attrHash = attrHash;
            this.trigger = trigger;
        }

        @Override
        public int compareTo(EventLarge o) {
            if (o == null) {
                return 0;
            }
            if(this.xwhen < o.xwhen) {
                return 1;
            } else if (this.xwhen > o.xwhen) {
                return -1;
            }
            if(this.xwhat < o.xwhat) {
                return 1;
            } else if (this.xwhat > o.xwhat) {
                return -1;
            }
            return 0;
        }
    }

    /**
     * Hash of a fixed label; a preceding event whose link attribute at position j equals this hash
     * never matches a path on that position.
     */
    private static final double HASH_INVALID =  Slices.utf8Slice("无关联").hashCode();
    private static final double HASH_DEFAULT =  Slices.utf8Slice("(无值)").hashCode();
    private static final int TARGETEVENT = 0;
    private static final int BEFOREEVENT = 1;
    private static final int ATTRIBUTEDEVENT = 2;

    @InputFunction
    public static void input(SliceState state,
                             @SqlType("array(integer)") Block index,
                             @SqlType(StandardTypes.BIGINT) long time,
                             @SqlType(StandardTypes.BIGINT) long windows,
                             @SqlType(StandardTypes.INTEGER) long mode,
                             @SqlType(StandardTypes.INTEGER) long aggtype,
                             @SqlType(StandardTypes.DOUBLE) double attrvalue,
                             @SqlType(StandardTypes.INTEGER) long link_attr_symbol,
                             @SqlType("array(double)") Block link_attr_array,
                             @SqlType(StandardTypes.INTEGER) long group_attrIndex,
                             @SqlType(StandardTypes.DOUBLE) double attrHash
                             ) {

        if (time < 0) { //排除非法入参
            return;
        }
        Slice slice = state.getSlice();
        int symbolNum = link_attr_array.getPositionCount(); //关联属性ID/关联属性值边数上限
        // The header is written only by the first call per state, so mode, aggtype and the other
        // settings passed to later calls are ignored and must be constant within a group.
        if (slice == null) {
            //符号位  是否维护sum值
            int length = FLAG_LENGTH;
            slice = Slices.allocate(length);
            slice.setByte(0, (int) mode);
            slice.setByte(1, (int) aggtype);
            slice.setByte(2, (int) link_attr_symbol);
            slice.setByte(3, (int) group_attrIndex);
            slice.setLong(4, windows); // 规则最大窗口时长 long
            // Stored in a single byte and read back with getByte, so the number of link attributes
            // must fit in one byte.
            slice.setByte(12, symbolNum); // 关联属性边数限制 int
            state.setSlice(slice);
        }

        for (int i = 0; i < index.getPositionCount(); i++) {
            if (IntegerType.INTEGER.getLong(index, i) < 0) { //排除非法入参
                continue;
            }
            int ids = (int) IntegerType.INTEGER.getLong(index, i);
            // Re-read on every pass because each iteration replaces the state slice with a larger
            // copy.
            slice = state.getSlice();
            int length = slice.length();
            // xwhen 8 bytes 一定有值
            length += 8;
            // These three size conditions must match the write conditions below and the read
            // conditions in output exactly, or every later record is decoded at the wrong offset.
            if (aggtype >= 1 && ids == TARGETEVENT) {
                //存储attrvalue 只有在目标事件维护
                length += 8;
            }
            if ((ids == TARGETEVENT || ids == BEFOREEVENT) && link_attr_symbol >= 2) {
                // link_attr 只有在目标事件与之前事件维护
                length += 8 * symbolNum;
            }
            if (ids >= ATTRIBUTEDEVENT && group_attrIndex >= 1 ) {
                // attrHash 只有在归因事件维护
                length += 8;
            }
            Slice newSlice = Slices.allocate(length);
            newSlice.setBytes(0, slice);

            // xwhen 与 ids 状态位[一定维护]
            int loc = slice.length();

            // Time and kind share one long: time 1700 with ids 3 gives 170003, which output splits
            // into 170003 / 100 = 1700 and 170003 % 100 = 3, so ids must stay below 100.
            long xwhenXwhat = time * 100 + ids;
            newSlice.setLong(loc, xwhenXwhat);
            loc += 8;

            if (aggtype >= 1 && ids == TARGETEVENT) {
                //存储attrvalue 只有在目标事件维护
                newSlice.setDouble(loc, attrvalue);
                loc += 8;
            }

            if ((ids == TARGETEVENT || ids == BEFOREEVENT) && link_attr_symbol >= 2) {
                // link_attr 只有在目标事件与之前事件维护
                for (int j = 0; j < symbolNum; j++) {
                    double linkAttr = DoubleType.DOUBLE.getDouble(link_attr_array, j);
                    newSlice.setDouble(loc, linkAttr);
                    loc += 8; //8 bytes
                }
            }

            // Last field of the record, so loc is not advanced after it.
            if (ids >= ATTRIBUTEDEVENT && group_attrIndex >= 1 ) {
                //存储 attr分组求和 的类型  只有在归因事件维护
                newSlice.setDouble(loc, attrHash);
            }
            state.setSlice(newSlice);

        }
    }

    //处理分布式计算的合并问题
    @CombineFunction
    public static void combine(SliceState state,
                               SliceState otherState) {
        // 分布式计算的中间值
        Slice slice = state.getSlice();
        Slice otherSlice = otherState.getSlice();
        if (slice == null) {
            state.setSlice(otherSlice);
        } else {
            // Keeps this state's header and appends only the other side's records; all records are
            // later decoded with this header's settings, so both sides must agree on them.
            Slice newSlice = Slices.allocate(slice.length() + otherSlice.length() - FLAG_LENGTH);
            newSlice.setBytes(0, slice);
            newSlice.setBytes(slice.length(), otherSlice, FLAG_LENGTH, otherSlice.length() - FLAG_LENGTH); //跳过前FLAG_LENGTH长度
            state.setSlice(newSlice);
        }
    }


    @OutputFunction("array(array(double))") //dimension, groupindex, 目标事件个数, 归因事件个数，归因值
    public static void output(SliceState state,
                              BlockBuilder out) throws Exception{

        Slice slice = state.getSlice();
        if (slice == null) {
            out.appendNull();
            return;
        }
        int len = slice.length() ;
        int mode = slice.getByte(0);
        int aggtype = slice.getByte(1);
        int link_attr_symbol= slice.getByte(2);
        int group_attrIndex = slice.getByte(3);

        long windows = slice.getLong(4);
        int symbolNum = slice.getByte(12);
        // With link_attr_symbol 0 every path is active at once; otherwise a path waits for a
        // preceding event.
        int trigger = (link_attr_symbol > 0) ? TARGETEVENT : BEFOREEVENT; //无附加条件时第一个触发的为待归因事件

        List<Attrevent> eventHeap = new ArrayList<>();
        int index = FLAG_LENGTH;
        // Decodes records in the same order and under the same conditions input wrote them;
        // attrvalue defaults to 1, so with aggtype 0 each target counts as one.
        while (index < len) {
            long xwhenXwhat = slice.getLong(index);
            int xwhat = (int)(xwhenXwhat % 100); // 哪一个事件id
            index += 8;

            double attrvalue = 1D;
            List<Double> linkAttr = new ArrayList<>();
            double attrHash = -1D;

            if (aggtype >= 1 && xwhat == TARGETEVENT) {
                // 只有在目标事件维护
                attrvalue = slice.getDouble(index);
                index += 8;
            }
            if ((xwhat == TARGETEVENT || xwhat == BEFOREEVENT) && link_attr_symbol >= 2) {
                // 存在关联属性，保存 link_attr
                for (int i = 0; i < symbolNum; i++) {
                    linkAttr.add(slice.getDouble(index));
                    index += 8;
                }
            }
            if (xwhat >= ATTRIBUTEDEVENT && group_attrIndex >= 1) {
                // 归因事件 存储 attr分组求和 的类型  只有在归因事件维护
                attrHash = slice.getDouble(index);
                index += 8;
            }

            // 添加到完整事件中
            Attrevent ae = new Attrevent(xwhenXwhat / 100, (int) (xwhenXwhat % 100), attrvalue, linkAttr, attrHash, trigger);
            eventHeap.add(ae);
        }

        //排序 eventHeap  按时间降序排列 从新到老
        eventHeap = eventHeap.stream().sorted().collect(Collectors.toList());
        List<List<String>>  pathList = new ArrayList<>();
        List<Attrevent>  pathEventList = new ArrayList<>();
        List<String>  attrPathList = new ArrayList<>();
        // Per key: [0] attributed-event occurrences, [1] conversions, [2] credited value.
        Map<String, Double[]>  reval_map = new HashMap<>();
        int filter = 0; //此下标之前的路径已超出窗口

        for (Attrevent event : eventHeap) {
            // pathList and pathEventList are parallel, with index i holding the i-th newest target
            // event; every path starts with the marker "0".
            if (event.xwhat == TARGETEVENT) {
                // 注意保存顺序是降序 从新到老
                pathEventList.add(event);
                List<String> tmp = new ArrayList<>();
                tmp.add("0");
                pathList.add(tmp);

            } else if (event.xwhat == BEFOREEVENT && link_attr_symbol == 1) {
                // 若存在有效before事件， 更新pathList中归因事件begineventid
                for (int i = filter; i <  pathList.size() ; i++) {
                    pathEventList.get(i).trigger = BEFOREEVENT;
                }

            } else if (event.xwhat == BEFOREEVENT && link_attr_symbol == 2) {
                // 更新路径同时，比较关联属性，若相等则更新路径
                for (int i = filter; i <  pathList.size() ; i++) {
                    for (int j = 0; j < symbolNum; j++) {
                        // 当前算子使用的关联属性不可用时跳过
                        if (event.linkAttr.get(j) != HASH_INVALID
                                && Objects.equals(pathEventList.get(i).linkAttr.get(j), event.linkAttr.get(j))) {
                            pathEventList.get(i).trigger = BEFOREEVENT;
                        }
                    }
                }

            } else if (event.xwhat >= ATTRIBUTEDEVENT  ) {
                // xwhat 为归因事件发生
                // 更新平台 平台分组求和
                String key = (group_attrIndex > 0) ? event.xwhat +  DELIMITER + event.attrHash :String.valueOf(event.xwhat);

                if (!reval_map.containsKey(key)) {
                    reval_map.put(key, new Double[]{0D,0D, 0D});
                }
                // Counted for every attributed event, even one that joins no path.
                reval_map.get(key)[0]++;

                // Makes conversions ([1]) rise once per attributed event, even when it joins
                // several paths.
                boolean findContinueless = true;
                for (int i = filter; i < pathList.size(); i++) {
                    if (pathEventList.get(i).trigger != TARGETEVENT) { // 分支路径存在前驱事件 && 前驱事件有效
                        // Lower indices are newer targets with larger gaps, and later events are
                        // older, so once path i is outside the window, paths 0 to i stay outside
                        // and filter moves past them.
                        if (pathEventList.get(i).xwhen - event.xwhen > windows) {
                            // 发生时间太早
                            filter = i + 1;
                        } else {
                            //满足被归因事件后 将trigger更新、
                            if (findContinueless == true) {
                                reval_map.get(key)[1]++; //只发生在多连续前驱事件情况下  转化次数 ++
                                findContinueless = false;
                            }
                            pathList.get(i).add(key); // 存在归因事件
                            // With link_attr_symbol 0 the path stays active; otherwise it needs a
                            // fresh preceding event before it can take another attributed event.
                            pathEventList.get(i).trigger = (link_attr_symbol == 0) ? BEFOREEVENT : TARGETEVENT; //产生一单转化 且当前条件前驱事件  则清除前继事件  否则还原需要前驱事件
                        }
                    }
                }

            }
        }
        //PathList 最新时间在0 位置

        // 遍历归因
        int pathI = 0 ;
        for (int i = 0; i < pathEventList.size(); i++) {
            // Only the marker is present, so the target had no attributed event and its whole
            // value goes to key "0" with one count and one conversion.
            if (pathList.get(i).size() == 1) {
                // 目标事件成为首事件
                String  key = "0" ;
                if (!reval_map.containsKey(key)) {
                    reval_map.put(key, new Double[]{0D,0D, 0D});
                }
                reval_map.get(key)[0]++;
                reval_map.get(key)[1]++;
                reval_map.get(key)[2] += pathEventList.get(i).attrvalue;
            } else {
                int ai = 1;
                attrPathList = pathList.get(i) ;
                // Keys were appended newest first, so after the marker is removed, index 0 is the
                // touch closest to the target and pathI - 1 is the earliest.
                pathI = pathList.get(i).size() - 1; //pathList 降序排列 归因按照升序排列
                attrPathList.remove(0); //首位永远为0 是目标事件 无须归因
                switch (mode) {
                    // Mode 0 credits the earliest attributed event on the path.
                    case 0:
                        // 首次归因
                        reval_map.get(attrPathList.get(pathI - 1))[2] += ai * pathEventList.get(i).attrvalue;
                        break;
                    // Mode 1 credits the latest attributed event.
                    case 1:
                        reval_map.get(attrPathList.get(0))[2] += ai * pathEventList.get(i).attrvalue;
                        break;
                    case 2:
                        // 平权
                        for (String attr : attrPathList) {
                            reval_map.get(attr)[2] += ai * pathEventList.get(i).attrvalue / pathI;
                        }
                        break;
                    case 3:
                        // u型
                        if (pathI <= 2) {
                            reval_map.get(attrPathList.get(0))[2] += 0.5 * pathEventList.get(i).attrvalue;
                            reval_map.get(attrPathList.get(pathI - 1))[2] += 0.5 * pathEventList.get(i).attrvalue;
                        } else {
                            for (int t = 0; t < pathI; t++) {
                                if (t == 0 || t == pathI - 1) {
                                    reval_map.get(attrPathList.get(t))[2] += 0.4 * pathEventList.get(i).attrvalue;
                                } else {
                                    reval_map.get(attrPathList.get(t))[2] += (1 - 0.4 * 2) * pathEventList.get(i).attrvalue / (pathI - 2);
                                }
                            }
                        }
                        break;
                    case 4:
                        // 越近权重越高
                        int x =  IntStream.range(1, pathI + 1).sum();
                        double weight = pathI;
                        for (String attr : attrPathList) {
                            reval_map.get(attr)[2] += weight * pathEventList.get(i).attrvalue / x;
                            weight--;
                        }
                    default:
                        break;
                }
            }
        }
        // Builds one array(array(double)) entry in a scratch page and copies it into out. Each row
        // is [kind, group hash or -1, count, conversions, value], and key "0" gives kind 0 with
        // -1. Row order follows HashMap iteration and is unspecified.
        PageBuilder pageBuilder = new PageBuilder(ImmutableList.of(doubleArrayType));

        BlockBuilder blockBuilder = pageBuilder.getBlockBuilder(0);
        BlockBuilder entryBuilder = blockBuilder.beginBlockEntry();
        for (String key:  reval_map.keySet()) {
            BlockBuilder rowBuilder = entryBuilder.beginBlockEntry();
            DoubleType.DOUBLE.writeDouble(rowBuilder, Double.valueOf(key.split(DELIMITER) [0]) );
            DoubleType.DOUBLE.writeDouble(rowBuilder, key.split(DELIMITER).length >= 2 ? Double.valueOf(key.split(DELIMITER) [1]) : -1D );
            DoubleType.DOUBLE.writeDouble(rowBuilder, reval_map.get(key)[0]);
            DoubleType.DOUBLE.writeDouble(rowBuilder, reval_map.get(key)[1]);
            DoubleType.DOUBLE.writeDouble(rowBuilder, reval_map.get(key)[2]);
            entryBuilder.closeEntry();
        }
        blockBuilder.closeEntry();

        pageBuilder.declarePosition();
        doubleArrayType.writeObject(out, doubleArrayType.getObject(blockBuilder,blockBuilder.getPositionCount()-1));

    }



}
