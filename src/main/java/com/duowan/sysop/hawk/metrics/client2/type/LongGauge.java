/*
 * Gauge kept in an AtomicLong, so each update is atomic without a lock. reset does nothing and
 * getPeriodicDiffData hands back the object itself, so every period reports the current absolute
 * value rather than a change since the last period.
 */
package com.duowan.sysop.hawk.metrics.client2.type;

import com.duowan.sysop.hawk.metrics.client2.MetricsData;
import com.duowan.sysop.hawk.metrics.client2.MetricsGroup;
import com.duowan.sysop.hawk.metrics.client2.MetricsValue;
import com.duowan.sysop.hawk.metrics.client2.TimeoutPoint;
import com.duowan.sysop.hawk.metrics.client2.TopicProtocol;
import com.duowan.sysop.hawk.metrics.client2.ser.Serialize;

import java.util.concurrent.atomic.AtomicLong;

public class LongGauge extends MetricsValue implements MetricsData, IGauge {
	protected AtomicLong val = new AtomicLong();

	@Override
	public void setValue(long v) {
		this.val.set(v);
	}

	@Override
	public void inc() {
		val.incrementAndGet();
	}

	@Override
	public void dec() {
		val.decrementAndGet();
	}

	@Override
	public void add(long v) {
		val.addAndGet(v);
	}

	@Override
	public void sub(long v) {
		// Subtraction is done by adding the negated value; like every update here, the result
		// wraps on long overflow.
		val.addAndGet(-v);
	}

	@Override
	public void reset() {}

	@Override
	public void serialize(Serialize serializer) {
		serializer.setStructNameId(MetricsType.GAUGE, 0);

		serializer.writeI64Field("gauge", 1, val.get());
	}


	@Override
	protected MetricsData getPeriodicDiffData(TimeoutPoint tmo,
			TopicProtocol tp, String key, MetricsGroup group) {
		return this;
	}

}
