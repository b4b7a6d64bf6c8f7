/*
 * Long counter value. Callers add to an atomic running count, and each periodic collection moves
 * that count into delta and sets the count back to zero. Each report therefore carries only that
 * period's increments.
 */
package com.duowan.sysop.hawk.metrics.client2.type;

import com.duowan.sysop.hawk.metrics.client2.MetricsData;
import com.duowan.sysop.hawk.metrics.client2.MetricsGroup;
import com.duowan.sysop.hawk.metrics.client2.MetricsValue;
import com.duowan.sysop.hawk.metrics.client2.TimeoutPoint;
import com.duowan.sysop.hawk.metrics.client2.TopicProtocol;
import com.duowan.sysop.hawk.metrics.client2.ser.Serialize;

import java.util.concurrent.atomic.AtomicLong;

public class Counter extends MetricsValue implements CountOp, MetricsData {
    protected AtomicLong count = new AtomicLong();
    protected long delta;

    @Override
    public long increment() {
        return count.incrementAndGet();
    }

    @Override
    public long add(int c) {

        return count.addAndGet(c);
    }

    @Override
    protected MetricsData getPeriodicDiffData(TimeoutPoint tmo, TopicProtocol tp, String key, MetricsGroup group) {
        // getAndSet makes read-and-clear one atomic step, so an increment racing with collection
        // lands in this period or the next and is not dropped. Example: three increments then
        // collection give delta 3 and count 0.
        delta = count.getAndSet(0);
        return this;
    }

    @Override
    public void serialize(Serialize serializer) {
        // Writes the collected delta, not the live count, as field 1 of the struct.
        serializer.setStructNameId("counter", 0);
        serializer.writeI64Field("count", 1, delta);
    }

    @Override
    public void reset() {
        delta = 0;
    }
}
