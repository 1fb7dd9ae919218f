/*
 * Attributes the value of xwhat 0 events to older touch events that fall within a time window.
 * input packs each row's events into one growing byte slice behind a 12-byte header taken from the
 * first row. combine appends another state's records after this state's header. output decodes the
 * records, sorts them newest first, builds one path of touches per xwhat 0 event, and splits that
 * event's attrvalue over its path by the chosen mode. The header flags and the record layout must
 * stay in step across all three, since output derives the record width from the flags. main
 * repeats the output algorithm on fixed events and prints the intermediate results.
 */
package com.syronia.hermes.udf.aggregation;

import com.alibaba.fastjson.JSON;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import static io.trino.spi.type.DoubleType.DOUBLE;

/**
	aggtype   		0:count, >=1:sum(attrvalue)
	linkAttrSymbol  0:无限制, 1:任意 xwhat=1 事件重新激活路径, 2:linkAttr 相同的 xwhat=1 事件重新激活路径
	groupAttrIndex  0:不分组,  >=1:按 attrHash 分组
	mode 0~4: 归因模型, 见 output
	
	event: xwhen*100 + xwhat; attrvalue; linkAttr; attrHash
 */

@AggregationFunction("attribution_count2")
public class AttributionCount2 extends AggreBaseLarge {

	/**
	 * Header size: four one-byte flags at offsets 0 to 3 and windows as a long at offset 4, so
	 * records start at offset 12.
	 */
	private static final int FLAG_LENGTH = 12;
	/**
	 * Separates xwhat from attrHash in grouped keys such as "2##1.0"; output splits on it to
	 * recover both numbers.
	 */
	private static final String DELIMITER = "##";
	
	/**
	 * One decoded record; for an xwhat 0 event output also treats it as the head of a path,
	 * reading its xwhen, attrvalue and linkAttr and updating trigger.
	 */
	private static class Attrevent extends EventLarge{
		double attrvalue;
		double linkAttr;
		double attrHash;
		/**
		 * 1 lets the path accept a touch; 0 makes the touch loop skip it until an xwhat 1 event
		 * sets it again.
		 */
		int trigger ;		//满足窗口，且intSymbol相同
		
		Attrevent(long xwhen, int xwhat, double attrvalue, double linkAttr, double attrHash, int trigger){
			super(xwhen, xwhat);	
			this.attrvalue = attrvalue;
			this.linkAttr = linkAttr;
			this.attrHash = attrHash;
			this.trigger = trigger;		//可以加入linkAttr
		}
		
		/**
		 * Reverses the natural order, so Arrays.sort puts the newest xwhen first and, on equal
		 * xwhen, the larger xwhat first. For example, at xwhen 9 an xwhat 1 sorts before an xwhat
		 * 0, so it cannot reopen that path.
		 */
		@Override
		public int compareTo(EventLarge other) {
			// A null comparand counts as equal.
			if(other == null) return 0;
	        if(this.xwhen < other.xwhen) return 1;
	        if(this.xwhen > other.xwhen) return -1;
	        if(this.xwhat < other.xwhat) return 1;
	        if(this.xwhat > other.xwhat) return -1;
	        return 0;
		}
	}

	/**
	 * Rows with a negative xwhen are dropped. Every other row adds one record per non-negative
	 * entry of indexList, and all of them share the row's xwhen, attrvalue and attrHash.
	 */
	@InputFunction
	public static void input(SliceState state,
							@SqlType("array(integer)") Block indexList,
							@SqlType(StandardTypes.BIGINT) long xwhen,
							@SqlType(StandardTypes.BIGINT) long windows,
							@SqlType(StandardTypes.INTEGER) long mode,
							@SqlType(StandardTypes.INTEGER) long aggtype,
							@SqlType(StandardTypes.DOUBLE) double attrvalue,
							@SqlType(StandardTypes.INTEGER) long linkAttrSymbol,
							@SqlType("array(double)") Block linkAttrList,
							@SqlType(StandardTypes.INTEGER) long groupAttrIndex,
							@SqlType(StandardTypes.DOUBLE) double attrHash	) {
		
		if(xwhen < 0)
			return;
		
		Slice slice = state.getSlice();
		// The first accepted row fixes mode, aggtype, linkAttrSymbol, groupAttrIndex and windows.
		// Later rows' values are not stored, yet they still decide each record's width below, so
		// they must not change between rows.
		if (slice == null) {
//			header: mode, aggtype, linkAttrSymbol, groupAttrIndex, windows
			slice = Slices.allocate(FLAG_LENGTH);
			// setByte keeps only the low 8 bits, so these flags must fit in a byte.
			slice.setByte(0, (int) mode);	
			slice.setByte(1, (int) aggtype);	
			slice.setByte(2, (int) linkAttrSymbol);	
			slice.setByte(3, (int) groupAttrIndex);	
			slice.setLong(4, windows);
			state.setSlice(slice);
		}
		
		for(int i=0; i< indexList.getPositionCount(); i++) {
			long value = IntegerType.INTEGER.getLong(indexList, i);
			// Negative indices are skipped, so the record count can be lower than the array
			// length.
			if (value < 0) {
				continue;
			}
			
			// The index becomes the low two decimal digits of the packed key, and output decodes
			// it with /100 and %100. Only 0 to 99 round-trips: xwhen 1700 with index 3 packs to
			// 170003.
			int index = (int) IntegerType.INTEGER.getLong(indexList, i);
			slice = state.getSlice();
			int length = slice.length();
			
			// Record width is 8 for the packed key plus 8 for each enabled optional field. For
			// example, aggtype 1, linkAttrSymbol 2 and groupAttrIndex 0 give 24 bytes.
			length = length + 8 + (aggtype >= 1?8:0) + (linkAttrSymbol >= 2?8:0) +(groupAttrIndex >= 1?8:0);
	        Slice newSlice = Slices.allocate(length);
	        // Each record reallocates the slice one record longer and copies everything already
	        // stored.
	        newSlice.setBytes(0, slice);	//两段式合并
	        
	        int position = slice.length();
	        newSlice.setLong(position,  xwhen * 100 + index);
	        position = position +8;
	        
	        if(aggtype >= 1) {
	        	newSlice.setDouble(position, attrvalue);
	        	position = position +8;

	        }
	        
	        if(linkAttrSymbol >=2) {
	        	// linkAttrList is read at the same position i as indexList, so it must be at least
	        	// as long whenever linkAttrSymbol is 2 or more.
	        	double linkAttr = DoubleType.DOUBLE.getDouble(linkAttrList, i);
	        	newSlice.setDouble(position, linkAttr);
	        	position = position +8;
	        }
	        
	        if(groupAttrIndex >=1) {
	        	// No position advance follows because this is the last field of the record.
	        	newSlice.setDouble(position,  attrHash);
	        }
	        
	        state.setSlice(newSlice);
		}
	}

	/**
	 * Keeps this state's header and appends the other state's records from offset 12 on. Both
	 * states must share the same flags, or output will misread the record widths.
	 */
	@CombineFunction
	public static void combine(SliceState state, SliceState otherState) {
		
		Slice slice  = state.getSlice();
		Slice otherSlice = otherState.getSlice();
		
		if (otherSlice == null)
			return;
		
		// An empty state takes the other slice as is, header included.
		if (slice == null)
            state.setSlice(otherSlice);
        else {
            // The size is both lengths minus the single header that is dropped.
            Slice newSlice = Slices.allocate(slice.length() + otherSlice.length() - FLAG_LENGTH);
            newSlice.setBytes(0, slice); //将当前的slice初始化给state，然后在slice的基础上接着加
            newSlice.setBytes(slice.length(), otherSlice, FLAG_LENGTH, otherSlice.length() - FLAG_LENGTH);
            state.setSlice(newSlice);
        }
	}
	
	/**
	 * Yields one array whose inner arrays are [xwhat, attrHash or -1, count, uv, credited value]:
	 * one per touch key, plus key 0 for paths with no touch. A state that never received a row
	 * yields null.
	 */
	@OutputFunction("array(array(double))")
	public static void output(SliceState state, BlockBuilder out) throws Exception {
//		header: mode, aggtype, linkAttrSymbol, groupAttrIndex, windows
		Slice slice = state.getSlice();
		if (slice == null) {
			out.appendNull();
			return;
		}
		int length = slice.length();
		int mode = slice.getByte(0);
		int aggtype = slice.getByte(1);
		int linkAttrSymbol = slice.getByte(2);
		int groupAttrIndex = slice.getByte(3);
		long windows = slice.getLong(4);
		
		// With linkAttrSymbol 0, paths start open and stay open. With 1 or 2 they start closed and
		// need an xwhat 1 event before each touch.
		int trigger = 1;
		if(linkAttrSymbol >0) {
			trigger = 0;
		}
		
		int eachLength = 8 + (aggtype >=1?8:0)  + (linkAttrSymbol >=2 ?8:0) +(groupAttrIndex >=1?8:0);
		// Integer division gives the record count; for example, length 84 with width 24 gives 3
		// records.
		int event_cnts = (length - FLAG_LENGTH ) / eachLength;
		Attrevent[] events = new Attrevent[event_cnts];
		
		int index = FLAG_LENGTH;
		for (int i = 0; i < event_cnts; i++) {
			long xwhenXwhat = slice.getLong(index);
			index = index + 8;
            
            // Defaults for fields that were not stored: each xwhat 0 event weighs 1.0, and
            // linkAttr and attrHash read as -1.
            double attrvalue = 1.0;
			double linkAttr = -1.0;
			double attrHash = -1.0;
            
            if(aggtype >=1 ) {
            	attrvalue = slice.getDouble(index);
            	index = index + 8;
            }
            if(linkAttrSymbol >=2) {
            	linkAttr = slice.getDouble(index);
            	index = index + 8;
            }
            if(groupAttrIndex >=1) {
            	attrHash = slice.getDouble(index);
            	index = index + 8;
            }
           
			// Unpacks the key written by input back into xwhen and xwhat.
			events[i] = new Attrevent(xwhenXwhat/100, (int)(xwhenXwhat%100), attrvalue, linkAttr, attrHash, trigger);
		}
		
		// 按时间倒序
		Arrays.sort(events);
		
		// arrayList and pathEventList share index i: path i's key list, which starts with the
		// marker "0", and its xwhat 0 head event.
		List<List<String>> arrayList =  new ArrayList<>();  //存放一条路径的数组
		List<Attrevent> pathEventList = new ArrayList<>();   //存放一条路径的数组,xwhat=0
		List<String>  pathList = new ArrayList<>();//事件分组取intindex
		// Maps each key to {events seen, events that joined at least one path, credited value}.
		Map<String, Double[]> eventPv = new HashMap<>();
		
		// Paths below this index are out of the window for good. Paths are appended in falling
		// xwhen and event times only fall, so once path i is too old for one touch, every earlier
		// path is too old for all later touches.
		int unValid = 0;
		for(Attrevent event: events) {
			// Events come newest first, so an xwhat 0 event opens its path before any of the older
			// touches that may join it.
			if(event.xwhat == 0){
				pathEventList.add(event);
				List<String>  path = new ArrayList<>();
				path.add("0");	//起点为0
				arrayList.add(path);
			}
			else if(event.xwhat == 1 && linkAttrSymbol == 1) {
				for(int i=unValid;i<arrayList.size();i++) {
					pathEventList.get(i).trigger = 1;
				}
			}
			else if(event.xwhat == 1 && linkAttrSymbol == 2) {	//linkAttr 相同
				// Reopens only the paths whose head has the same linkAttr, compared as doubles.
				for(int i=unValid;i<arrayList.size();i++) {
					if(pathEventList.get(i).linkAttr == event.linkAttr)
						pathEventList.get(i).trigger = 1;
				}
			}
			//eventKey 格式为 xwhat##attrHash
			else if(event.xwhat >= 2) {
				// Grouped keys use String.valueOf of a double, so xwhat 2 with attrHash 1 gives
				// "2##1.0".
				String eventKey = groupAttrIndex >0 ? (String.valueOf(event.xwhat) + DELIMITER+ String.valueOf(event.attrHash)) : String.valueOf(event.xwhat);
	            //eventPv 存储格式为 count<double>,uv<double>, pv<double>
	            if (!eventPv.containsKey(eventKey)){
	                eventPv.put(eventKey, new Double[]{0.0, 0.0, 0.0});
	            }
	            //点击次数+1
	            eventPv.get(eventKey)[0] = eventPv.get(eventKey)[0] + 1;
	            
	            // flag makes uv count this event once, even when it joins several paths.
	            boolean flag =true;
	            for(int i=unValid;i<arrayList.size();i++) {
	            	if(pathEventList.get(i).trigger == 0) {
	            		continue;
	            	}
	            	// The gap runs from the path head's xwhen back to the touch; a gap exactly
	            	// equal to windows still qualifies.
	            	if(pathEventList.get(i).xwhen - event.xwhen > windows){	//超出时间窗口
	            		unValid = i+1;
	            		continue;
	            	}
	            	if(flag) {//第一次加入uv
	            		eventPv.get(eventKey)[1] = eventPv.get(eventKey)[1] + 1;
	            		flag =false;
	            	}
	            	
	            	arrayList.get(i).add(eventKey);
	            	// With linking, each reopening lets at most one touch join, the newest older
	            	// one; without linking, every in-window touch joins.
	            	pathEventList.get(i).trigger = linkAttrSymbol == 0?1:0;//loglink满足失效,全匹配延续链
	            	
	            }
			}
		}

		int plength =0; //路径的长度
		// Each path distributes its own head's attrvalue. Within a path, keys run from the touch
		// nearest the head to the oldest.
		for(int i =0;i<pathEventList.size();i++) {
			//不經過一次點擊的訪問
			if(arrayList.get(i).size() ==1) {
				if(!eventPv.containsKey("0")){ //eventPv中 宏起点key为0
					eventPv.put("0", new Double[]{0.0, 0.0, 0.0});
				}
				eventPv.get("0")[0] = eventPv.get("0")[0]+1;
				eventPv.get("0")[1] = eventPv.get("0")[1]+1;
				eventPv.get("0")[2] = eventPv.get("0")[2] + pathEventList.get(i).attrvalue;
			}else {
	            pathList = arrayList.get(i);
	            plength = arrayList.get(i).size() - 1;
	            // Removing the marker in place leaves plength keys. Each of them already exists in
	            // eventPv, because it was added when the touch joined.
	            pathList.remove(0);// 去掉为0的位置
	            // pathList 中越靠前的点击离转化越近
	            switch (mode) {
	                case 0: //全部归因给最早的点击
	                	// plength-1 is the oldest touch. Mode values outside 0 to 4 match no case
	                	// and credit nothing.
	                	eventPv.get(pathList.get(plength-1))[2] = eventPv.get(pathList.get(plength-1))[2] +  1.0 * pathEventList.get(i).attrvalue;
	                    break;
	                case 1: //全部归因给最近的点击
	                	// Index 0 is the newest touch, the one nearest the head event.
	                	eventPv.get(pathList.get(0))[2] = eventPv.get(pathList.get(0))[2] + 1.0 * pathEventList.get(i).attrvalue;
	                    break;
	                case 2: //average
	                    for (String path : pathList){
	                    	eventPv.get(path)[2] = eventPv.get(path)[2] + 1.0 * pathEventList.get(i).attrvalue/plength;
	                    }
	                    break;
	                case 3: //首尾各0.4, 中间平分剩余部分
	                    // With one touch both lines hit the same key, which gets the full value;
	                    // with two touches each end gets half.
	                    if (plength <= 2) {	
	                    	eventPv.get(pathList.get(0))[2] = eventPv.get(pathList.get(0))[2] + 0.5 * pathEventList.get(i).attrvalue;
	                    	eventPv.get(pathList.get(plength-1))[2] = eventPv.get(pathList.get(plength-1))[2] + 0.5 * pathEventList.get(i).attrvalue;
	                    } else {
	                        // Example: plength 4 and attrvalue 10 give 4 to each end and 0.2*10/2
	                        // = 1 to each middle key, summing to 10.
	                        for (int m = 0; m < plength ; m++) {
	                            if (m == 0 || m == plength -1) {	//首尾全分配0.4
	                            	eventPv.get(pathList.get(m))[2] = eventPv.get(pathList.get(m))[2] +  0.4 * pathEventList.get(i).attrvalue;
	                            } else {
	                            	eventPv.get(pathList.get(m))[2] = eventPv.get(pathList.get(m))[2] +  (1 - 0.4 * 2) * pathEventList.get(i).attrvalue/(plength -2);
	                            }
	                        }
	                    }
	                    break;
	                case 4: //离转化越近权重越大, 权重按 plength..1 线性递减
	    				// x is 1+...+plength. For plength 3, x is 6, so the weights 3/6, 2/6 and
	    				// 1/6 go from the newest to the oldest touch and sum to 1.
	    				int x = IntStream.range(1,plength+1).sum();
	    				double weight = plength;
	                    for (String s : pathList){
	                    	eventPv.get(s)[2] = eventPv.get(s)[2] + weight * pathEventList.get(i).attrvalue /x ;
	                        weight += -1;
	                    }
	                    break;
	            }
			}
		}
		
    	// The outer array is built in a scratch page and then copied into out as a single value.
    	PageBuilder pageBuilder = new PageBuilder(ImmutableList.of(doubleArrayType));		//double array
		BlockBuilder blockBuilder = pageBuilder.getBlockBuilder(0);	//create block builder
				
		BlockBuilder entryBuilder = blockBuilder.beginBlockEntry();
		
		// HashMap iteration order is unspecified, so the inner arrays come out in no fixed order.
		for(String key: eventPv.keySet()) {
			BlockBuilder arrayBuilder = entryBuilder.beginBlockEntry();
        	// Splitting recovers xwhat, and attrHash when grouped; key "0" yields 0 and -1.
        	DOUBLE.writeDouble(arrayBuilder, Double.valueOf(key.split(DELIMITER)[0]));
        	DOUBLE.writeDouble(arrayBuilder, (key.split(DELIMITER).length>=2) ? Double.valueOf(key.split(DELIMITER)[1]) : -1);
        	DOUBLE.writeDouble(arrayBuilder, eventPv.get(key)[0]);
        	DOUBLE.writeDouble(arrayBuilder, eventPv.get(key)[1]);
        	DOUBLE.writeDouble(arrayBuilder, eventPv.get(key)[2]);
        	// Closes the inner five-number array for this key.
        	entryBuilder.closeEntry();
			
		}
		blockBuilder.closeEntry();
    	
    	// Registers the finished outer entry so it can be read back at the last position.
    	pageBuilder.declarePosition();		//increase the position number of the block builder
    	doubleArrayType.writeObject(out, doubleArrayType.getObject(blockBuilder, blockBuilder.getPositionCount() -1));
		

	}
	
	/**
	 * Runs the output algorithm on 13 fixed events with mode 4 and linkAttrSymbol 1, building each
	 * event with trigger 1. Touches at 130 and 102 sort ahead of every path, so they are counted
	 * but join none. The path headed at 70 collects the touches at 50, 10 and 8.
	 */
	public static void main(String[] args) {
		 int mode = 4;
		 int aggtype = 1;
		 int linkAttrSymbol = 1;
		 int groupAttrIndex = 1;
		 long windows = 100;
		 
		 int trigger = 1;
		if(linkAttrSymbol >0) {
			trigger = 0;
		}
		//event: xwhen, xwhat, attrvalue, linkAttr, attrHash, trigger
		 Attrevent[] events = new Attrevent[13];
		 
		 events[8] = new Attrevent(102, 2, 1 ,-1,1,1);
		 events[9] = new Attrevent(130, 3, 1 ,-1,2,1);
		 
		 events[0] = new Attrevent(70, 0, 1 ,-1,1,1);
		 events[3] = new Attrevent(60, 1, 1 ,-1,3,1);
		 events[2] = new Attrevent(50, 2, 1 ,-1,1,1);
		 events[1] = new Attrevent(40, 3, 1 ,-1,1,1);
		 events[5] = new Attrevent(30, 0, 1 ,-1,2,1);
		 events[4] = new Attrevent(20, 1, 1 ,-1,1,1);
		 events[7] = new Attrevent(10, 3, 1 ,-1,1,1);
		 events[10] = new Attrevent(9, 1, 1 ,-1,2,1);
		 events[11] = new Attrevent(8, 3, 1 ,-1,3,1);
		 events[6] = new Attrevent(9, 0, 1 ,-1,4,1);	 
		 events[12] = new Attrevent(7, 0, 1 ,-1,1,1);
		 
		// 按时间倒序
		Arrays.sort(events);
		
        List<List<String>> arrayList =  new ArrayList<>();  //存放一条路径的数组
        List<Attrevent> pathEventList = new ArrayList<>();   //存放一条路径的数组,xwhat=0
        List<String>  pathList = new ArrayList<>();//事件分组取intindex
        Map<String, Double[]> eventPv = new HashMap<>();

        int unValid = 0;
        for(Attrevent event: events) {
			if(event.xwhat == 0){
				pathEventList.add(event);
				List<String>  path = new ArrayList<>();
				path.add("0");	//起点为0
				arrayList.add(path);
			}
			else if(event.xwhat == 1 && linkAttrSymbol == 1) {
				for(int i=unValid;i<arrayList.size();i++) {
					pathEventList.get(i).trigger = 1;
				}
			}
			else if(event.xwhat == 1 && linkAttrSymbol == 2) {	//linkAttr 相同
				for(int i=unValid;i<arrayList.size();i++) {
					if(pathEventList.get(i).linkAttr == event.linkAttr)
						pathEventList.get(i).trigger = 1;
				}
			}
			//eventKey 格式为 xwhat##attrHash
			else if(event.xwhat >= 2) {
				String eventKey = groupAttrIndex >0 ? (String.valueOf(event.xwhat) + DELIMITER+ String.valueOf(event.attrHash)) : String.valueOf(event.xwhat);
	            //eventPv 存储格式为 count<double>,uv<double>, pv<double>
	            if (!eventPv.containsKey(eventKey)){
	                eventPv.put(eventKey, new Double[]{0.0, 0.0, 0.0});
	            }
	            //点击次数+1
	            eventPv.get(eventKey)[0] = eventPv.get(eventKey)[0] + 1;
	            
	            boolean flag =true;
	            for(int i=unValid;i<arrayList.size();i++) {
	            	if(pathEventList.get(i).trigger == 0) {
	            		continue;
	            	}
	            	if(pathEventList.get(i).xwhen - event.xwhen > windows){	//超出时间窗口
	            		unValid = i+1;
	            		continue;
	            	}
	            	if(flag) {//第一次加入uv
	            		eventPv.get(eventKey)[1] = eventPv.get(eventKey)[1] + 1;
	            		flag =false;
	            	}
	            	
	            	arrayList.get(i).add(eventKey);
	            	pathEventList.get(i).trigger = linkAttrSymbol == 0?1:0;//loglink满足失效
	            	
	            }
			}
		}
		 
        // Prints the paths before attribution, while each still starts with the "0" marker.
        System.out.println(arrayList);
        System.out.println(pathEventList.get(0).xwhen);
        System.out.println(JSON.toJSONString(eventPv));
        
		int plength =0; //路径的长度
		for(int i =0;i<pathEventList.size();i++) {
			if(arrayList.get(i).size() ==1) {
				if(!eventPv.containsKey("0")){ //eventPv中 宏起点key为0
					eventPv.put("0", new Double[]{0.0, 0.0, 0.0});
				}
				eventPv.get("0")[0] = eventPv.get("0")[0]+1;
				eventPv.get("0")[1] = eventPv.get("0")[1]+1;
				eventPv.get("0")[2] = eventPv.get("0")[2] + pathEventList.get(i).attrvalue;
				System.out.println(JSON.toJSONString(eventPv));
			}else {
	            pathList = arrayList.get(i);
	            plength = arrayList.get(i).size() - 1;
	            pathList.remove(0);// 去掉为0的位置
	            switch (mode) {
	                case 0: //全部归因给最早的点击
	                	eventPv.get(pathList.get(plength -1))[2] = eventPv.get(pathList.get(plength -1))[2] + 1.0 * pathEventList.get(i).attrvalue;
	                    break;
	                case 1: //全部归因给最近的点击
	                	eventPv.get(pathList.get(0))[2] = eventPv.get(pathList.get(0))[2] + 1.0 * pathEventList.get(i).attrvalue;
	                    break;
	                case 2: //average
	                    for (String path : pathList){
	                    	eventPv.get(path)[2] = eventPv.get(path)[2] + 1.0 * pathEventList.get(i).attrvalue/plength;
	                    }
	                    break;
	                case 3: //首尾各0.4, 中间平分剩余部分
	                    if (plength <= 2) {
	                    	eventPv.get(pathList.get(0))[2] = eventPv.get(pathList.get(0))[2] + 0.5 * pathEventList.get(i).attrvalue;
	                    	eventPv.get(pathList.get(plength -1))[2] = eventPv.get(pathList.get(plength -1))[2] + 0.5 * pathEventList.get(i).attrvalue;
	                    } else {
	                    	System.out.println(plength);
	                    	System.out.println(pathList);
	                    	System.out.println(eventPv);
	                        for (int m = 0; m < plength ; m++) {
	                            if (m == 0 || m == plength -1) {
	                            	eventPv.get(pathList.get(m))[2] = eventPv.get(pathList.get(m))[2] +  0.4 * pathEventList.get(i).attrvalue;
	                            } else {
	                            	eventPv.get(pathList.get(m))[2] = eventPv.get(pathList.get(m))[2] +  (1 - 0.4 * 2) * pathEventList.get(i).attrvalue/(plength -2);
	                            }
	                        }
	                    }
	                    break;
	                case 4: //离转化越近权重越大, 权重按 plength..1 线性递减
	    				int x = IntStream.range(1,plength+1).sum();
	    				double weight = plength;
	                    for (String s : pathList){
	                    	eventPv.get(s)[2] = eventPv.get(s)[2] + weight * pathEventList.get(i).attrvalue /x ;
	                        weight += -1;
	                    }
	                    break;
	            }
	
			}
		}
		
		// Prints the same five numbers that output writes for each key.
		for(String key:eventPv.keySet()) {
			System.out.println(Double.valueOf(key.split("##")[0]));
			System.out.println((key.split(DELIMITER).length>=2) ? Double.valueOf(key.split("##")[1]) : -1);
			System.out.println((double)eventPv.get(key)[0]);
			System.out.println((double)eventPv.get(key)[1]);
			System.out.println((double)eventPv.get(key)[2]);
		}

	}
}
