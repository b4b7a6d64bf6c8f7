/*
 * Model producing LongGauge values. Each new value is a fresh LongGauge, a LongGauge also serves
 * as the placeholder given to the base class, and no metrics group is used.
 */
package com.duowan.sysop.hawk.metrics.client2.type;

import com.duowan.sysop.hawk.metrics.client2.AbstractMetrics;
import com.duowan.sysop.hawk.metrics.client2.MetricsGroup;
import com.duowan.sysop.hawk.metrics.client2.TopicProtocol;

public class GaugeModel extends AbstractMetrics<LongGauge> {

    public GaugeModel() {
        super(new LongGauge());
    }

    @Override
    protected MetricsGroup getGroup(TopicProtocol np, String key) {
        return null;
    }

    @Override
    protected LongGauge createMetricsValue(TopicProtocol np, String key, MetricsGroup group) {
        return new LongGauge();
    }
}
