/*
 * Accumulates one period of histogram samples: markNano counts each value into an interval of its
 * Scale and tracks count, sum, max and min, and serialize writes those as fields 1 to 4 plus a
 * point-to-count map as field 5. The class takes no lock, so concurrent callers must order access
 * themselves. reset clears every counter and bucket so the same object can collect the next
 * period.
 */
package com.duowan.sysop.hawk.metrics.client2.type;

import com.duowan.sysop.hawk.metrics.client2.MetricsData;
import com.duowan.sysop.hawk.metrics.client2.ser.MapSerialize;
import com.duowan.sysop.hawk.metrics.client2.ser.Serialize;
import com.duowan.sysop.hawk.metrics.client2.ser.TType;

public class HistogramData implements MetricsData {
	public static final int SCALE_SIZE = 20;

	Scale scale;
	/**
	 * One counter per scale interval, sized to the largest point count a Scale built by checkPoint
	 * can have, so any index find returns for such a scale fits.
	 */
	int[] dist = new int[SCALE_SIZE];
	
	int out_of_range = 0;
	long count;
	long total;
	long max;
	long min;

	public HistogramData(Scale scale) {
		this.scale = scale;
	}

	public void markNano(long t) {
		if ( dist != null && scale != null) {
			// find returns -1 for a value below the first point, which is counted in out_of_range;
			// a value above the last point goes into the last interval.
			int p = scale.find(t); 				// find pos lie in which interval of scale
			if ( p>=0 && p<dist.length ) {
				dist[p]++;
			} else {
				out_of_range++;
			}
		}
		
		total+= t;
		// The count==0 test makes the first sample set both max and min, even when it is zero or
		// negative.
		if( count==0 || t>max ) max = t;
		if( count==0 || t<min ) min = t;
		count++;
	}

	public void mark(long v) {
		if( scale != null ) {
			// mark takes a value in the scale's unit and converts it with mul, e.g. mul 1000 turns
			// 3 into 3000 before bucketing.
			markNano(scale.mul*v);
		} else {
			markNano(v);
		}
	}

	@Override
	public void reset() {
		total = 0;
		count = 0;
		max = 0;
		min = 0;
		out_of_range = 0;
		for ( int i = 0; i < dist.length; i++) {
			dist[i] = 0;
		}
	}

	@Override
	public void serialize(Serialize serializer) {
		serializer.setStructNameId(MetricsType.HISTOGRAM, 0);
		int[] h = dist; 

		serializer.writeI64Field("count", 1, count);
		serializer.writeI64Field("total", 2, total);
		serializer.writeI64Field("max", 3, max);
		serializer.writeI64Field("min", 4, min);
		
		// The map gets one extra entry only when some sample fell below the first point, so its
		// declared size has to include that entry.
		int oneMore = out_of_range > 0 ? 1: 0;
		if ( scale != null && dist != null ) {
			MapSerialize map = serializer.writeMapBegin("dist", 5, 
						TType.I64, TType.I32, oneMore + scale.length());

			if ( oneMore > 0 ) {
					// values below the first point are reported under an extra lower key
					if ( scale.firstPoint() > 0 ) {
						map.writeI64(0);
					} else {
						map.writeI64(Long.MIN_VALUE );
					}
					map.writeI32(out_of_range);
			}
					
			// Each interval is keyed by its lower point, e.g. points {10, 50} send the count for
			// [10, 50) under 10 and the count for 50 and above under 50.
			for ( int i = 0; i < SCALE_SIZE && i < scale.length(); i++) {
					map.writeI64(scale.point[i]);
					map.writeI32(h[i]);
			}
			
			serializer.writeMapEnd();
		}else {
			// Without a scale, field 5 is still written as an empty map, so a reader always finds
			// it.
			serializer.writeMapBegin("dist", 5, 
					TType.I32, TType.I32, 0);
			serializer.writeMapEnd();
		}
	}
	
}
