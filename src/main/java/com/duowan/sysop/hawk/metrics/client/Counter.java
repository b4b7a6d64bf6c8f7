/*
 * Keeps a running total through incr and, on each report, emits the growth since the previous
 * report along with the total. A template counter holds no value itself; it looks up a concrete
 * counter from the builder using the filled-in path and passes the delta on.
 */
package com.duowan.sysop.hawk.metrics.client;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 计数机制，上报自上次上报以来的增量及累计值。
 *
 */
public class Counter extends MeasuringInstrument {
    private AtomicLong value = new AtomicLong();
    private volatile long lastValue = 0;

    protected Counter(String path, String name, MetricsBuilder builder) {
        super(path, name, InstrumentTypeEnum.COUNTER, builder);
    }

    /**
     * Does nothing under the nullPointPrevent builder. Otherwise the delta is added atomically, so
     * a negative delta lowers the total.
     */
    public void incr(long delta, String... pathTemplateParams) {
        if (builder == MetricsBuilder.nullPointPrevent)
            return;
        if (isTemplate){
            String[] pair = compositePath(pathTemplateParams);
            String concretePath = pair[0];
            String name = pair[1];
            Counter concreteCounter = (Counter)builder.findConcreteInstrument(InstrumentTypeEnum.COUNTER, concretePath, name);
            concreteCounter.incr(delta);
        }else{
            value.addAndGet(delta);
        }
    }

    @Override
    public List<MetricsData> getReportMetricsData(long reportTime, short period) {
        List<MetricsData> dataList= new ArrayList<MetricsData>();
        // Delta is total minus lastValue: for example, a total of 15 after a report at 10 gives 5.
        // lastValue then moves to 15. The period is always 60.
        long total = value.get();
        MetricsData data = new MetricsData(total-lastValue,total,0,0,0,reportTime,(short)60, this);
        lastValue = total;
        dataList.add(data);
        return dataList;
    }
}
