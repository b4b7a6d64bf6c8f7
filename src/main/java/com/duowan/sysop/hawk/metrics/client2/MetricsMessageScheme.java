/*
 * Holds a decoded scheme section: its two lengths, the service name and version, scheme-level
 * attributes and the list of metrics records. It renders all of this as indented text. toString
 * nests each record's own rendering two spaces deeper than the scheme fields. It uses the same
 * line-break-plus-indent convention as the records, so the whole tree prints with consistent
 * indentation.
 */
package com.duowan.sysop.hawk.metrics.client2;

import java.util.ArrayList;
import java.util.List;

class MetricsMessageScheme{
    int section_len;
    int attr_len;
    String service_name;
    String service_version;
    
    MetricsMessageAttributes schemeAttrs = new MetricsMessageAttributes();
    
    List<MetricsMessageMetrics> metrics = new ArrayList<MetricsMessageMetrics>();
    
    public String toString(){
        StringBuilder sb = new StringBuilder(128);
        return toString(sb, System.getProperty("line.separator")).toString();
    }
    
    public StringBuilder toString(StringBuilder sb, String iden){
        String lf = iden;
        iden = new StringBuilder().append(iden).append("  ").toString();
        sb.append("{").append(iden);
        sb.append("section_len=").append(section_len).append(iden);
        // No separator follows attr_len here; the branch below adds one only when more fields
        // follow, so an empty section closes right after attr_len.
        sb.append("attr_len=").append(attr_len);
        
        // A section_len of zero or less prints only the two lengths. For example, section_len 0
        // gives section_len, then attr_len, then the closing brace on the caller's line.
        if(section_len>0){
            sb.append(iden);
            sb.append("service_name=").append('"').append(service_name).append('"').append(iden);
            sb.append("service_version=").append('"').append(service_version).append('"').append(iden);
                    
            sb.append("schemeAttrs=");
            schemeAttrs.toString(sb, iden).append(iden);
            int j=0;
            sb.append("metrics=").append('[');
            for(MetricsMessageMetrics metrics: this.metrics){
                if(j>0) sb.append(',');
                j++;
                sb.append(new StringBuilder().append(iden).append("  ").toString());
                metrics.toString(sb, new StringBuilder().append(iden).append("  ").toString());
            }
            sb.append(iden);
            sb.append(']');
        }
        sb.append(lf);
        sb.append("}");
        return sb;
    }
}
