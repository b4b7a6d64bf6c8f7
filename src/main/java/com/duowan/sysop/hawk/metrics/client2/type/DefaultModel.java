/*
 * Model that creates DefMetricsValue objects bound to one DefMetricsGroup and attribute, and
 * serves as its own callback. When onResult receives CB_SUCCESS for a value, it registers that
 * value under the companion topics. proc_time, retcode, proc_count and the business counters then
 * share one object.
 */
package com.duowan.sysop.hawk.metrics.client2.type;

import com.duowan.sysop.hawk.metrics.client2.AbstractMetrics;
import com.duowan.sysop.hawk.metrics.client2.MetricsGroup;
import com.duowan.sysop.hawk.metrics.client2.TopicProtocol;
import com.duowan.sysop.hawk.metrics.client2.attribute.Attribute;

public class DefaultModel extends AbstractMetrics<DefMetricsValue> implements MetricsCallback<DefMetricsValue>{
    protected final DefMetricsGroup group;
    protected final Attribute attr;


    /**
     * The placeholder given to the base class is itself a DefMetricsValue, whose constructor reads
     * the group's scale, so the group must be non-null.
     */
    public DefaultModel(DefMetricsGroup group, Attribute attr) {
        super(new DefMetricsValue(group, attr));
        this.group = group;
        this.attr = attr;
    }

    /**
     * Looks up the value for the key using this model's attribute.
     */
    @Override
    public DefMetricsValue get(String key) {
        return get(key, attr);
    }

    @Override
    protected MetricsGroup getGroup(TopicProtocol np, String key) {
        return group;
    }

    /**
     * Ignores the group argument and always binds new values to this model's group and attribute.
     */
    @Override
    protected DefMetricsValue createMetricsValue(TopicProtocol np, String key, MetricsGroup group) {
        return new DefMetricsValue(this.group, attr);
    }

    @Override
    protected MetricsCallback<DefMetricsValue> callback() {
        return this;
    }

    @Override
    public void onResult(int result, TopicProtocol tp, String key, MetricsGroup group, DefMetricsValue val) {
        // Companion topics are added only when our candidate was stored.
        if (result == CB_SUCCESS && val != null) {
            val.addSuccessRate(tp, key, this.group);
        }
    }
}
