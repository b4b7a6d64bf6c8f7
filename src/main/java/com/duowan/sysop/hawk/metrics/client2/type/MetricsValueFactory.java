/*
 * Builds a metrics value for a topic, key and group, with a template value passed in.
 */
package com.duowan.sysop.hawk.metrics.client2.type;

import com.duowan.sysop.hawk.metrics.client2.MetricsGroup;
import com.duowan.sysop.hawk.metrics.client2.TopicProtocol;

@SuppressWarnings("rawtypes")
public interface MetricsValueFactory<T> {
	public T createMetricsValue(TopicProtocol np, String key, MetricsGroup rm, T template);
}
