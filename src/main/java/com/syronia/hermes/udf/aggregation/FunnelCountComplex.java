/*
 * Implements the funnel_count aggregation, which packs every matching event of a group into one
 * growable byte slice and, at output, rebuilds funnel paths and reports each day's best path. The
 * input function appends fixed-layout records after a 21-byte header, and the combine function
 * concatenates the record areas of two partial states. The output function decodes the records,
 * sorts them, grows paths from each step-0 event inside the time window, and picks one path per
 * day with isBetterPath. In thread mode it first trims each path to a link-consistent chain with
 * cutToBest.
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 漏斗分析
 */
@AggregationFunction("funnel_count")
public class FunnelCountComplex extends AggreBase {

    /**
     * Header size and the first record offset: int used-bytes at 0, step mask byte at 4, maxSteps
     * at 5, link, filter and group flags at 6 to 8, windows int at 9, dayLength int at 13, event
     * count int at 17.
     */
    private static final int FLAG_LENGTH = 21;
    /**
     * Initial capacity of a fresh state slice; input doubles it whenever the records no longer
     * fit.
     */
    private final static int SLICE_BASE_LENGTH = 64;

    /**
     * One decoded record: time, step number, and the optional link value, filter byte and group
     * value, which default to HASH_INVALID or -1 when the slice omits them.
     */
    private static class FunnelEvent extends Event{
        double linkAttr;
        int filter;
        double groupAttr;
        FunnelEvent(int xwhen, int xwhat, double linkAttr, int filter, double groupAttr){
            super(xwhen, xwhat);
            this.linkAttr = linkAttr;
            this.filter = filter;
            this.groupAttr = groupAttr;
        }

        @Override
        public String toString() {
            return "{" + xwhen + "," + xwhat + "," + linkAttr + "}";
        }
    }

    /**
     * Each non-negative value in indexList produces one record, so one row can enter several
     * steps. Every record uses the same xwhen and groupAttr, plus the element of linkAttrList and
     * filterList at the same list position.
     */
    @InputFunction
    public static void input(SliceState state, @SqlType("array(integer)") Block indexList,
                             @SqlType("integer") long linkAttrSymbol, @SqlType("array(double)") Block linkAttrList,
                             @SqlType("integer") long filterSymbol, @SqlType("array(integer)") Block filterList,
                             @SqlType("integer") long xwhen, @SqlType("integer") long windows,
                             @SqlType("integer") long dayLength,
                             @SqlType("integer") long groupAttrIndex, @SqlType("double") double groupAttr){
        // Rows with a negative time add nothing; if the state is still null, the output then
        // returns null.
        if (xwhen < 0) return;
        int maxSteps = indexList.getPositionCount();
        Slice slice = state.getSlice();
        // Only the first row of a group writes the header, so later rows' windows, dayLength and
        // flag values are not stored.
        if (slice == null){
            slice = Slices.allocate(SLICE_BASE_LENGTH);
            slice.setInt(0, FLAG_LENGTH);
            slice.setByte(4, 0);
            slice.setByte(5, maxSteps);
            // Negative flags survive as bytes because getByte is signed: storing -1 reads back as
            // -1, and output uses "< 0" to mean the field is absent.
            slice.setByte(6, (int)linkAttrSymbol);
            slice.setByte(7, (int)filterSymbol);
            slice.setByte(8, (int)groupAttrIndex);
            slice.setInt(9, (int)windows);
            slice.setInt(13, (int)dayLength);
            slice.setInt(17, 0);
        }
        // Sums the size of the new records before writing so the slice is grown at most once per
        // row: 4 bytes for the time and step, plus 8, 1 and 8 for each optional field that is
        // present.
        int length = 0;
        int index;
        for (int i=0; i<maxSteps; i++){
            if (IntegerType.INTEGER.getLong(indexList, i) < 0) continue;
            length += 4;
            length += linkAttrSymbol >= 0 ? 8 : 0;
            length += filterSymbol >= 0 ? 1 : 0;
            length += groupAttrIndex >= 0 ? 8 : 0;
        }
        int curSliceLength = slice.length();
        int curSliceUsedBytes = slice.getInt(0);

        // Doubles the capacity until the data fits. Example: used 21, capacity 64 and three full
        // 21-byte records give 84 > 64, so 128 is allocated. The header is carried over by the
        // copy at offset 0.
        if (curSliceUsedBytes + length > curSliceLength){
            int expectedMinLength = curSliceUsedBytes + length;
            int expectedPreAllocLength = curSliceLength << 1;
            while (expectedMinLength > expectedPreAllocLength){
                expectedPreAllocLength = expectedPreAllocLength << 1;
            }
            Slice newSlice = Slices.allocate(expectedPreAllocLength);
            newSlice.setBytes(0, slice);
            slice = newSlice;
        }
        int position = curSliceUsedBytes;
        for (int i=0; i<maxSteps; i++){
            index = (int)IntegerType.INTEGER.getLong(indexList, i);
            if (index < 0) continue;
            // ORs the bitByte value for this step into the mask byte. At output, a mask for which
            // calMaxSteps gives 0 yields a null result.
            slice.setByte(4, slice.getByte(4) | bitByte.get(index));
            slice.setInt(17, slice.getInt(17) + 1);
            // Packs time and step into one int as xwhen*10+index; output splits it with /10 and
            // %10. For example, time 1234 and step 2 give 12342.
            slice.setInt(position, (int)xwhen*10 + index);
            position += 4;
            if (linkAttrSymbol >= 0){
                slice.setDouble(position, DoubleType.DOUBLE.getDouble(linkAttrList, i));
                position += 8;
            }
            if (filterSymbol >= 0){
                slice.setByte(position, (int)IntegerType.INTEGER.getLong(filterList, i));
                position += 1;
            }
            if (groupAttrIndex >= 0){
                slice.setDouble(position, groupAttr);
                position += 8;
            }
        }
        // The used-bytes field is advanced only after all writes, so it always marks where the
        // next record starts.
        slice.setInt(0, curSliceUsedBytes + length);
        state.setSlice(slice);
    }


    /**
     * Merges two partial states by appending the other state's records (without its header), ORing
     * the masks and adding the event counts.
     */
    @CombineFunction
    public static void combine(SliceState state, SliceState other){
        Slice slice = state.getSlice();
        Slice otherSlice = other.getSlice();
        // An empty left state simply adopts the other slice object.
        if (slice == null){
            state.setSlice(otherSlice);
        }else{
            int curSliceUsedLength = slice.getInt(0);
            int otherUsedLength = otherSlice.getInt(0);
            int curSliceTotalLength = slice.length();
            int otherSliceTotalLength = otherSlice.length();
            int maxSliceLength = Math.max(curSliceTotalLength, otherSliceTotalLength);
            // The other slice's header is dropped, so the combined size is the sum minus
            // FLAG_LENGTH. A slice of twice the larger capacity always holds that.
            if (curSliceUsedLength + otherUsedLength - FLAG_LENGTH > maxSliceLength){
                Slice newSlice = Slices.allocate(maxSliceLength << 1);
                newSlice.setBytes(0, slice.getBytes(0, curSliceUsedLength));
                newSlice.setBytes(curSliceUsedLength, otherSlice, FLAG_LENGTH, otherUsedLength-FLAG_LENGTH);
                newSlice.setInt(0, curSliceUsedLength + otherUsedLength - FLAG_LENGTH);
                newSlice.setByte(4, slice.getByte(4) | otherSlice.getByte(4));
                newSlice.setInt(17, slice.getInt(17) + otherSlice.getInt(17));
                state.setSlice(newSlice);
            }else{
                // When everything fits, the merge appends into whichever slice has the larger
                // capacity. If that is the other slice, its header values become the result's.
                if (curSliceTotalLength == maxSliceLength){
                    mergeSlices(state, slice, otherSlice);
                }else{
                    mergeSlices(state, otherSlice, slice);
                }
            }
        }
    }

    /**
     * Appends the record area of otherSlice at slice's used offset, then updates the used length,
     * mask and count in slice's header. The caller must ensure capacity.
     */
    private static void mergeSlices(SliceState state, Slice slice, Slice otherSlice){
        slice.setBytes(slice.getInt(0), otherSlice, FLAG_LENGTH, otherSlice.getInt(0)-FLAG_LENGTH);
        slice.setInt(0, slice.getInt(0)+otherSlice.getInt(0)-FLAG_LENGTH);
        slice.setByte(4, slice.getByte(4) | otherSlice.getByte(4));
        slice.setInt(17, slice.getInt(17) + otherSlice.getInt(17));
        state.setSlice(slice);
    }

    /**
     * Produces an array of rows per group: one row for each kept day, plus a copy of the best
     * day's row whose first value is -1.
     */
    @OutputFunction("array(array(double))")
    public static void output(SliceState state, BlockBuilder out) throws Exception{
        Slice slice = state.getSlice();
        if (slice == null || calMaxSteps(slice.getByte(4)) == 0){
            out.appendNull();
            return;
        }
        int maxSteps = slice.getByte(5);
        int attrSymbol = slice.getByte(6);
        int filterSymbol = slice.getByte(7);
        int groupAttrIndex = slice.getByte(8);
        int windows = slice.getInt(9);
        int dayLength = slice.getInt(13);
        // The event count kept at offset 17 sizes the array, and each decoded record fills one
        // slot.
        FunnelEvent[] events = new FunnelEvent[slice.getInt(17)];
        int sliceUsedSize = slice.getInt(0);
        int i = 0;
        int xwhenXwhat;
        double linkAttr;
        int filter;
        double groupAttr;
        // Fields are read in the same order input wrote them, using the header flags to decide
        // which optional fields are present.
        for (int index=FLAG_LENGTH; index<sliceUsedSize; i++){
            xwhenXwhat = slice.getInt(index);
            index += 4;
            linkAttr = HASH_INVALID;
            if (attrSymbol >= 0){
                linkAttr = slice.getDouble(index);
                index += 8;
            }
            filter = -1;
            if (filterSymbol >= 0){
                filter = slice.getByte(index);
                index += 1;
            }
            groupAttr = HASH_INVALID;
            if (groupAttrIndex >= 0){
                groupAttr = slice.getDouble(index);
                index += 8;
            }
            events[i] = new FunnelEvent(xwhenXwhat/10, xwhenXwhat%10, linkAttr, filter, groupAttr);
        }
        // Arrays.sort uses the natural ordering that Event defines.
        Arrays.sort(events);
        // With no link field, two adjacent sorted events that share a time switch processing to
        // thread mode by setting attrSymbol to 1.
        if (attrSymbol < 0){
            int tmpXwhen = -1;
            for (FunnelEvent event : events){
                if (tmpXwhen == event.xwhen){
                    attrSymbol = 1;
                    break;
                }
                tmpXwhen = event.xwhen;
            }
        }
        // Parallel lists indexed by path: the events of each path, the deepest step it has
        // reached, and the path position of its final-step event (-1 until reached).
        List<List<FunnelEvent>> arrayList = new ArrayList<>(20);
        List<Integer> maxStepsPathList = new ArrayList<>(20);
        List<Integer> maxIndexPathList = new ArrayList<>(20);
        for (FunnelEvent event : events){
            if (event.xwhat != 0){
                for (int p = arrayList.size()-1; p >= 0; p--){
                    List<FunnelEvent> path = arrayList.get(p);  //倒序遍历
                    // 筛选符合窗口要求的事件 && 能够使路径深度加一的事件才保留
                    if (event.xwhen - path.get(0).xwhen < windows && maxStepsPathList.get(p)+1 >= event.xwhat){
                        if (attrSymbol < 0){//牌局模式
                            // Card mode keeps at most one event per step. A step may not go
                            // backwards, and once the last event is the final step, a repeat of
                            // that step is refused.
                            if (event.xwhat >= path.get(path.size() - 1).xwhat
                                    && (event.xwhat != path.get(path.size() - 1).xwhat || path.get(path.size() - 1).xwhat+1 != maxSteps)){
                                if (event.xwhat > maxStepsPathList.get(p)){
                                    path.add(event);
                                    maxStepsPathList.set(p, event.xwhat);
                                    //如果这个event就是整个漏斗的终点
                                    if (event.xwhat == maxSteps-1){
                                        maxIndexPathList.set(p, path.size()-1);
                                    }
                                }else if (event.xwhat == maxStepsPathList.get(p)){
                                    // A repeat of the current deepest step replaces the previous
                                    // event, so the path keeps the latest occurrence.
                                    path.set(path.size()-1, event);
                                }
                            }
                        }else{//线程模式
                            // Thread mode keeps every eligible event and leaves the choice of a
                            // chain to cutToBest. The final index records only the first time the
                            // final step is reached.
                            path.add(event);
                            if (event.xwhat > maxStepsPathList.get(p)){
                                maxStepsPathList.set(p, event.xwhat);
                                //如果当前的event是整个漏斗的终点那么通过maxIndexPathList标注当前索引
                                if (event.xwhat == maxSteps-1){
                                    maxIndexPathList.set(p, path.size()-1);
                                }
                            }
                        }
                    }
                }
            }
            else{
                // A step-0 event starts a new path unless the newest path already starts at the
                // same time. Its day, computed as xwhen / ONE_DAY_SECONDS, must be below
                // dayLength.
                if ((arrayList.size() <= 0 || arrayList.get(arrayList.size() - 1).get(0).xwhen != event.xwhen)
                        && event.xwhen / ONE_DAY_SECONDS < dayLength){
                    List<FunnelEvent> path = new ArrayList<>(20);
                    path.add(event);
                    arrayList.add(path);
                    maxStepsPathList.add(0);
                    maxIndexPathList.add(-1);
                }
            }
        }

        // dayArrayList holds the locked best path per day. dayBestPath is the running candidate
        // for the current day, and bestPathIndex is the day whose stored path compares best.
        Map<Integer, FunnelEvent[]> dayArrayList = new HashMap<>();
        FunnelEvent[] dayBestPath = null;
        int bestPathIndex = -1;
        List<FunnelEvent> path;
        for (int n = 0; n < arrayList.size(); n++){
            int startXwhen = arrayList.get(n).get(0).xwhen;
            int curDay = startXwhen/ONE_DAY_SECONDS;
            // Once a day is locked, its remaining paths are ignored.
            if (!dayArrayList.containsKey(curDay)){
                path = arrayList.get(n);
                int curIndex = -1;
                if (maxIndexPathList.get(n) != -1) curIndex = maxIndexPathList.get(n);
                // Card mode uses the path as built, while thread mode trims it to one event per
                // step with cutToBest.
                FunnelEvent[] tmpPath = attrSymbol < 0 ?
                        path.toArray(new FunnelEvent[path.size()]) :
                        cutToBest(path, curIndex, maxStepsPathList.get(n), maxSteps);
                if (isBetterPath(tmpPath, dayBestPath, maxSteps)){
                    dayBestPath = tmpPath;
                }
                else if (dayBestPath.length == maxSteps){
                    if ((tmpPath.length == maxSteps && tmpPath[maxSteps-1].xwhen > dayBestPath[maxSteps-1].xwhen)
                            || tmpPath.length < maxSteps){
                        dayArrayList.put(curDay, dayBestPath);
                        if (bestPathIndex == -1
                                || isBetterPath(dayBestPath, dayArrayList.get(bestPathIndex), maxSteps)){
                            bestPathIndex = curDay;
                        }
                        dayBestPath = null;
                    }
                }
                // On the day's last path, the running best is stored unless the day was already
                // locked, and the candidate is reset for the next day.
                if (n + 1 >= arrayList.size()
                        || ((n + 1 < arrayList.size()) && arrayList.get(n + 1).get(0).xwhen / ONE_DAY_SECONDS != curDay)){
                    if (!dayArrayList.containsKey(curDay)){
                        dayArrayList.put(curDay, dayBestPath);
                        if (bestPathIndex == -1
                                || isBetterPath(dayBestPath, dayArrayList.get(bestPathIndex), maxSteps)){
                            bestPathIndex = curDay;
                        }
                    }
                    dayBestPath = null;
                }
            }
        }
        // Builds one array-of-arrays entry in a temporary page, then copies that single value into
        // out.
        PageBuilder pageBuilder = new PageBuilder(ImmutableList.of(doubleArrayType));
        BlockBuilder blockBuilder = pageBuilder.getBlockBuilder(0);
        BlockBuilder entryBuilder = blockBuilder.beginBlockEntry();
        for (Map.Entry<Integer, FunnelEvent[]> entry : dayArrayList.entrySet()){
            BlockBuilder arrayBuilder = entryBuilder.beginBlockEntry();
            FunnelEvent[] tmpPath = entry.getValue();
            groupAttr = HASH_INVALID;
            // A group index of 100 takes the first valid group value along the path. Any other
            // in-range index takes the value at that step, and an out-of-range index leaves
            // HASH_INVALID.
            if (groupAttrIndex == 100){
                for (int step=0; step<tmpPath.length; step++){
                    if (tmpPath[step].groupAttr != HASH_INVALID){
                        groupAttr = tmpPath[step].groupAttr;
                        break;
                    }
                }
            }else if (groupAttrIndex >= 0 && groupAttrIndex < tmpPath.length){
                groupAttr = tmpPath[groupAttrIndex].groupAttr;
            }
            // Row layout is day, group value, path length, -1, then the time gaps between
            // consecutive steps. Example: times 100, 160 and 400 on day 0 give [0, g, 3, -1, 60,
            // 240].
            DoubleType.DOUBLE.writeDouble(arrayBuilder, entry.getKey());
            DoubleType.DOUBLE.writeDouble(arrayBuilder, groupAttr);
            DoubleType.DOUBLE.writeDouble(arrayBuilder, tmpPath.length);
            DoubleType.DOUBLE.writeDouble(arrayBuilder, -1);
            if (tmpPath.length > 1){
                //通过时间差
                for (int j = 0; j < tmpPath.length; j++){
                    if (j + 1 < tmpPath.length) {
                        DoubleType.DOUBLE.writeDouble(arrayBuilder, tmpPath[j + 1].xwhen - tmpPath[j].xwhen);
                    }
                }
            }
            entryBuilder.closeEntry();
            // The overall best day is written a second time with -1 in the day slot. Rows follow
            // HashMap iteration order.
            if (bestPathIndex == entry.getKey()){
                arrayBuilder = entryBuilder.beginBlockEntry();
                DoubleType.DOUBLE.writeDouble(arrayBuilder, -1);
                DoubleType.DOUBLE.writeDouble(arrayBuilder, groupAttr);
                DoubleType.DOUBLE.writeDouble(arrayBuilder, tmpPath.length);
                DoubleType.DOUBLE.writeDouble(arrayBuilder, -1);
                if (tmpPath.length > 1) {
                    //通过时间差
                    for (int j = 0; j < tmpPath.length; j++){
                        if (j + 1 < tmpPath.length) {
                            DoubleType.DOUBLE.writeDouble(arrayBuilder, tmpPath[j + 1].xwhen - tmpPath[j].xwhen);
                        }
                    }
                }
                entryBuilder.closeEntry();
            }
        }
        blockBuilder.closeEntry();
        pageBuilder.declarePosition();
        doubleArrayType.writeObject(out, doubleArrayType.getObject(blockBuilder, blockBuilder.getPositionCount() - 1));
    }

    /**
     * A null current best always loses, and a longer path always wins. Among equal incomplete
     * paths, comparing from the last step back, the first later time wins. Example: [100,300]
     * beats [200,300]? No: at step 1 the times tie and at step 0 200 > 100, so [200,300] wins.
     */
    public static boolean isBetterPath(FunnelEvent[] tmpPath, FunnelEvent[] dayBestPath, int maxSteps){
        if (dayBestPath == null) return true;
        if (tmpPath.length > dayBestPath.length) return true;
        if (tmpPath.length == dayBestPath.length){
            //同样长度
            int k = tmpPath.length-1;
            if (tmpPath.length != maxSteps){
                //不是完整路径
                for (; k >= 0; k--){
                    if (tmpPath[k].xwhen > dayBestPath[k].xwhen) return true;
                    if (tmpPath[k].xwhen < dayBestPath[k].xwhen) return false;
                }
                return false;
            }else{
                //是完整路径
                if (tmpPath[k].xwhen < dayBestPath[k].xwhen) return true;
                // For complete paths an earlier final step wins outright. With equal final times,
                // the backward comparison prefers later earlier steps, and a full tie returns
                // false.
                if (tmpPath[k].xwhen == dayBestPath[k].xwhen){
                    for (; k >= 0; k--){
                        if (tmpPath[k].xwhen > dayBestPath[k].xwhen) return true;
                        if (tmpPath[k].xwhen < dayBestPath[k].xwhen) return false;
                    }
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Picks from a thread-mode path one event per step from 0 to the deepest reachable step. Each
     * is found by scanning backwards and matching the anchor's link value, where HASH_INVALID
     * matches anything. It returns the events of the successful chain in step order.
     */
    public static FunnelEvent[] cutToBest(List<FunnelEvent> path, int curIndex, int curMaxStep, int maxSteps){
        boolean suc = false;
        // Without a recorded final index, the anchor is the last event at curMaxStep.
        if (curIndex == -1){
            for (int k = path.size()-1; k >= 0; k--){
                if (path.get(k).xwhat == curMaxStep){
                    curIndex = k;
                    break;
                }
            }
        }
        // tmpPath maps each step to an index in path. The anchor's link value is used for every
        // earlier step rather than the most recently accepted one.
        int[] tmpPath = new int[curMaxStep+1];
        tmpPath[curMaxStep] = curIndex;
        double curAttrValue = path.get(curIndex).linkAttr;
        int tmpIndex;
        int j, m;
        int iterCurMaxStep;
        while (true) {
            iterCurMaxStep = curMaxStep;
            j = curIndex - 1;
            // Example: steps and links (0,A),(1,B),(1,A),(2,A) with anchor 3 accept index 2 for
            // step 1, skip index 1, and accept index 0 for step 0, giving [0,2,3].
            while (j >= 0 && !suc) {
                FunnelEvent subTuple;
                tmpIndex = -1;
                FunnelEvent tuple = path.get(j);
                if (tuple != null) {
                    if (tuple.xwhat == iterCurMaxStep - 1) {
                        // With an unlinked anchor but a linked previous-step event, a separate
                        // sub-chain keyed by that event's link is tried. Its earlier steps accept
                        // events with matching or invalid links.
                        if (tuple.linkAttr != HASH_INVALID && curAttrValue == HASH_INVALID) {
                            //存在一个唯一有效key连接的点==>其分离的子漏斗
                            double subCurAttrValue = tuple.linkAttr;
                            tmpIndex = j;
                            m = tmpIndex - 1;
                            int subCurMaxStep = iterCurMaxStep - 1;
                            int[] subTmpPath = new int[subCurMaxStep + 1];
                            subTmpPath[subCurMaxStep] = j;
                            while (m >= 0) {
                                subTuple = path.get(m);
                                if (subTuple != null && subTuple.xwhat == subCurMaxStep - 1) {
                                    if (subTuple.linkAttr != HASH_INVALID) {
                                        if (subCurAttrValue == subTuple.linkAttr) {
                                            subCurMaxStep -= 1;
                                            subTmpPath[subCurMaxStep] = m;
                                        }
                                    } else {
                                        // linkAttr is invalidkey
                                        subCurMaxStep -= 1;
                                        subTmpPath[subCurMaxStep] = m;
                                    }
                                }
                                m -= 1;
                            }
                            // The sub-chain counts only if it reaches step 0, in which case its
                            // indices replace the earlier steps of tmpPath.
                            if (subCurMaxStep == 0) {
                                //当前符合条件并且最长子漏斗的长度一定是iterCurMaxStep-1 + 1
                                suc = true;
                                for (int f = 0; f < subTmpPath.length; f++) {
                                    tmpPath[f] = subTmpPath[f];
                                }
                            }
                        } else if (tuple.linkAttr != HASH_INVALID && curAttrValue != HASH_INVALID) {
                            // Both links valid: the event is taken only when they are equal, and
                            // otherwise the scan continues further back.
                            if (curAttrValue == tuple.linkAttr) {
                                iterCurMaxStep -= 1;
                                tmpPath[iterCurMaxStep] = j;
                            }
                        } else {
                            //linkAttr 都是无效值
                            iterCurMaxStep -= 1;
                            // An event whose own link is HASH_INVALID is always accepted for the
                            // step being sought.
                            tmpPath[iterCurMaxStep] = j;
                        }
                    }
                }
                j -= 1;
            }
            // Success means every step down to 0 was filled by this scan.
            if (iterCurMaxStep == 0) {
                suc = true;
            }
            if (!suc) {
                int judgeIndex;
                // On failure the anchor is nulled so later backward searches skip it, and another
                // anchor at the same step is sought.
                path.set(curIndex, null);
                while (true){
                    judgeIndex = -1;
                    // For the final step, the next anchor is searched after the old one, and for
                    // lower steps it is searched before it.
                    if (curMaxStep == maxSteps-1){
                        for (int k = curIndex+1; k < path.size(); k++){
                            if (path.get(k).xwhat == curMaxStep){
                                curIndex = k;
                                tmpPath[curMaxStep] = curIndex;
                                curAttrValue = path.get(k).linkAttr;
                                judgeIndex = k;
                                break;
                            }
                        }
                    }
                    else{
                        for (int k = curIndex-1; k >= 0; k--){
                            if (path.get(k) != null && path.get(k).xwhat == curMaxStep){
                                curIndex = k;
                                tmpPath[curMaxStep] = curIndex;
                                curAttrValue = path.get(k).linkAttr;
                                judgeIndex = k;
                                break;
                            }
                        }
                    }
                    // With no anchor left at this step, the target depth drops by one. Setting
                    // curIndex to path.size() makes the next backward search start from the end of
                    // the path.
                    if (judgeIndex < 0 || judgeIndex >= path.size()){//当前curMaxStep无符合条件的点
                        curMaxStep-=1;
                        tmpPath = new int[curMaxStep+1];
                        curIndex = path.size();
                    }else{
                        break;
                    }
                }
            }else{
                break;
            }
        }

        // The path is converted from indices to events, so any nulled anchor is never read,
        // because tmpPath holds only indices accepted in the final pass.
        FunnelEvent[] returnPath = new FunnelEvent[tmpPath.length];
        for (int i = 0; i < tmpPath.length; i++){
            returnPath[i] = path.get(tmpPath[i]);
        }
        return returnPath;
    }
}
