/*
 * Type, period, protocol, dimension and measure fields of one metrics record.
 */
package com.duowan.sysop.hawk.metrics.client2;

class MetricsMessageMetricsMeta {
    short metrics_type;
    short period;
    short protocol;
    byte dim_num;
    byte measure_num;
    byte[] each_dim_len;
    String dimension_name;
    String measure_name;
}
