/*
 * Model producing Counter values. Each new value is a fresh Counter, a Counter also serves as the
 * placeholder given to the base class, and no metrics group is assigned.
 */
package com.duowan.sysop.hawk.metrics.client2.type;

import com.duowan.sysop.hawk.metrics.client2.AbstractMetrics;
import com.duowan.sysop.hawk.metrics.client2.MetricsGroup;
import com.duowan.sysop.hawk.metrics.client2.TopicProtocol;

public class CounterModel extends AbstractMetrics<Counter> {
    public CounterModel() {
        super(new Counter());
    }

    @Override
    protected MetricsGroup getGroup(TopicProtocol np, String key) {
        return null;
    }

    @Override
    protected Counter createMetricsValue(TopicProtocol np, String key, MetricsGroup group) {
        return new Counter();
    }
}
