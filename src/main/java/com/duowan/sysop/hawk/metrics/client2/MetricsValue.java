/*
 * Abstract base for metric values that produce periodic difference data for a topic protocol and a
 * metrics group. A value counts as valid only once its SchemaDataTree is set.
 */
package com.duowan.sysop.hawk.metrics.client2;

import com.duowan.sysop.hawk.metrics.client2.attribute.Attribute;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class MetricsValue extends MetricsObject{
    /**
     * Shared read-only empty list, built once for all instances.
     */
    static final List<Attribute> emptyAttrs;
    static{
        List<Attribute> attrs = new ArrayList<Attribute>();
        emptyAttrs = Collections.unmodifiableList(attrs);
    }
    
    SchemaDataTree dt;
    Attribute attr;
    
    public MetricsValue(){}
    protected MetricsValue(Attribute attr){
        this.attr = attr;
    }
    
    protected abstract MetricsData getPeriodicDiffData(TimeoutPoint tmo, TopicProtocol tp, String metricsName, MetricsGroup mg);
    
    /**
     * Resets the given data object; a null argument is ignored.
     */
    protected void destroy(MetricsData md){
        if(md!=null){
            md.reset();
        }
    }
    
    public boolean isValid(){
        return dt!=null?true:false;
    }
}
