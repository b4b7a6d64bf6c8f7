/*
 * Receives a result code, one of the three constants below, together with the topic, key, group
 * and data it concerns.
 */
package com.duowan.sysop.hawk.metrics.client2.type;

import com.duowan.sysop.hawk.metrics.client2.MetricsGroup;
import com.duowan.sysop.hawk.metrics.client2.TopicProtocol;

public interface MetricsCallback<T> {
	static final int CB_REJECTED = 0x01;
	static final int CB_SUCCESS = 0x02;
	static final int CB_DUPLICATED = 0x03;
	
	public void onResult(int v, TopicProtocol np, String key, MetricsGroup rm, T data);
}
