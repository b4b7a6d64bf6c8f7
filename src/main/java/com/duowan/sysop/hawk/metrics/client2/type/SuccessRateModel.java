/*
 * Adapts AbstractMetrics to success-rate counters. The base gets a SuccessRate built without
 * arguments, and each value created for a protocol and key gets a SuccessRate that shares this
 * model's single lock object. No group is returned.
 */
package com.duowan.sysop.hawk.metrics.client2.type;

import com.duowan.sysop.hawk.metrics.client2.AbstractMetrics;
import com.duowan.sysop.hawk.metrics.client2.MetricsGroup;
import com.duowan.sysop.hawk.metrics.client2.TopicProtocol;

/**
 * 成功率统计器模型和操作API。
 */
public class SuccessRateModel extends AbstractMetrics<SuccessRate> {
	final Object lock = new Object();

	public SuccessRateModel() {
		super(new SuccessRate());
	}

	@Override
	protected MetricsGroup getGroup(TopicProtocol protocol, String key) {
		return null;
	}

	@Override
	protected SuccessRate createMetricsValue(TopicProtocol protocol,
			String key, MetricsGroup group) {
		return new SuccessRate(lock);
	}	
	
}
