/*
 * Supplies the attribute list for a given topic protocol key.
 */
package com.duowan.sysop.hawk.metrics.client2;

import com.duowan.sysop.hawk.metrics.client2.attribute.Attribute;

import java.util.List;

public interface MetricsValueAttribute{
    List<Attribute> getAttributes(TopicProtocol key);
}
