/*
 * Holds one decoded metrics record: a header, descriptive meta fields, a data section with a list
 * of DeAttribute values, and record attributes. It renders the record as indented multi-line text,
 * and the header fields are not printed.
 */
package com.duowan.sysop.hawk.metrics.client2;

class MetricsMessageMetrics{
    MetricsMessageMetricsHead head = new MetricsMessageMetricsHead();
    MetricsMessageMetricsMeta meta = new MetricsMessageMetricsMeta();
    MetricsMessageMetricsData data = new MetricsMessageMetricsData();
    MetricsMessageAttributes attrs = new MetricsMessageAttributes();
    
    public String toString(){
        StringBuilder sb = new StringBuilder(128);
        return toString(sb, System.getProperty("line.separator")).toString();
    }
    
    /**
     * Appends the record to sb and returns sb. iden is the line break plus the current
     * indentation, and each nesting level adds two spaces. So from toString() the fields start
     * with a line separator and two spaces, while data entries start with four.
     */
    public StringBuilder toString(StringBuilder sb, String iden){
        String lf = iden;
        iden = new StringBuilder().append(iden).append("  ").toString();
        sb.append('{').append(iden);
        sb.append("metrics_type=").append(meta.metrics_type).append(iden);
        sb.append("period=").append(meta.period).append(iden);
        sb.append("protocol=").append(meta.protocol).append(iden);
        sb.append("dim_num=").append(meta.dim_num).append(iden);
        sb.append("measure_num=").append(meta.measure_num).append(iden);
        sb.append("each_dim_len=").append('[');
        for(int i=0;i<meta.each_dim_len.length; i++){
            if(i>0)
                sb.append(',');
            sb.append(meta.each_dim_len[i]);
        }
        sb.append(']').append(iden);
        sb.append("dimension_name=").append('"').append(meta.dimension_name).append('"').append(iden);
        sb.append("measure_name=").append('"').append(meta.measure_name).append('"').append(iden);
        sb.append("topic_proto_dim=").append('"').append(data.topic_proto_dim).append('"').append(iden);
        
        int j=0;
        sb.append("data=").append('[');
        for(DeAttribute<?> a: data.attrs){
            if(j>0) sb.append(',');
            j++;

            // Each data entry starts on its own line two spaces deeper than the fields, and
            // renders itself with that deeper prefix so its own children nest further.
            sb.append(new StringBuilder().append(iden).append("  ").toString());
            a.toString(sb, new StringBuilder().append(iden).append("  ").toString());
        }
        sb.append(iden);
        sb.append(']').append(iden);
        // Attributes print at field indentation; appending lf then puts the closing brace back at
        // the caller's indentation.
        attrs.toString(sb, iden).append(lf);
        sb.append('}');
        return sb;
    }
}
