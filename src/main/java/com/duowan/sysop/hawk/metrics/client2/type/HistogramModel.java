/*
 * Supplies Histogram values for a model that uses no group; the template passed to the parent gets
 * its own lock object, while every Histogram built later by createMetricsValue shares this model's
 * single lock and scale.
 */
package com.duowan.sysop.hawk.metrics.client2.type;

import com.duowan.sysop.hawk.metrics.client2.AbstractMetrics;
import com.duowan.sysop.hawk.metrics.client2.MetricsGroup;
import com.duowan.sysop.hawk.metrics.client2.TopicProtocol;

public class HistogramModel extends AbstractMetrics<Histogram> {
	final Object lock;
	final Scale scale;
	public HistogramModel(Scale scale) {
		super( new Histogram(new Object(),scale));
		this.scale = scale;
		this.lock = new Object();
	}
	
	@Override
	protected MetricsGroup getGroup(TopicProtocol np, String key) {
		return null;
	}

	@Override
	protected Histogram createMetricsValue(TopicProtocol np, String key,
			MetricsGroup group) {
		return new Histogram(lock,scale) ;
	}

}
