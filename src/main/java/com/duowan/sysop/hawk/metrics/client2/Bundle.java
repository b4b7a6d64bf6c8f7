/*
 * Pairs a topic protocol, key and metrics value for one entry, and starts its attribute list with
 * the value's own attribute when it has one; data is left null here.
 */
package com.duowan.sysop.hawk.metrics.client2;

import com.duowan.sysop.hawk.metrics.client2.attribute.Attribute;

import java.util.ArrayList;
import java.util.List;

class Bundle<T extends MetricsValue> {
	final TopicProtocol tp;
	final String key;
	final T val;

	MetricsData data;
	List<Attribute> attrs;

	Bundle(final TopicProtocol tp, String key, T val) {
		this.tp = tp;
		this.key = key;
		this.val = val;

		if (val.attr != null) {
			if (attrs == null)
				attrs = new ArrayList<Attribute>(2);
			attrs.add(val.attr);
		}
	}

}
