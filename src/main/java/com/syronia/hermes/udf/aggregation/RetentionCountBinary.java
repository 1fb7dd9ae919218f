/*
 * Marks, per group, which initial-day and return-day slots were hit, one flag byte each, and
 * returns the indexes of the hit slots packed as four-byte integers. input sizes the slice from
 * the first row's lengths and sets flags. A return that follows an initial event in the same index
 * list is marked 2 instead of 1. When the aggregation code is not negative, input also folds a
 * value per day offset into double cells after the flags: codes 0, 3 and 4 keep a sum, maximum or
 * minimum. combine merges flags and values slot by slot with the same rules, and output reads only
 * the flags.
 */
package com.syronia.hermes.udf.aggregation;

import com.syronia.hermes.udf.state.SliceState;

import io.airlift.slice.Slice;
import io.airlift.slice.Slices;
import io.trino.spi.block.Block;
import io.trino.spi.block.BlockBuilder;
import io.trino.spi.function.AggregationFunction;
import io.trino.spi.function.CombineFunction;
import io.trino.spi.function.InputFunction;
import io.trino.spi.function.OutputFunction;
import io.trino.spi.function.SqlType;
import io.trino.spi.type.IntegerType;
import io.trino.spi.type.StandardTypes;
import io.trino.spi.type.VarbinaryType;

@AggregationFunction("retention_count_binary_bak")
public class RetentionCountBinary extends AggreBase {

    // 本地变量下标
    private static final int INDEX_BEGIN = 0;
    private static final int INDEX_END = 1;
    private static final int INDEX_LOOK = 2;

    private static final int LOOKVALUE_LENGTH = Double.BYTES;
    /**
     * Sentinel for an empty value cell; it is widened to double wherever it is compared or stored.
     */
    private static final int lookAttrDefault = -1632109958;

    // 本地变量flag长度
    private static final int FLAG_LENGTH = Byte.BYTES + 2 * Integer.BYTES;

    /**
     * 累积中间结果
     *
     * @param state
     * @param indexList   事件序号
     * @param xwhenDiff   当前日期和最早日期的时间差
     * @param beginLength 初始条件事件总数
     * @param endLength   回访条件事件总数
     * @param lookAttrValue   分析属性值
     * @param lookAttrAgg     分析属性聚合方式 小于0不需要
     */
    @InputFunction
    public static void input(
            SliceState state,
            @SqlType("array(integer)") Block indexList,
            @SqlType(StandardTypes.INTEGER) long xwhenDiff,
            @SqlType(StandardTypes.INTEGER) long beginLength,
            @SqlType(StandardTypes.INTEGER) long endLength,
            @SqlType(StandardTypes.DOUBLE) double lookAttrValue,
            @SqlType(StandardTypes.INTEGER) long lookAttrAgg) {

          // Offsets outside the initial-plus-return window are dropped before state exists, so a
          // group made only of them outputs null.
          if (xwhenDiff < 0 || xwhenDiff >= beginLength + endLength) return;

          Slice slice = state.getSlice();
          if (slice == null) {
              // A header of one code byte and two int lengths (9 bytes), then beginLength initial
              // slots and beginLength + endLength return slots; e.g. beginLength 2, endLength 3
              // gives 9 + 7 = 16 bytes, plus 5 doubles (40 bytes) when values are kept. Only the
              // first row's lengths count, so later rows must pass the same ones.
              int maxLength = (int)(beginLength * 2 + endLength) * Byte.BYTES + FLAG_LENGTH;
              // 有分析属性时扩充maxlength
              if(lookAttrAgg >= 0) {
                  maxLength = maxLength + (int)(beginLength + endLength) * LOOKVALUE_LENGTH;
              }
              slice = Slices.allocate(maxLength);
              // The code is kept as one signed byte, so a negative code reads back negative in
              // combine and the value cells stay disabled.
              slice.setByte(INDEX_BEGIN, (int)lookAttrAgg);
              slice.setInt(INDEX_BEGIN + Byte.BYTES, (int)beginLength);
              slice.setInt(Byte.BYTES + INDEX_END * Integer.BYTES, (int)endLength);
              if(lookAttrAgg >= 0) {
                  for (int i = 0; i < beginLength + endLength; i++) {
                      // lookAttr初始为默认值
                      slice.setDouble(FLAG_LENGTH + (int) (beginLength * 2 + endLength) * Byte.BYTES + i * LOOKVALUE_LENGTH,
                              lookAttrDefault);
                  }
              }
          }

          // Reset for each row: it turns 1 once a 0 appears in this row's list, so only return
          // events listed after it qualify for 2.
          int isRepeat = 0;
          for(int index = 0; index < indexList.getPositionCount(); index++) {
              int i = (int)IntegerType.INTEGER.getLong(indexList, index);
              // Negative condition numbers are skipped, and values above 2 set nothing. The slot
              // is condition times beginLength plus offset: initial events use slots
              // 0..beginLength-1, and return events use beginLength + xwhenDiff; e.g. beginLength
              // 2, xwhenDiff 3 for a return gives 9 + 5 = 14.
              if(i<0) continue;
              // begin
              int pos = FLAG_LENGTH + (i * (int)beginLength + (int)xwhenDiff) * Byte.BYTES;
              // A return cell's first hit after an initial event in the same list gets 2. Any
              // other hit, including a second one on a cell holding 2, sets 1, so 2 means exactly
              // one hit, which followed an initial event.
              if(i == 0) {
                  // 初始条件中, 只在开始窗口内
                  if(xwhenDiff >= beginLength) continue;
                  isRepeat = 1;
                  slice.setByte(pos, 1);
              } else if(isRepeat == 1 && i == 1 && slice.getByte(pos) == 0) {
                  // 初始之后的回访条件
                  slice.setByte(pos, 2);
              } else if(i == 1) {
                  // 回访条件
                  slice.setByte(pos, 1);
              } else if(i == 2 && lookAttrAgg >= 0){
                  // Value cells follow the flag bytes, one double per offset
                  // 0..beginLength+endLength-1, so condition 2 may come from any offset in the
                  // window.
                  int this_pos = FLAG_LENGTH + (int)(beginLength * 2 + endLength) * Byte.BYTES + (int)xwhenDiff * LOOKVALUE_LENGTH;
                  // lookAttrAgg 0 sums, 3 keeps the maximum, 4 keeps the minimum; other codes
                  // store nothing. A cell equal to lookAttrDefault counts as empty and takes the
                  // incoming value; an incoming lookAttrDefault is no value and changes nothing.
                  switch ((int)lookAttrAgg) {
                      case 0:
                          if(slice.getDouble(this_pos) == lookAttrDefault) {
                              slice.setDouble(this_pos, lookAttrValue);
                          }
                          else if(lookAttrValue != lookAttrDefault) {
                              slice.setDouble(this_pos, slice.getDouble(this_pos)
                                        + lookAttrValue);
                          }
                          break;
                      case 3:
                          if(slice.getDouble(this_pos) == lookAttrDefault) {
                              slice.setDouble(this_pos, lookAttrValue);
                          } else if(lookAttrValue != lookAttrDefault) {
                              slice.setDouble(this_pos, lookAttrValue >= (slice.getDouble(this_pos)) ?
                                      lookAttrValue : slice.getDouble(this_pos));
                          }
                          break;
                      case 4:
                          if(slice.getDouble(this_pos) == lookAttrDefault) {
                              slice.setDouble(this_pos, lookAttrValue);
                          } else if(lookAttrValue != lookAttrDefault) {
                              slice.setDouble(this_pos, lookAttrValue <= (slice.getDouble(this_pos)) ?
                                      lookAttrValue : slice.getDouble(this_pos));
                          }
                          break;
                      default:
                          break;
                  }
              }
          }

          state.setSlice(slice);
    }

    @CombineFunction
    public static void combine(
            SliceState state,
            SliceState otherstate
    ) {
      Slice slice = state.getSlice();
      Slice otherslice = otherstate.getSlice();

      if(slice != null) {
          // Layout comes from our slice; the other slice is read at the same offsets, so both must
          // come from the same lengths and code.
          int lookAttrAgg = slice.getByte(INDEX_BEGIN);
          int beginLength = slice.getInt(INDEX_BEGIN + Byte.BYTES);
          int endLength = slice.getInt(Byte.BYTES + INDEX_END * Integer.BYTES);
          int length = beginLength * 2 + endLength;

          // This keeps input's rule that 2 means one hit in all: a 2 meeting any hit on the other
          // side becomes 1, while a 1 stays 1.
          for(int i = 0; i < length; i++) {
              // 本方为0时取另一方的值；本方为2且另一方命中时置为1
              if(slice.getByte(FLAG_LENGTH + i * Byte.BYTES) == 0)
                  slice.setByte(FLAG_LENGTH + i * Byte.BYTES, otherslice.getByte(FLAG_LENGTH + i * Byte.BYTES));
              else if(slice.getByte(FLAG_LENGTH + i * Byte.BYTES) == 2 && otherslice.getByte(FLAG_LENGTH + i * Byte.BYTES) > 0)
                  slice.setByte(FLAG_LENGTH + i * Byte.BYTES, 1);
          }
          if(lookAttrAgg >= 0) {
              // 如果this是默认的，则是other
              // 如果this不是默认的，other是默认的，则是this
              // 都不是默认的，则使用case操作
              for(int i = 0; i < beginLength + endLength; i++) {
                  int this_pos = FLAG_LENGTH + (beginLength * 2 + endLength) * Byte.BYTES + i * LOOKVALUE_LENGTH;
                  // The boxed values are unboxed in each comparison with the int sentinel and with
                  // each other, so they compare by numeric value.
                  Double this_value = slice.getDouble(this_pos);
                  Double other_value = otherslice.getDouble(this_pos);
                  switch (lookAttrAgg) {
                  case 0:
                      if (this_value == lookAttrDefault) {
                          slice.setDouble(this_pos, other_value);
                      }
                      else if(other_value != lookAttrDefault){
                          slice.setDouble(this_pos, this_value + other_value);
                      }
                      break;
                  case 3:
                      if (this_value == lookAttrDefault) {
                          slice.setDouble(this_pos, other_value);
                      } else if (other_value != lookAttrDefault) {
                          slice.setDouble(this_pos, other_value >= this_value ?
                                  other_value : this_value);
                      }
                      break;
                  case 4:
                      if (this_value == lookAttrDefault) {
                          slice.setDouble(this_pos, other_value);
                      }
                      else if (other_value != lookAttrDefault) {
                          slice.setDouble(this_pos, other_value <= this_value ?
                                  other_value : this_value);
                      }
                      break;
                  default:
                      break;
                  }
              }
          }
          state.setSlice(slice);
      } else {
          // With no state of our own, the other side's slice is taken over.
          state.setSlice(otherslice);
      }
    }

    @OutputFunction("varbinary")
    public static void output(SliceState state, BlockBuilder out) {
      Slice slice = state.getSlice();
      if (slice == null) {
          out.appendNull();
          return;
      }
      int lookAttrAgg = slice.getByte(INDEX_BEGIN);

      final int beginLength = slice.getInt(INDEX_BEGIN + Byte.BYTES);
      final int endLength = slice.getInt(Byte.BYTES + INDEX_END * Integer.BYTES);
      final int length = beginLength *2 + endLength;

      // Cells holding 1 or 2 both count as hits; the value cells never reach the result.
      int nFoundLength = 0;
      for(int i = 0; i < length; i++) {
          if(slice.getByte(FLAG_LENGTH + i * Byte.BYTES) > 0) {
              nFoundLength++;
          }
      }
      // 如果无命中事件，返回null
      if (nFoundLength == 0) {
          out.appendNull();
          return;
      }

      // Hit slot indexes go out in slot order, four bytes each; e.g. beginLength 2, endLength 3
      // with hits in slots 0 and 3 gives 8 bytes holding 0 and 3, slot 3 being a return on offset
      // 1.
      Slice resultslice = Slices.allocate(nFoundLength * Integer.BYTES);

      int curr = 0;
      for(int i = 0 ; i < length; i++){
          if(slice.getByte(FLAG_LENGTH + i * Byte.BYTES) > 0) {
            resultslice.setInt(curr, i);
            curr += Integer.BYTES;
          }
      }

      VarbinaryType.VARBINARY.writeSlice(out, resultslice);
   }
}
