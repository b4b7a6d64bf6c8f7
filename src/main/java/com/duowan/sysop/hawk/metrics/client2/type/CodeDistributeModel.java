/*
 * Builds RetCode values for return-code distributions. Every value the model creates shares the
 * model's single lock object and its fixed set of success codes, and no metrics group is used.
 */
package com.duowan.sysop.hawk.metrics.client2.type;

import com.duowan.sysop.hawk.metrics.client2.AbstractMetrics;
import com.duowan.sysop.hawk.metrics.client2.MetricsGroup;
import com.duowan.sysop.hawk.metrics.client2.TopicProtocol;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class CodeDistributeModel extends AbstractMetrics<RetCode> {
    final Object lock;
    final Set<String> successCode;

    /**
     * A null varargs array gives an empty success set. The codes are copied into a new set and
     * wrapped read-only, so later changes to the caller's array don't reach it.
     */
    public CodeDistributeModel(String... successCode) {
        super(new RetCode());
        HashSet<String> set = new HashSet<String>();
        if (successCode != null) {
            set.addAll(Arrays.asList(successCode));
        }
        this.successCode = Collections.unmodifiableSet(set);
        lock = new Object();
    }

    @Override
    protected MetricsGroup getGroup(TopicProtocol np, String key) {
        return null;
    }

    @Override
    protected RetCode createMetricsValue(TopicProtocol np, String key, MetricsGroup group) {
        return new RetCode(lock, successCode);
    }
}
