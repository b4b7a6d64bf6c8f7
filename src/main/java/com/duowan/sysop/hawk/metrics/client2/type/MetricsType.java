/*
 * Maps metric struct names to short type ids used when serializing, and lists the reserved metric
 * names. Known names get fixed ids; unknown names get 0 or an id from the temporary range.
 */
package com.duowan.sysop.hawk.metrics.client2.type;

import java.util.HashMap;
import java.util.Map;

public final class MetricsType {
	public static final int STRUCT_TYPE_TEMPID_MIN = 16384;
	public static final int STRUCT_TYPE_TEMPID_MAX = 32767;
	public static final String GAUGE = "gauge";
	public static final String COUNTER = "counter";
	public static final String HISTOGRAM = "histogram";
	public static final String RETCODE = "retcode";
	/**
	 * Same string as RETCODE, so both constants name one map entry with id 9.
	 */
	public static final String RCODE = "retcode";
	public static final String SUCCESSRATE = "successrate";
	
	static final Map<String, Integer> metricsTypeMap = new HashMap<String, Integer>() ;
	static final int tempId = 16384;
	
	static {
		metricsTypeMap.put(GAUGE, 5);
		metricsTypeMap.put(COUNTER, 2);
		metricsTypeMap.put(HISTOGRAM, 6);
		metricsTypeMap.put(RETCODE, 9);
		metricsTypeMap.put(RCODE, 9);
		metricsTypeMap.put(SUCCESSRATE, 10);
	}
	
	/**
	 * 已知类型才返回有效ID. 否则返回0
	 */
	public static short get(String structName) {
		if( metricsTypeMap.containsKey(structName) ) {
			// The mask and cast turn the stored int into a short; the stored ids are all small, so
			// they pass through unchanged.
			return (short)(metricsTypeMap.get(structName) & 0xFFFF);
		}
		
		return 0;
	}
	/**
	 * 已知类型直接返回id. 否则 tempid 在 16384 - 32767 之间(不含两端)时返回 tempid, 其余返回16384.
	 */
	public static short get(String structName, int tempid) {
		if( metricsTypeMap.containsKey(structName) ) {
			return (short)(metricsTypeMap.get(structName) & 0xFFFF);
		}
		
		// Both bounds are excluded: e.g. 20000 is returned as is, while 16384, 32767 or 40000 fall
		// back to 16384.
		if ( tempid > STRUCT_TYPE_TEMPID_MIN && tempid < STRUCT_TYPE_TEMPID_MAX )
			return (short)(tempid);
		
		return STRUCT_TYPE_TEMPID_MIN;
	}
	
	public final static Map<String,String> getReserved() {
		// Builds a new map on each call, mapping ten reserved names to the string form of
		// DefMetricsValue's class, which Class.toString prefixes with "class ".
		Map<String,String> map = new HashMap<String,String>();
		
		map.put("proc_time", DefMetricsValue.class.toString());
		map.put("retcode", DefMetricsValue.class.toString());
		map.put("rcode", DefMetricsValue.class.toString());
		map.put("proc_count", DefMetricsValue.class.toString());
		map.put("biz_success", DefMetricsValue.class.toString());
		map.put("biz_failed", DefMetricsValue.class.toString());
		map.put("recv", DefMetricsValue.class.toString());
		map.put("send", DefMetricsValue.class.toString());
		map.put("success_rate", DefMetricsValue.class.toString());
		map.put("SuccessRate", DefMetricsValue.class.toString());
		
		return map;
	}
}
