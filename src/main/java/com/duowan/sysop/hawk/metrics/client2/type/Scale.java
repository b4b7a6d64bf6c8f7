/*
 * Holds an ascending list of at most 20 interval boundaries, each multiplied by mul, and maps a
 * value to the interval it falls in. checkPoint builds the list from an array or a comma-separated
 * string; HistogramData calls find to pick a bucket.
 */
package com.duowan.sysop.hawk.metrics.client2.type;

import java.util.Arrays;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

public class Scale {
	public static final int MAX_POINT = HistogramData.SCALE_SIZE;
	protected final long mul;
	protected final long[] point;
	
	public Scale(long[] points) {
		this( checkPoint(points, 1, false) ,1);
	}
	
	public Scale(Long[] points) {
		this( checkPoint(unbound(points), 1, false) ,1);
	}

	
	/**
	 * Stores the array as given, with no sorting or checks; find's binary search needs it sorted
	 * ascending.
	 */
	protected Scale(long[] points, long mul) {
		
		this.mul = mul;
		this.point = points;
	}
	
	public int length()
	{
		return point.length;
	}
	
	public long firstPoint() {
		return point[0];
	}
	
	protected static long[] unbound(Long[] scale) {
		long [] ret = new long[scale.length];
		for( int i = 0; i < ret.length; i++){
			// A null element throws NullPointerException when unboxed.
			ret[i] = scale[i];
		}
		
		return ret;
	}
	
	//------------------------------------------------------
	// help 
	//------------------------------------------------------
	protected static long[] checkPoint(long[] points, long mul, boolean gt_0) {
		if( points == null ) throw new NullPointerException();
		if( points.length == 0 ) throw new IllegalArgumentException("zero length");
		
		// The TreeSet sorts and removes duplicates; with gt_0 set, values that are zero or
		// negative are dropped before scaling.
		SortedSet<Long> set = new TreeSet<Long>();
		for( int i = 0; i < points.length; i++) {
			if ( (gt_0 == false) || (points[i] > 0) )
				set.add(points[i] * mul);
		}
		
		if( set.size() == 0 ) 
			throw new IllegalArgumentException("scale should not be all negative");
		
		// Only the smallest MAX_POINT values are kept, e.g. 25 distinct points leave the lowest
		// 20.
		points = new long[Math.min(MAX_POINT, set.size())];
		Iterator<Long> it = set.iterator();
		for (int i = 0; i < MAX_POINT && it.hasNext(); i++) {
			points[i] = it.next();
		}
		
		Arrays.sort(points);
		
		return points;
	}

	protected static long[] checkPoint(String point, long mul, boolean gt_0) {
		SortedSet<Long> set = new TreeSet<Long>();
		String[] ss = point.split(",");
		for( int i = 0; i < ss.length; i++) {
			try{
				// Parts that don't parse are skipped silently, e.g. "10, x, 5, 10" gives {5, 10}.
				long v = Long.parseLong(ss[i].trim());
				if ( (gt_0 == false) || (v > 0) )
					set.add(v * mul);
			} catch(Exception e){}
		}
		
		if( set.size() == 0 ) 
			throw new IllegalArgumentException("can not parse any long value from the string");
		
		long[] points = new long[Math.min(MAX_POINT, set.size())];
		Iterator<Long> it = set.iterator();
		for (int i = 0; i < MAX_POINT && it.hasNext(); i++) {
			points[i] = it.next();
		}
		Arrays.sort(points);
		return points;
	}


	
	// index of the interval containing v, -1 if v lies below the first point
	public int find( long v ) {
        // e.g. points {10, 50, 100}: 10 gives 0; 30 has insertion point 1 and gives 0; 5 gives -1;
        // 200 gives 2.
        int p = Arrays.binarySearch(point,0,point.length, v);
		if( p < 0 ) {
			p = (-p) - 1;
			return p - 1 ;
		} else
			return p;
	}
}
