/*
 * Builds a two-step funnel aggregate: input appends each row's events to one growing binary slice,
 * combine joins two slices, and output decodes, sorts and scans the events to pair a step-0 event
 * with a later step-1 event inside a time window. The slice opens with a 21-byte header written by
 * the first input call, followed by fixed-size event records. Every call must therefore pass the
 * same linkAttrSymbol and groupAttrIndex, or output cannot read the records back. Output returns
 * one array of double rows: per-day rows, total rows with day -1, and rows with -1 durations for
 * flags that never completed. main repeats the scan and row building on fixed events.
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
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 相邻关联漏斗函数, UDAF
 * 步骤之间有时间窗口要求
 * 关联触发事件允许漏斗层流出时重复
 */
@AggregationFunction("interval_count_large")
public class IntervalCountLarge extends AggreBaseLarge {
	/**
	 * Header layout: byte 0 holds the step bitmask; bytes 1 to 4 hold step count, link symbol, gap
	 * symbol and group index; a long window sits at offset 5, an int day limit at 13 and an int
	 * event count at 17, so 5 + 8 + 4 + 4 = 21.
	 */
	private static final int FLAG_LENGTH = 21;
	
	/**
	 * Decoded event used by the funnel scan; the ordering Arrays.sort needs comes from EventLarge,
	 * and output always sets filter to -1.
	 */
	private static class FunnelEventLarge extends EventLarge {
	    double linkAttr;
	    int filter;
	    double groupAttr;

	    FunnelEventLarge(final long xwhen, final int xwhat, final double linkAttr, final int filter, final double groupAttr) {
	        super(xwhen, xwhat);
	        this.linkAttr = linkAttr;
	        this.filter = filter;
	        this.groupAttr = groupAttr;
	    }
	    
	    /**
	     * Prints only time, step code and link value, leaving out filter and the group value.
	     */
	    @Override
	    public String toString() {
	        StringBuilder sb = new StringBuilder();
	        sb.append("{").append(xwhen).append(",").append(xwhat)
	        		.append(",").append(linkAttr).append("}");
	        return sb.toString();
	    }
	}

	/**
	 * 头部21字节: 步骤位标记、步骤数、关联属性标记、间隔标记、分组属性下标、窗口、天数、事件数;
	 * 之后每个事件追加 xwhen*10+xwhat 以及可选的关联属性和分组属性
	 */
	@InputFunction
	public static void input(SliceState state, @SqlType("array(integer)") Block indexList,
			@SqlType(StandardTypes.BIGINT) long xwhen, @SqlType(StandardTypes.BIGINT) long windows, 
				@SqlType(StandardTypes.INTEGER) long dayLength, 
				@SqlType(StandardTypes.INTEGER) long groupAttrIndex, @SqlType(StandardTypes.DOUBLE) double groupAttr, 
				@SqlType(StandardTypes.INTEGER) long linkAttrSymbol, @SqlType("array(double)") Block linkAttrList, 
				@SqlType(StandardTypes.INTEGER) long gapSymbol) throws Exception {

		// Rows with a negative time are dropped before the state is touched, so a group made only
		// of such rows keeps a null slice and outputs null.
		if (xwhen < 0) {
			return;
		}
		// One step flag is read per position of indexList; a negative entry means the row is not
		// that step.
		int maxSteps = indexList.getPositionCount();
		Slice slice = state.getSlice();
        // Only the first row of a group writes the header, so windows and dayLength from later
        // rows are ignored; the byte casts keep only the low 8 bits of the count and symbols.
        if (slice == null) {
        	slice = Slices.allocate(FLAG_LENGTH);
        	slice.setByte(0, (byte)0);
        	slice.setByte(1, (byte)maxSteps);
        	slice.setByte(2, (byte)linkAttrSymbol);
        	slice.setByte(3, (byte)gapSymbol);
        	slice.setByte(4, (byte)groupAttrIndex);
        	slice.setLong(5, windows);
        	slice.setInt(13, (int)dayLength);
        	slice.setInt(17, 0);
            state.setSlice(slice);
        }
        // Stays true only when every indexList entry is negative.
        boolean otherEvent = true;
        // Records go at the end; position keeps moving forward across all matched steps of this
        // row, because each iteration only appends to the previous copy.
        int position = slice.length();
        for (int i = 0; i < maxSteps; i ++) {
        	// The value at position i is the step code; the link value at the same position i of
        	// linkAttrList is stored with it, so that list needs at least as many entries when
        	// links are on.
        	int index = (int)IntegerType.INTEGER.getLong(indexList, i);
        	if (index < 0) {
        		continue;
        	}
        	otherEvent = false;
        	slice = state.getSlice();
            int length = slice.length();
            length += 8;
			length += (linkAttrSymbol < 0 ? 0 : 8);
			length += (groupAttrIndex < 0 ? 0 : 8);
            // Each matched step reallocates and copies the whole slice, so a row matching k steps
            // appends k records.
            Slice newSlice = Slices.allocate(length);
            newSlice.setBytes(0, slice);
            // bitByte from the base class gives this step's bit, which is OR-ed into the header
            // mask that output tests through calMaxSteps.
            newSlice.setByte(0, newSlice.getByte(0) | bitByte.get(index));
            newSlice.setInt(17, newSlice.getInt(17) + 1);
            // Time and step share one long as xwhen*10+step, and output splits it with /10 and
            // %10, so the step must be 0..9. For example, xwhen 5000 with step 1 gives 50001,
            // which reads back as 5000 and 1.
            newSlice.setLong(position, xwhen * 10 + index);
            position += 8;
            // The optional doubles follow in a fixed order, link then group, which is the order
            // output reads them.
            if (linkAttrSymbol >= 0) {
            	newSlice.setDouble(position, DoubleType.DOUBLE.getDouble(linkAttrList, i));
            	position += 8;
            }
            if (groupAttrIndex >= 0) {
            	newSlice.setDouble(position, groupAttr);
            	position += 8;
            }
            state.setSlice(newSlice);
        }
        // A row matching no step is still recorded, with code 2, an invalid link value and no bit
        // added to the mask. Output uses it only to count toward the gap between steps; it opens
        // and closes nothing.
        if (otherEvent) {
        	slice = state.getSlice();
            int length = slice.length();
            length += 8;
			length += (linkAttrSymbol < 0 ? 0 : 8);
			length += (groupAttrIndex < 0 ? 0 : 8);
            Slice newSlice = Slices.allocate(length);
            newSlice.setBytes(0, slice);
            newSlice.setInt(17, newSlice.getInt(17) + 1);
            newSlice.setLong(position, xwhen * 10 + 2);
            position += 8;
            if (linkAttrSymbol >= 0) { 
            	newSlice.setDouble(position, HASH_INVALID);
            	position += 8;
            }
            if (groupAttrIndex >= 0) {
            	newSlice.setDouble(position, groupAttr);
            	position += 8;
            }
            state.setSlice(newSlice);
        }
    }

	@CombineFunction
    public static void combine(SliceState state, SliceState otherState) throws Exception {
        Slice slice = state.getSlice();
        Slice otherSlice = otherState.getSlice();
        // While this state is empty it takes the other slice unchanged.
        if (slice == null) {
            state.setSlice(otherSlice);
        } else {
        	// Appends the other slice's records and drops its 21-byte header. This header's fields
        	// win except the mask, which is OR-ed, and the count, which is summed: counts 3 and 4
        	// give 7, so output sizes its event array correctly.
        	Slice newSlice = Slices.allocate(slice.length() + otherSlice.length() - FLAG_LENGTH);
        	newSlice.setBytes(0, slice);
        	newSlice.setBytes(slice.length(), otherSlice, FLAG_LENGTH, otherSlice.length() - FLAG_LENGTH);
        	newSlice.setByte(0, slice.getByte(0) | otherSlice.getByte(0));
        	newSlice.setInt(17, slice.getInt(17) + otherSlice.getInt(17));
            state.setSlice(newSlice);
        }
    }

	@OutputFunction("array(array(double))")
	public static void output(SliceState state, BlockBuilder out) throws Exception {
		Slice slice = state.getSlice();
		// A group whose rows all had negative times reaches here with no slice.
		if (slice == null) {
			out.appendNull();
			return;
		}
		byte bit = slice.getByte(0);
		if (calMaxSteps(bit) == 0) {
			out.appendNull();
			return;
		}
		// These header values come from the first input call of whichever state ended up first
		// after combining.
		int maxSteps = slice.getByte(1);
		int attrSymbol = slice.getByte(2);
		int gapSymbol = slice.getByte(3);
		int groupAttrIndex = slice.getByte(4);
		long windows = slice.getLong(5);
		int dayLength = slice.getInt(13);
		int index = FLAG_LENGTH, i = 0;
		// The header count sizes the array, so it must equal the number of records; input
		// increments it and combine sums it to keep that true.
		FunnelEventLarge[] events = new FunnelEventLarge[slice.getInt(17)];
        // Each record is 8 bytes plus 8 for each optional double selected by the header symbols,
        // so it must match the layout input wrote.
        while (index < slice.length()) {
        	long xwhenXwhat = slice.getLong(index);
        	index += 8;
        	double linkAttr = HASH_INVALID;
        	if (attrSymbol >= 0) {
        		linkAttr = slice.getDouble(index);
            	index += 8;
        	}
        	int filter = -1;
        	double groupAttr = HASH_INVALID;
        	if (groupAttrIndex >= 0) {
        		groupAttr = slice.getDouble(index);
            	index += 8;
        	}
        	events[i] = new FunnelEventLarge(xwhenXwhat / 10, (int)(xwhenXwhat % 10), linkAttr, filter, groupAttr);
        	i ++;
        }
        // The scan below assumes time order: its window check breaks at the first flag that is too
        // old, and the day checks compare against the newest flag.
        Arrays.sort(events);
        Set<Integer> daySet = new HashSet<>(); //记录已经在其他天被第二层匹配过的flag所在的天
        Set<Integer> totalSet = new HashSet<>(); //记录需要计入总计的flag
        List<Integer> intervalList = new ArrayList<>(20); //每天一条记录需要一个intervalList来记录
        List<Integer> dayList = new ArrayList<>(20); //每天一条记录需要一个dayList来记录
        List<FunnelEventLarge[]> arrayList = new ArrayList<>(20); //记录漏斗节点，每个节点只能出现一次, 防止漏斗在窗口内循环出现, 只出一次，可提速
        int day = 0;
        for (FunnelEventLarge event : events) {
        	// Day index of the event, in the same unit that dayList, daySet and dayLength use.
        	day = (int)(event.xwhen / ONE_DAY_MILLISECONDS);
        	//保证seek找到第一层的时候, 昨天的flag变成不可用
        	if (arrayList.size() >= 1 && day > dayList.get(dayList.size() - 1) && 
        			arrayList.get(arrayList.size() - 1)[1] != null) {
        		// When the event moves past the newest flag's day and that flag completed, that
        		// day is closed, so later step-1 events skip flags opened on it.
        		daySet.add(dayList.get(dayList.size() - 1));
        	}
        	if (event.xwhat == 0) {
        		//第一层同一个时间戳出现不能开两个flag, 所以这里做了处理
        		if (arrayList.size() > 0 && arrayList.get(arrayList.size() - 1)[0].xwhen == event.xwhen) {
                	continue;
                }
        		// Step-0 events on day dayLength or later open no flag but still reach the gap
        		// count below.
        		if (day < dayLength) {
        			// A flag is [step-0 event, step-1 event]; dayList and intervalList stay
        			// index-aligned with arrayList, including when entries are trimmed from the
        			// tail.
        			FunnelEventLarge[] tmp = new FunnelEventLarge[2]; 
	    			tmp[0] = event;
	    			arrayList.add(tmp);
	    			dayList.add(day);
	    			if (gapSymbol >= 0) {
	    				intervalList.add(0);
	    			}
        		}
        	} else if (event.xwhat == 1) {
        		boolean currentDayNeed = true; //对于同一天的事件，只需要找到最早发生的第一层事件即可, 避免重复, 提速
        		int remove = 0; //需要从末尾删除的flag数量
        		int size = arrayList.size();
        		// Scans newest flags first, so on the event's own day the first usable flag is the
        		// latest step-0 event before it.
        		for (int j = size - 1; j >= 0; j --) {
        			FunnelEventLarge[] tmp = arrayList.get(j);
        			//当发现对应widow无法满足后，那么再往前找的window肯定越来越大，更加无法满足，也直接break，减少遍历
        			if (event.xwhen - tmp[0].xwhen >= windows) {  
                        break;
                    }
        			//如果该等级已经满足
        			if (tmp[event.xwhat - 1].xwhen == event.xwhen) { 
        				continue;
        			}
        			if (dayList.get(j) == day) { 
        				//对于同一天的事件，只需要找到最早发生的第一层事件即可，防止数据重复
        				if (currentDayNeed) {
        					// A newer same-day flag that is already completed stops any further
        					// same-day pairing for this event, but flags from earlier days are
        					// still scanned.
        					if (tmp[event.xwhat] != null) {
        						currentDayNeed = false;
                			} else { //当前天也需要第一个该等级，否则无法赋值
                				// The link check passes when links are off, when either side is
                				// invalid, or when both values are equal: 7.0 and 7.0 pass, 7.0
                				// and 8.0 do not.
                				if (attrSymbol < 0 || event.linkAttr == HASH_INVALID || tmp[0].linkAttr == HASH_INVALID || 
                        				tmp[0].linkAttr == event.linkAttr) {
                            		tmp[event.xwhat] = event;
                            		currentDayNeed = false;
                            		// Flags newer than j were skipped above for sharing this
                            		// event's time, and they are dropped after the scan. Recording
                            		// the count and removing from the tail later keeps the loop
                            		// indices and totalSet valid.
                            		remove = size - 1 - j;
                            		// Only flags in totalSet get a second row, with day -1, in the
                            		// total.
                            		totalSet.add(j);
                				}
                			}
        				}
        			} else {
        				//如果该事件，同已经满足第一层的flag，在已经确认过日期的天里, 就不再考虑它了, 进行下一个
        				if (daySet.contains((int)(tmp[0].xwhen / ONE_DAY_MILLISECONDS))) {
        					continue;
        				}
        				//不是当前天，不需要判断是否最早，以找出最大的flag 
                		if (tmp[event.xwhat] == null) {
                			if (attrSymbol < 0 || event.linkAttr == HASH_INVALID || tmp[0].linkAttr == HASH_INVALID || 
                					tmp[0].linkAttr == event.linkAttr) {
                				
                				tmp[event.xwhat] = event;
                				daySet.add((int)(tmp[0].xwhen / ONE_DAY_MILLISECONDS)); //保证seek的时候过滤
                                if (currentDayNeed) {
                                	totalSet.add(j); //保证符合条件可以输出intervalList
                                	currentDayNeed = false;
                				}
                			}
                		}
        			}
        		}
        		if (remove > 0) {
        			for (int j = 0; j < remove; j ++) {
        				arrayList.remove(arrayList.size() - 1);
    	            	dayList.remove(dayList.size() - 1);
    	            	if (gapSymbol >= 0) {
    	            		intervalList.remove(intervalList.size() - 1);
    	            	}
        			}
        		}
        	}
    		// Every event reaching here adds one to each open flag's count, leaving out the flag
    		// this event just opened so it starts at 0. Example: A opens a flag, code-2 event B
    		// adds 1, then step-1 event C completes the flag before counting, so it ends at 1.
    		// Step-0 events skipped for a repeated time never get here.
    		if (gapSymbol >= 0) {
    			//尚未完成第二层的flag间隔计数加一
    			int allNum = event.xwhat == 0 && day < dayLength ? intervalList.size() - 1 : intervalList.size();
	            for (int k = 0; k < allNum; k ++) {
	            	if (arrayList.get(k)[1] == null) {
	            		intervalList.set(k, intervalList.get(k) + 1); 
	            	}
	            }
    		}
        }
        //通过Page的PageBuilder构建
		PageBuilder pageBuilder = new PageBuilder(ImmutableList.of(doubleArrayType));
        BlockBuilder blockBuilder = pageBuilder.getBlockBuilder(0); //集合（每天一条记录）
		BlockBuilder builder = blockBuilder.beginBlockEntry();
    	Set<Double> curDayPairSet = null; //一天多条记录需要用集合来去重groupAttr
    	Set<Double> allDayPairSet = null; //一天多条记录需要用来找出清楚当天不输出的条件
    	// Only group modes 0 and 100 use the sets; modes 1 and below 0 use the per-day states
    	// instead.
    	if (groupAttrIndex == 0 || groupAttrIndex == 100) {
    		curDayPairSet = new HashSet<>();
    		allDayPairSet = new HashSet<>();
    	}
    	// States: -1 means nothing pending, 1 means an open flag was seen with no completed flag,
    	// 2 means a completed flag was seen. curDayHasSecond resets at each day's end;
    	// allDayHasSecond spans the whole scan and reaches 2 only through totalSet flags.
    	byte curDayHasSecond = -1;
    	byte allDayHasSecond = -1;
    	for (i = 0; i != arrayList.size(); i ++) {
    		FunnelEventLarge[] list = arrayList.get(i);
			if (list[1] == null) {
				//-1：无需处理, 1:需要补一条事件,2:当天有step1有step2也有step1未流出
				if (groupAttrIndex == 0 || groupAttrIndex == 100) {
	    			//第一层（集合）中对应的组在最终流出集合中找不到，即可写入
					curDayPairSet.add(list[0].groupAttr);
		    		// allDayPairSet gathers groups of open flags across all days and loses a group
		    		// only to a completed flag in totalSet; whatever remains becomes day -1 rows
		    		// at the end.
		    		allDayPairSet.add(list[0].groupAttr);
		    		//当天最后一条记录，需要输出全部
		    		if (curDayPairSet.size() > 0 && (i + 1 == arrayList.size() || 
		    				(i + 1 < arrayList.size() && dayList.get(i).intValue() != dayList.get(i + 1).intValue()))) {
			    		// Placeholder row: day, group, then -1 for both duration and gap, always
			    		// four values.
			    		for (double groupAttrItem : curDayPairSet) {
			    			BlockBuilder arrayBuilder = builder.beginBlockEntry();
			    			DoubleType.DOUBLE.writeDouble(arrayBuilder, dayList.get(i));
			    			DoubleType.DOUBLE.writeDouble(arrayBuilder, groupAttrItem);
			    			DoubleType.DOUBLE.writeDouble(arrayBuilder, -1);
			    			DoubleType.DOUBLE.writeDouble(arrayBuilder, -1);
			    			builder.closeEntry();
			    		}
			    		curDayPairSet.clear();
		    		}
		    	} else if (groupAttrIndex == 1 || groupAttrIndex < 0) { //按天
		    		if (curDayHasSecond != 2) {
			    		curDayHasSecond = 1;
			    	}
		    		if (allDayHasSecond != 2) {
		    			allDayHasSecond = 1;
		    		}
		    		//当天最后一条记录，需要输出全部
		    		if (curDayHasSecond == 1 && (i + 1 == arrayList.size() || 
		    				(i + 1 < arrayList.size() && dayList.get(i).intValue() != dayList.get(i + 1).intValue()))) {
			    		BlockBuilder arrayBuilder = builder.beginBlockEntry();
				    	DoubleType.DOUBLE.writeDouble(arrayBuilder, dayList.get(i));
				    	DoubleType.DOUBLE.writeDouble(arrayBuilder, HASH_INVALID);
				    	DoubleType.DOUBLE.writeDouble(arrayBuilder, -1);
				    	DoubleType.DOUBLE.writeDouble(arrayBuilder, -1);
				    	builder.closeEntry();
				    	curDayHasSecond = -1;
		    		} else if (i + 1 == arrayList.size() || dayList.get(i).intValue() != dayList.get(i + 1).intValue()) {
		    			curDayHasSecond = -1; //当天以未匹配的配对结束时同样重置
		    		}
		    	}
			} else {
				// A completed flag removes its step-0 group from today's pending set, which
				// affects only open flags seen earlier that day, since a later open flag adds its
				// group back.
				if (groupAttrIndex == 0 || groupAttrIndex == 100) {
					if (curDayPairSet.contains(list[0].groupAttr)) {
						//第一层（集合）中存在, 不会写入且直接删除
				    	curDayPairSet.remove(list[0].groupAttr);
					} 
					if (totalSet.contains(i) && allDayPairSet.contains(list[0].groupAttr)) { 
						//已计入总计的组, 直接删除
						allDayPairSet.remove(list[0].groupAttr);
					}
					if (curDayPairSet.size() > 0 && (i + 1 == arrayList.size() || 
							(i + 1 < arrayList.size() && dayList.get(i).intValue() != dayList.get(i + 1).intValue()))) {
			    		for (double groupAttrItem : curDayPairSet) {
			    			BlockBuilder arrayBuilder = builder.beginBlockEntry();
			    			DoubleType.DOUBLE.writeDouble(arrayBuilder, dayList.get(i));
			    			DoubleType.DOUBLE.writeDouble(arrayBuilder, groupAttrItem);
			    			DoubleType.DOUBLE.writeDouble(arrayBuilder, -1);
			    			DoubleType.DOUBLE.writeDouble(arrayBuilder, -1);
			    			builder.closeEntry();
			    		}
			    		curDayPairSet.clear();
		    		}
		    	} else if (groupAttrIndex == 1 || groupAttrIndex < 0) {
			    	curDayHasSecond = 2;
			    	if (totalSet.contains(i)) {
			    		allDayHasSecond = 2;
			    	}
			    	//当天最后一条记录，重置当天状态
			    	if (i + 1 == arrayList.size() || (i + 1 < arrayList.size() && 
		    				dayList.get(i).intValue() != dayList.get(i + 1).intValue())) {
		    			curDayHasSecond = -1;
			    	} 
		    	}
		    	
				// The row's group value: mode 100 takes the first step, in order, with a valid
				// value; modes 0 and 1 take that step's value; a negative mode leaves it invalid.
				double groupAttr = HASH_INVALID;
			    if (groupAttrIndex == 100) {
			    	for (int j = 0; j < maxSteps; j ++) {
			    		if (list[j].groupAttr != HASH_INVALID) {
				    		groupAttr = list[j].groupAttr;
				    		break;
				    	}
			    	}
				} else if (groupAttrIndex >= 0) {
					groupAttr = list[groupAttrIndex].groupAttr;
				}
				BlockBuilder arrayBuilder = builder.beginBlockEntry();
				DoubleType.DOUBLE.writeDouble(arrayBuilder, dayList.get(i)); //按天统计
	    		DoubleType.DOUBLE.writeDouble(arrayBuilder, groupAttr);
	    		// Duration from step 0 to step 1 in xwhen units; times 10 and 20 give 10.
	    		DoubleType.DOUBLE.writeDouble(arrayBuilder, list[1].xwhen - list[0].xwhen);
	    		// Completed rows carry the gap count only when gapSymbol >= 0, so they hold three
	    		// or four values, while placeholders always hold four.
	    		if (gapSymbol >= 0) {
	    			DoubleType.DOUBLE.writeDouble(arrayBuilder, intervalList.get(i));
	    		}
	    		builder.closeEntry();
	    		// Flags in totalSet get a second copy with day -1, and these copies form the
	    		// total.
	    		if (totalSet.contains(i)) {
	    			arrayBuilder = builder.beginBlockEntry();
		    		DoubleType.DOUBLE.writeDouble(arrayBuilder, -1); //总计
		    		DoubleType.DOUBLE.writeDouble(arrayBuilder, groupAttr);
		    		DoubleType.DOUBLE.writeDouble(arrayBuilder, list[1].xwhen - list[0].xwhen);
		    		if (gapSymbol >= 0) {
		    			DoubleType.DOUBLE.writeDouble(arrayBuilder, intervalList.get(i));
		    		}
		    		builder.closeEntry();
	    		}
			}
    	}
    	//groupAttr有分组情况下需要对第一层中没有进入第二层的条件输出
    	if (groupAttrIndex == 0 || groupAttrIndex == 100) {
    		for (double groupAttrItem : allDayPairSet) {
    			BlockBuilder arrayBuilder = builder.beginBlockEntry();
    			DoubleType.DOUBLE.writeDouble(arrayBuilder, -1);
    			DoubleType.DOUBLE.writeDouble(arrayBuilder, groupAttrItem);
    			DoubleType.DOUBLE.writeDouble(arrayBuilder, -1);
    			DoubleType.DOUBLE.writeDouble(arrayBuilder, -1);
    			builder.closeEntry();
    		}
    	} else if ((groupAttrIndex == 1 || groupAttrIndex < 0)) {
    		// Emitted only when at least one flag stayed open and no flag is in totalSet.
    		if (allDayHasSecond == 1) { 
    			BlockBuilder arrayBuilder = builder.beginBlockEntry();
    			DoubleType.DOUBLE.writeDouble(arrayBuilder, -1); //总计
		    	DoubleType.DOUBLE.writeDouble(arrayBuilder, HASH_INVALID);
		    	DoubleType.DOUBLE.writeDouble(arrayBuilder, -1);
		    	DoubleType.DOUBLE.writeDouble(arrayBuilder, -1);
		    	builder.closeEntry();
    		}
    	}
    	// Closes the single outer entry and declares it on the page, then copies that last
    	// position's array to the output.
    	blockBuilder.closeEntry();
        pageBuilder.declarePosition();
		doubleArrayType.writeObject(out, doubleArrayType.getObject(blockBuilder, blockBuilder.getPositionCount() - 1));
    }
	
	/**
	 * Runs output's scan and row building over seven fixed events, with links off, gap counting on
	 * and group index 1. The result stays in a local page; nothing is printed or returned.
	 */
	public static void main(String[] args) {
		int maxSteps = 2;
		int attrSymbol = -1;
		int gapSymbol = 1;
		int groupAttrIndex = 1;
		int windows = 604800;
		int dayLength = 13;
		
		// If sorting keeps the listed xwhen order, the event at 10 opens a flag that the step-1
		// event at 20 completes, and the five later step-0 events open flags that stay open.
		FunnelEventLarge[] events = new FunnelEventLarge[7];
		events[0] = new FunnelEventLarge(10, 0, 111, -1, 777);
		events[1] = new FunnelEventLarge(20, 1, 222, -1, 888);
		events[2] = new FunnelEventLarge(30, 0, 333, -1, 999);
		events[3] = new FunnelEventLarge(40, 0, 111, -1, 999);
		events[4] = new FunnelEventLarge(50, 0, 222, -1, 0);
		events[5] = new FunnelEventLarge(60, 0, 333, -1, 0);
		events[6] = new FunnelEventLarge(70, 0, 111, -1, 0);
		
		Arrays.sort(events);
        Set<Integer> daySet = new HashSet<>(); //记录已经在其他天被第二层匹配过的flag所在的天
        Set<Integer> totalSet = new HashSet<>(); //记录需要计入总计的flag
        List<Integer> intervalList = new ArrayList<>(20); //每天一条记录需要一个intervalList来记录
        List<Integer> dayList = new ArrayList<>(20); //每天一条记录需要一个dayList来记录
        List<FunnelEventLarge[]> arrayList = new ArrayList<>(20); //记录漏斗节点，每个节点只能出现一次, 防止漏斗在窗口内循环出现, 只出一次，可提速
        int day = 0;
        // Same flag scan as output; only the gap count below differs, in one case.
        for (FunnelEventLarge event : events) {
        	day = (int)(event.xwhen / ONE_DAY_MILLISECONDS);
        	//保证seek找到第一层的时候, 昨天的flag变成不可用
        	if (arrayList.size() >= 1 && day > dayList.get(dayList.size() - 1) && 
        			arrayList.get(arrayList.size() - 1)[1] != null) {
        		daySet.add(dayList.get(dayList.size() - 1));
        	}
        	if (event.xwhat == 0) {
        		//第一层同一个时间戳出现不能开两个flag, 所以这里做了处理
        		if (arrayList.size() > 0 && arrayList.get(arrayList.size() - 1)[0].xwhen == event.xwhen) {
                	continue;
                }
        		if (day < dayLength) {
        			FunnelEventLarge[] tmp = new FunnelEventLarge[2]; 
	    			tmp[0] = event;
	    			arrayList.add(tmp);
	    			dayList.add(day);
	    			if (gapSymbol >= 0) {
	    				intervalList.add(0);
	    			}
        		}
        	} else if (event.xwhat == 1) {
        		boolean currentDayNeed = true; //对于同一天的事件，只需要找到最早发生的第一层事件即可, 避免重复, 提速
        		int remove = 0; //需要从末尾删除的flag数量
        		int size = arrayList.size();
        		for (int j = size - 1; j >= 0; j --) {
        			FunnelEventLarge[] tmp = arrayList.get(j);
        			//当发现对应widow无法满足后，那么再往前找的window肯定越来越大，更加无法满足，也直接break，减少遍历
        			if (event.xwhen - tmp[0].xwhen >= windows) {  
                        break;
                    }
        			//如果该等级已经满足
        			if (tmp[event.xwhat - 1].xwhen == event.xwhen) { 
        				continue;
        			}
        			if (dayList.get(j) == day) { 
        				//对于同一天的事件，只需要找到最早发生的第一层事件即可，防止数据重复
        				if (currentDayNeed) {
        					if (tmp[event.xwhat] != null) {
        						currentDayNeed = false;
                			} else { //当前天也需要第一个该等级，否则无法赋值
                				if (attrSymbol < 0 || event.linkAttr == HASH_INVALID || tmp[0].linkAttr == HASH_INVALID || 
                        				tmp[0].linkAttr == event.linkAttr) {
                            		tmp[event.xwhat] = event;
                            		currentDayNeed = false;
                            		remove = size - 1 - j;
                            		totalSet.add(j);
                				}
                			}
        				}
        			} else {
        				//如果该事件，同已经满足第一层的flag，在已经确认过日期的天里, 就不再考虑它了, 进行下一个
        				if (daySet.contains((int)(tmp[0].xwhen / ONE_DAY_MILLISECONDS))) {
        					continue;
        				}
        				//不是当前天，不需要判断是否最早，以找出最大的flag 
                		if (tmp[event.xwhat] == null) {
                			if (attrSymbol < 0 || event.linkAttr == HASH_INVALID || tmp[0].linkAttr == HASH_INVALID || 
                					tmp[0].linkAttr == event.linkAttr) {
                				
                				tmp[event.xwhat] = event;
                				daySet.add((int)(tmp[0].xwhen / ONE_DAY_MILLISECONDS)); //保证seek的时候过滤
                                if (currentDayNeed) {
                                	totalSet.add(j); //保证符合条件可以输出intervalList
                                	currentDayNeed = false;
                				}
                			}
                		}
        			}
        		}
        		if (remove > 0) {
        			for (int j = 0; j < remove; j ++) {
        				arrayList.remove(arrayList.size() - 1);
    	            	dayList.remove(dayList.size() - 1);
    	            	if (gapSymbol >= 0) {
    	            		intervalList.remove(intervalList.size() - 1);
    	            	}
        			}
        		}
        	}
    		if (gapSymbol >= 0) {
    			//尚未完成第二层的flag间隔计数加一
    			int allNum = event.xwhat == 0 ? intervalList.size() - 1 : intervalList.size();
	            for (int k = 0; k < allNum; k ++) {
	            	if (arrayList.get(k)[1] == null) {
	            		intervalList.set(k, intervalList.get(k) + 1); 
	            	}
	            }
    		}
        }
        //通过Page的PageBuilder构建
		PageBuilder pageBuilder = new PageBuilder(ImmutableList.of(doubleArrayType));
        BlockBuilder blockBuilder = pageBuilder.getBlockBuilder(0); //集合（每天一条记录）
		BlockBuilder builder = blockBuilder.beginBlockEntry();
    	Set<Double> curDayPairSet = null; //一天多条记录需要用集合来去重groupAttr
    	Set<Double> allDayPairSet = null; //一天多条记录需要用来找出清楚当天不输出的条件
    	if (groupAttrIndex == 0 || groupAttrIndex == 100) {
    		curDayPairSet = new HashSet<>();
    		allDayPairSet = new HashSet<>();
    	}
    	byte curDayHasSecond = -1;
    	byte allDayHasSecond = -1;
    	for (int i = 0; i != arrayList.size(); i ++) {
    		FunnelEventLarge[] list = arrayList.get(i);
			if (list[1] == null) {
				//-1：无需处理, 1:需要补一条事件,2:当天有step1有step2也有step1未流出
				if (groupAttrIndex == 0 || groupAttrIndex == 100) {
	    			//第一层（集合）中对应的组在最终流出集合中找不到，即可写入
					curDayPairSet.add(list[0].groupAttr);
		    		allDayPairSet.add(list[0].groupAttr);
		    		//当天最后一条记录，需要输出全部
		    		if (curDayPairSet.size() > 0 && (i + 1 == arrayList.size() || 
		    				(i + 1 < arrayList.size() && dayList.get(i).intValue() != dayList.get(i + 1).intValue()))) {
			    		for (double groupAttrItem : curDayPairSet) {
			    			BlockBuilder arrayBuilder = builder.beginBlockEntry();
			    			DoubleType.DOUBLE.writeDouble(arrayBuilder, dayList.get(i));
			    			DoubleType.DOUBLE.writeDouble(arrayBuilder, groupAttrItem);
			    			DoubleType.DOUBLE.writeDouble(arrayBuilder, -1);
			    			DoubleType.DOUBLE.writeDouble(arrayBuilder, -1);
			    			builder.closeEntry();
			    		}
			    		curDayPairSet.clear();
		    		}
		    	} else if (groupAttrIndex == 1 || groupAttrIndex < 0) { //按天
		    		if (curDayHasSecond != 2) {
			    		curDayHasSecond = 1;
			    	}
		    		if (allDayHasSecond != 2) {
		    			allDayHasSecond = 1;
		    		}
		    		//当天最后一条记录，需要输出全部
		    		if (curDayHasSecond == 1 && (i + 1 == arrayList.size() || 
		    				(i + 1 < arrayList.size() && dayList.get(i).intValue() != dayList.get(i + 1).intValue()))) {
			    		BlockBuilder arrayBuilder = builder.beginBlockEntry();
				    	DoubleType.DOUBLE.writeDouble(arrayBuilder, dayList.get(i));
				    	DoubleType.DOUBLE.writeDouble(arrayBuilder, HASH_INVALID);
				    	DoubleType.DOUBLE.writeDouble(arrayBuilder, -1);
				    	DoubleType.DOUBLE.writeDouble(arrayBuilder, -1);
				    	builder.closeEntry();
				    	curDayHasSecond = -1;
		    		} 
		    	}
			} else {
				if (groupAttrIndex == 0 || groupAttrIndex == 100) {
					if (curDayPairSet.contains(list[0].groupAttr)) {
						//第一层（集合）中存在, 不会写入且直接删除
				    	curDayPairSet.remove(list[0].groupAttr);
					} 
					if (totalSet.contains(i) && allDayPairSet.contains(list[0].groupAttr)) { 
						//已计入总计的组, 直接删除
						allDayPairSet.remove(list[0].groupAttr);
					}
					if (curDayPairSet.size() > 0 && (i + 1 == arrayList.size() || 
							(i + 1 < arrayList.size() && dayList.get(i).intValue() != dayList.get(i + 1).intValue()))) {
			    		for (double groupAttrItem : curDayPairSet) {
			    			BlockBuilder arrayBuilder = builder.beginBlockEntry();
			    			DoubleType.DOUBLE.writeDouble(arrayBuilder, dayList.get(i));
			    			DoubleType.DOUBLE.writeDouble(arrayBuilder, groupAttrItem);
			    			DoubleType.DOUBLE.writeDouble(arrayBuilder, -1);
			    			DoubleType.DOUBLE.writeDouble(arrayBuilder, -1);
			    			builder.closeEntry();
			    		}
			    		curDayPairSet.clear();
		    		}
		    	} else if (groupAttrIndex == 1 || groupAttrIndex < 0) {
			    	curDayHasSecond = 2;
			    	if (totalSet.contains(i)) {
			    		allDayHasSecond = 2;
			    	}
			    	//当天最后一条记录，重置当天状态
			    	if (i + 1 == arrayList.size() || (i + 1 < arrayList.size() && 
		    				dayList.get(i).intValue() != dayList.get(i + 1).intValue())) {
		    			curDayHasSecond = -1;
			    	} 
		    	}
		    	
				double groupAttr = HASH_INVALID;
			    if (groupAttrIndex == 100) {
			    	for (int j = 0; j < maxSteps; j ++) {
			    		if (list[j].groupAttr != HASH_INVALID) {
				    		groupAttr = list[j].groupAttr;
				    		break;
				    	}
			    	}
				} else if (groupAttrIndex >= 0) {
					groupAttr = list[groupAttrIndex].groupAttr;
				}
				BlockBuilder arrayBuilder = builder.beginBlockEntry();
				DoubleType.DOUBLE.writeDouble(arrayBuilder, dayList.get(i)); //按天统计
	    		DoubleType.DOUBLE.writeDouble(arrayBuilder, groupAttr);
	    		DoubleType.DOUBLE.writeDouble(arrayBuilder, list[1].xwhen - list[0].xwhen);
	    		if (gapSymbol >= 0) {
	    			DoubleType.DOUBLE.writeDouble(arrayBuilder, intervalList.get(i));
	    		}
	    		builder.closeEntry();
	    		if (totalSet.contains(i)) {
	    			arrayBuilder = builder.beginBlockEntry();
		    		DoubleType.DOUBLE.writeDouble(arrayBuilder, -1); //总计
		    		DoubleType.DOUBLE.writeDouble(arrayBuilder, groupAttr);
		    		DoubleType.DOUBLE.writeDouble(arrayBuilder, list[1].xwhen - list[0].xwhen);
		    		if (gapSymbol >= 0) {
		    			DoubleType.DOUBLE.writeDouble(arrayBuilder, intervalList.get(i));
		    		}
		    		builder.closeEntry();
	    		}
			}
    	}
    	//groupAttr有分组情况下需要对第一层中没有进入第二层的条件输出
    	if (groupAttrIndex == 0 || groupAttrIndex == 100) {
    		for (double groupAttrItem : allDayPairSet) {
    			BlockBuilder arrayBuilder = builder.beginBlockEntry();
    			DoubleType.DOUBLE.writeDouble(arrayBuilder, -1);
    			DoubleType.DOUBLE.writeDouble(arrayBuilder, groupAttrItem);
    			DoubleType.DOUBLE.writeDouble(arrayBuilder, -1);
    			DoubleType.DOUBLE.writeDouble(arrayBuilder, -1);
    			builder.closeEntry();
    		}
    	} else if ((groupAttrIndex == 1 || groupAttrIndex < 0)) {
    		if (allDayHasSecond == 1) { 
    			BlockBuilder arrayBuilder = builder.beginBlockEntry();
    			DoubleType.DOUBLE.writeDouble(arrayBuilder, -1);
		    	DoubleType.DOUBLE.writeDouble(arrayBuilder, HASH_INVALID);
		    	DoubleType.DOUBLE.writeDouble(arrayBuilder, -1);
		    	DoubleType.DOUBLE.writeDouble(arrayBuilder, -1);
		    	builder.closeEntry();
    		}
    	}
	}
}
