/*
 * Length and offset fields of a metrics record header.
 */
package com.duowan.sysop.hawk.metrics.client2;

class MetricsMessageMetricsHead {
    int metrics_record_len;
    int attr_offset;
    short dimension_name_len;
    short measure_name_len;
    short topic_proto_dim_len;
}
