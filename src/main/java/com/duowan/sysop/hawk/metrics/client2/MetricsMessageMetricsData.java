/*
 * Data section of a metrics record: topic dimension text and its attribute values.
 */
package com.duowan.sysop.hawk.metrics.client2;

import java.util.ArrayList;
import java.util.List;

class MetricsMessageMetricsData{
    String topic_proto_dim;
    
    List<DeAttribute<?>> attrs = new ArrayList<DeAttribute<?>>();
}
