/*
 * Hands out gauge instances keyed by service properties, in the same way the counter template
 * does. select checks the KV, derives the new path, old path and service-id name, and asks the
 * builder for a GaugeInst. yy, thrift, http and unknown build the KV from their arguments first. A
 * GaugeInst just holds the last value set and reports it every period without clearing it.
 */
package com.duowan.sysop.hawk.metrics.client;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 计量工具，用于记录某一个特定指标是实时数值。不同于Histogram仅做频率统计。
 *
 */
public class GaugeTemplate extends MeasureTemplate {

    GaugeTemplate(String name, SIProperty si, MetricsBuilder metrics){
        super(InstrumentTypeEnum.GAUGE, name, si, metrics);
    }

    /**
     * @return 不做细分直接使用
     */
    public GaugeOp select() {
        return select(SIProperty.NA.value());
    }

    /**
     * 返回一个具体的计量器，可做进一步内部数据维护。
     *
     * @param kv property key-values
     * @return 具体计量器，
     */
    public GaugeOp select(SIProperty.KV kv){
        // A null result from checkKV means the KV is usable. "NA" falls back to a gauge named,
        // keyed and pathed after the template. Any other error yields a GaugeInst with a null
        // builder and the error as its name, so isValid is false.
        String err = checkKV(kv);
        if (err != null) {
            return "NA" == err ?
                    metrics_.createGaugeInst(convention_dimname(name_), // dimension
                            name_, // key = instrument name
                            name_+"/"+name_, // path：budget.tag = instrument name
                            "" // tag
                    ) : new GaugeInst("-", err, null);
        }

        String path = toPath(kv);
        String oldpath = toOldPath(kv);
        String name = kv.service_id.toString(); //跟服务id一致
        return metrics_.createGaugeInst(convention_dimname(kv),path, oldpath, name);
    }

    public GaugeOp yy(String... args){
        return select(si_.yy(args));
    }
    public GaugeOp thrift(String... args){ return select(si_.thrift(args)); }
    public GaugeOp http(String... args){ return select(si_.http(args)); }
    public GaugeOp unknown(String... args){ return select(si_.unknown(args)); }

    public static class GaugeInst extends MeasuringInstrument implements GaugeOp {

        /**
         * Only the latest setValue survives; values set between reports are not aggregated.
         */
        private AtomicLong value = new AtomicLong();

        protected GaugeInst(String path, String name, MetricsBuilder builder) {
            super(path, name, InstrumentTypeEnum.GAUGE, builder, false);
        }

        @Override
        public List<MetricsData> getReportMetricsData(long reportTime, short period) {
            List<MetricsData> dataList= new ArrayList<MetricsData>();
            // The current value fills both of the first two fields. Since nothing resets it, an
            // untouched gauge repeats the same value every period.
            MetricsData data = new MetricsData(value.get(),value.get(),0,0,0,reportTime,period, this);
            data.setOldPath(getOldPath());
            data.setPathKey(getPathKey());
            dataList.add(data);
            return dataList;
        }

        @Override
        public int setValue(long v) {
            // Always returns 0 and accepts negative values.
            value.set(v);
            return 0;
        }


        public boolean isValid() {
            // Invalid with no builder, as in the error branch of select, or with the
            // nullPointPrevent builder; toString then falls back to getName().
            if (builder == null || builder == MetricsBuilder.nullPointPrevent) {
                return false;
            } else {
                return true;
            }
        }

        public String toString()
        {
            return (isValid()) ? super.toString() : getName() ;
        }
    }
}
