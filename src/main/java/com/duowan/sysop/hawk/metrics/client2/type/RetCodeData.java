/*
 * Holds one period of return-code counts: a per-code tally plus total and failed counts. The mark
 * methods update it without locking, serialize writes count as field 1 and the per-code tally as
 * field 2, and reset empties it for reuse.
 */
package com.duowan.sysop.hawk.metrics.client2.type;

import com.duowan.sysop.hawk.metrics.client2.MetricsData;
import com.duowan.sysop.hawk.metrics.client2.ser.MapSerialize;
import com.duowan.sysop.hawk.metrics.client2.ser.Serialize;
import com.duowan.sysop.hawk.metrics.client2.ser.TType;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class RetCodeData implements MetricsData {
	/**
	 * Each value is a one-element array, so a repeated code is incremented in place without
	 * another put.
	 */
	Map<String,int[]> dist = new HashMap<String,int[]>();
	long count;
	long failed;
	
	@Override
	public void reset() {
		count = 0;
		failed = 0;
		dist.clear();
	}

	public void mark(String code, boolean isSuccessCode) {
		if ( dist != null ) {
			int[] cc = dist.get(code);
			if ( cc != null ) {
				cc[0]++;
			} else {
				cc = new int[1];
				cc[0]++;
				dist.put(code, cc);
			}
		}
		
		count++;
		if( !isSuccessCode ) 
		    failed++;
	}
	
	/**
	 * Adds v in one step, e.g. mark("500", 3, false) on an empty object leaves dist {"500": [3]},
	 * count 3 and failed 3.
	 */
	public void mark(String code, int v, boolean isSuccessCode) {
		if ( dist != null ) {
			int[] cc = dist.get(code);
			if ( cc != null ) {
				cc[0] += v;
			} else {
				cc = new int[1];
				cc[0] += v;
				dist.put(code, cc);
			}
		}
		
		count+= v;
		if( !isSuccessCode ) 
		    failed+=v;
	}
	

	@Override
	public void serialize(Serialize serializer) {
		serializer.setStructNameId(MetricsType.RCODE, 0);
		Map<String,int[]> m = dist;
		
		serializer.writeI64Field("count", 1, count);
		if ( m != null ) {
			MapSerialize map = serializer.writeMapBegin("dist", 2, 
					TType.STRING, TType.I32, m.size());

			// Entries come out in HashMap order, which is unspecified.
			Iterator<Map.Entry<String, int[]>> it = m.entrySet().iterator();
			while( it.hasNext() ) {
				Map.Entry<String, int[]> e = it.next();
				map.writeString(e.getKey());
				map.writeI32(e.getValue()[0]);
			}
			
			serializer.writeMapEnd();
		}else {
			serializer.writeMapBegin("dist", 2, 
					TType.STRING, TType.I32, 0);

			serializer.writeMapEnd();
		}
	}
}
