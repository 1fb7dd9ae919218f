/*
 * Measures runs of consecutive minutes inside a window of mins slots. Input marks a per-minute
 * byte for each event index, combine merges bitmaps by setting every slot set on either side, and
 * output scans for runs of slots equal to the stored type that lie between boundary slots. The
 * stored count_type selects the longest run (0), the shortest (1) or their mean (2). When
 * boundaries exist but no run is found, -1 is written.
 */
package com.syronia.hermes.udf.aggregation;

import com.syronia.hermes.udf.state.SliceState;

import io.airlift.slice.Slice;
import io.airlift.slice.Slices;
import io.trino.spi.block.BlockBuilder;
import io.trino.spi.function.AggregationFunction;
import io.trino.spi.function.CombineFunction;
import io.trino.spi.function.InputFunction;
import io.trino.spi.function.OutputFunction;
import io.trino.spi.function.SqlType;
import io.trino.spi.type.DoubleType;
import io.trino.spi.type.StandardTypes;

@AggregationFunction("conti_count")
public class ContiActiveCount
    extends AggreBase
{
    private static final int FLAG_LENGTH = 6;
    private static final int DEFAULT_VALUE = 1;

    /*
    前4个字节为窗口的分钟数（mins）；第5个字节为活跃行为（type）的0或1，
    第6个字节为计数的类型（count_type）0：最大连续计数、1：最小连续计数、2：平均连续计数；
    后面每个字节按分钟记录是否含有此活跃行为，0：不存在，1：存在
    */
    @InputFunction
    public static void input(SliceState state,
                             @SqlType(StandardTypes.BIGINT) long mins,
                             @SqlType(StandardTypes.BIGINT) long index,
                             @SqlType(StandardTypes.INTEGER) long type,
                             @SqlType(StandardTypes.INTEGER) long count_type)
    {
        if (index >= mins || index < 0) { //排除非法入参
            return;
        }

        Slice slice = state.getSlice();
        // The header comes from the first call only, and mins also sizes the bitmap, so every call
        // in a group must pass the same mins.
        if (slice == null) {
            //符号位  是否维护sum值
            int length = FLAG_LENGTH;
            //存储时间 索引位第一个设为0
            length += (int) mins * (DEFAULT_VALUE);
            slice = Slices.allocate(length);
            slice.setInt(0, (int) mins);  //第一个位置为存储的mins左右窗口的最大时间间隔
            slice.setByte(4, (int) type);  //第5个位置为活跃行为的0、1
            slice.setByte(5, (int) count_type); //第6个位置为计数类型
        }

        //保存当前事件产生的位置
        slice.setByte((int) index * (DEFAULT_VALUE) + FLAG_LENGTH , 1);
        state.setSlice(slice);
    }

    //处理分布式计算的合并问题
    @CombineFunction
    public static void combine(SliceState state, SliceState otherState) {
        // 分布式计算的中间值
        Slice slice = state.getSlice();
        Slice otherSlice = otherState.getSlice();
        if (slice != null) {
            // Merges position by position over this slice's length, so both sides must have been
            // sized with the same mins.
            for (int i = FLAG_LENGTH ; i < slice.length(); i ++) {
                if (slice.getByte(i) == 0 && otherSlice.getByte(i) == 1)
                    slice.setByte(i, otherSlice.getByte(i));
            }
            state.setSlice(slice);
        } else {
            state.setSlice(otherSlice);
        }
    }


    @OutputFunction("double")
    public static void output(SliceState state, BlockBuilder out) {
        Slice slice = state.getSlice();
        if (slice == null) {
            out.appendNull();
            return;
        }
        int mins = slice.getInt(0);
        int type = slice.getByte(4);
        int count_type = slice.getByte(5);
        int begin_index = -1;
        int result = 0;
        int count = 0;
        // 遍历数组实现活跃行为为空的最大连续个数
        for (int i = 0; i <= mins + 1; i++) {
            // 分界点判断
            int value;
            if (i == 0 || i == mins + 1) {
                value = 0;
            } else {
                value =  slice.getByte(FLAG_LENGTH + (i - 1) * DEFAULT_VALUE);
            }
            if (value != type) {
                if (begin_index == -1) {
                    begin_index = i;  // 记录第一个空值的位置
                } else if (begin_index >= 0) {
                    int result_tmp = i - begin_index - 1; //更新当前空值的个数
                    begin_index = i; //更新空值的起点
                    if (result_tmp != 0) {// 非连续不算
                        if (result == 0) {
                            result = result_tmp;  // 用第一个空值的结果更新初始化的0
                            count++;
                        } else if (count_type == 0) { // 最大连续
                            result = (result_tmp > result) ? result_tmp : result;  // 更新最大连续值
                            // No later run can exceed the mins - i slots left. E.g. mins 5 with
                            // slots 1,1,0,1,0 and type 1 gives a run of 2, then a run of 1 at i =
                            // 5, and 2 > 0 stops the scan with result 2.
                            if(result > ( mins - i)){
                                break;
                            }
                        } else if (count_type == 1) { // 最小连续
                            result = result_tmp < result ? result_tmp : result;  // 更新最小连续值
                            // Zero-length gaps are skipped, so no run is shorter than 1 and the
                            // scan can stop.
                            if(result == 1){
                                break;
                            }
                        } else if (count_type == 2) { // 平均连续
                            result += result_tmp;  // 更新平均连续值
                            count++;
                        }
                    }
                }
            }
        }
        // If no boundary was seen at all, begin_index stays -1 and the else branch writes 0.
        if (result == 0 && begin_index != -1) { // 适应：全连续
            DoubleType.DOUBLE.writeDouble(out,  -1D);
        } else if (count != 0 && count_type == 2 ) {
            // Runs 2 and 4 give 6 / 2 = 3.0.
            DoubleType.DOUBLE.writeDouble(out, (double)result / count);  // 平均连续计算
        } else {
            DoubleType.DOUBLE.writeDouble(out, result);  // 最大、最小
        }
        out.closeEntry();
    }

    /**
     * Repeats the scan on a fixed 16-slot array with type 0 and count_type 1. The 1s at slots 5
     * and 10 to 13 bound a run of four zeros (slots 6 to 9), and the five leading and two trailing
     * zeros are unbounded, so it prints 4.
     */
    public static void main(String[] args) {
        int []showArray = new int[16];
        showArray[5] = 1;
        showArray[10] = 1;
        showArray[11] = 1;
        showArray[12] = 1;
        showArray[13] = 1;

        int length = 16;
        int type = 0;
        int count_type = 1;
        // 遍历数组实现活跃行为为空的最大连续个数
        int begin_index = -1;
        int result = 0;
        int count = 0;

        for (int i = 0; i <= showArray.length + 1; i++) {
            // 分界点判断
            int value;
            if (i == 0 || i == length + 1) {
                value = 0;
            } else {
                value = showArray[i - 1];
            }
            if (value != type) {
                if (begin_index == -1) {
                    begin_index = i;  // 记录第一个空值的位置
                } else if (begin_index >= 0) {
                    int result_tmp = i - begin_index - 1; //更新当前空值的个数
                    begin_index = i; //更新空值的起点
                    if (result_tmp != 0) {// 非连续不算
                        if (result == 0) {
                            result = result_tmp;  // 用第一个空值的结果更新初始化的0
                            count++;
                        } else if (count_type == 0) { // 最大连续
                            result = result_tmp > result ? result_tmp : result;  // 更新最大连续值
                            if(result > length - i){
                                break;
                            }
                        } else if (count_type == 1) { // 最小连续
                            result = result_tmp < result ? result_tmp : result;  // 更新最小连续值
                            if(result == 1){
                                break;
                            }
                        } else if (count_type == 2) { // 平均连续
                            result += result_tmp;  // 更新平均连续值
                            count++;
                        }
                    }
                }
            }
        }

        if (result == 0 && begin_index != -1) { // 适应：全连续
            System.out.println(-1);
        } else if (count != 0 && count_type == 2 ) {
            System.out.println((float)result/count);
        } else {
            System.out.println(result);
        }
    }
}
