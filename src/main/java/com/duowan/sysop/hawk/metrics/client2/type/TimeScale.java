/*
 * Builds a Scale whose points are in a TimeUnit, or milliseconds when none is given. It passes
 * checkPoint and Scale the nanoseconds in one unit. Boxed arrays and collections are unboxed with
 * unbound first.
 */
package com.duowan.sysop.hawk.metrics.client2.type;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

/**
 * 按照时间维度度量值。<br/>
 * 刻度点的单位由TimeUnit决定，未指定时为毫秒。<br/>
 */
public final class TimeScale extends Scale {

	public TimeScale(long[] points, TimeUnit unit) {
		// unit.toNanos(1) is 1,000,000 for milliseconds and 1,000,000,000 for seconds.
		super(checkPoint(points, unit.toNanos(1), true), unit.toNanos(1));
	}

	public TimeScale(long[] points) {
		this(points, TimeUnit.MILLISECONDS);
	}

	public TimeScale(Long[] points) {
		this(unbound(points), TimeUnit.MILLISECONDS);
	}
	
	public TimeScale(Collection<Long> points) {
		this(unbound(points.toArray(new Long[points.size()])), TimeUnit.MILLISECONDS);
	}
	
	public TimeScale(String point_str, TimeUnit unit) {
		super(checkPoint(point_str, unit.toNanos(1), true), unit.toNanos(1));
	}

	public TimeScale(String point_str) {
		this(point_str, TimeUnit.MILLISECONDS);
	}
}
