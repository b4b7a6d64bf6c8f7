/*
 * Aggregates values recorded per minute into a ring of 32 MetricsData slots and reports one
 * minute's count, sum, min, max and average. guage stamps each sample with the end of its minute
 * and picks the slot from the minute number modulo the ring size. It clears a slot that still
 * holds an older minute before cumulating into it. getReportMetricsData reads back the slot for
 * the report time through generateReportData. Template gauges forward to a concrete gauge found
 * through the builder.
 */
package com.duowan.sysop.hawk.metrics.client;

import java.util.ArrayList;
import java.util.List;

public class Gauge extends MeasuringInstrument {
    private static int MAX_COLLECTION_SIZE = 30;
    /**
     * 32 slots in all, so a slot is reused every 32 minutes.
     */
    private static int LIST_SIZE = MAX_COLLECTION_SIZE+2;

    private List<MetricsData> metricsdataList = new ArrayList<MetricsData>(LIST_SIZE);

    protected Gauge(String path, String name, MetricsBuilder builder) {
        super(path, name, InstrumentTypeEnum.METER, builder);
        //创建具有LIST_SIZE个处理单元的数组list
        for(int i = 0; i< LIST_SIZE; i++){
            metricsdataList.add(new MetricsData());
        }
    }

    public void guage(long delta, String ...pathTemplateParams){
        if (builder == MetricsBuilder.nullPointPrevent)
            return;
        if (isTemplate) {
            String[] pair = compositePath(pathTemplateParams);
            String concretePath = pair [0];
            String name         = pair[1];
            Gauge concreteGauge = (Gauge) builder.findConcreteInstrument(InstrumentTypeEnum.METER, concretePath, name);
            concreteGauge.guage(delta);
        } else {
            long currentTime = System.currentTimeMillis();
            // Rounds up to the next minute boundary. If MS_OF_MINUTE is 60 000, then 90 000 ms
            // gives (1+1)*60 000 = 120 000, and 120 000 itself gives 180 000.
            long timeStamp = (currentTime / MetricsBuilder.MS_OF_MINUTE+1) * MetricsBuilder.MS_OF_MINUTE;
            int itemIndex = mapTimeToItemIndex(timeStamp);
            MetricsData dataElement = metricsdataList.get(itemIndex);
            // A slot still stamped with a minute 32 or more minutes back is cleared, so old data
            // never merges into the new minute.
            if(dataElement.getTimeStamp()!=timeStamp){
                dataElement.resetData(timeStamp);
            }
            dataElement.cumulateData(delta);
        }
    }

    /**
     * 用来判断当前时间对应于放在哪个下标的处理单元.
     */
    private int mapTimeToItemIndex(long time){
        // For example, time 180 000 is minute 3, which maps to slot 3; minute 35 also lands in
        // slot 3.
        return (int)((time/MetricsBuilder.MS_OF_MINUTE)%LIST_SIZE);
    }

    @Override
    public List<MetricsData> getReportMetricsData(long reportTime, short period) {
        List<MetricsData> dataList= new ArrayList<MetricsData>();
        int itemIndex = mapTimeToItemIndex(reportTime);
        MetricsData data = generateReportData(itemIndex,(short)1,reportTime);
        dataList.add(data);
        return dataList;
    }

    /**
     * 根据要统计的时间，来统计各个指标.
     */
    private MetricsData generateReportData(int lastItemIndex, short maxItemNum, long currentReportTime){
        long count = 0;
        long sum = 0;
        long min = 0;
        long max = 0;
        long avg = 0;
        boolean init = true;
        long itemTimestamp = currentReportTime;
        short period = (short)(maxItemNum*60);
        // Walks backwards from lastItemIndex for maxItemNum slots, wrapping from 0 to LIST_SIZE-1.
        // Each earlier slot is expected to be stamped one minute earlier, and a slot with any
        // other stamp is skipped. With maxItemNum 1, only the report-time slot counts.
        while(maxItemNum>0){

            MetricsData temp = metricsdataList.get(lastItemIndex);
            if((--lastItemIndex)<0){
                lastItemIndex = LIST_SIZE-1;
            }

            maxItemNum--;
            if(temp.getTimeStamp()!=itemTimestamp){
                itemTimestamp -= MetricsBuilder.MS_OF_MINUTE;
                continue;
            }

            itemTimestamp -= MetricsBuilder.MS_OF_MINUTE;
            count += temp.getCount().get();
            sum += temp.getSum().get();
            if(init || min>temp.getMin()) min = temp.getMin();
            if(init || max<temp.getMin()) max = temp.getMax();
            init = false;
        }
        if (count > 0){
            // The average is scaled by 1000, so a sum of 7 over a count of 2 gives 3500; it stays
            // 0 when no slot matched.
            avg = (long)((double)sum/(double)count * 1000); //精确到0.001
        }

        return new MetricsData(count, sum, min, max, avg, currentReportTime, period, this);
    }
}
