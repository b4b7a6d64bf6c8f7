/*
 * Records timing samples into per-minute buckets kept in a fixed ring of MetricsData objects, and
 * turns one bucket into a report record. A template timer records nothing itself. It builds a
 * concrete path and name from its parameters, gets the matching concrete timer from the builder
 * and forwards the call. start pushes a start time onto a per-thread ring and returns the slot
 * index. stop needs that index back, on the same thread, to compute the elapsed time and add it to
 * the current bucket.
 */
package com.duowan.sysop.hawk.metrics.client;

import java.util.ArrayList;
import java.util.List;

public class MetricsTimer extends MeasuringInstrument {

    private static int MAX_COLLECTION_SIZE = 30;
    /**
     * 32 buckets, one per minute, so a slot is reused every 32 minutes; its old data is dropped
     * once its timestamp no longer matches.
     */
    private static int LIST_SIZE = MAX_COLLECTION_SIZE + 2;

    private List<MetricsData> metricsdataList = new ArrayList<MetricsData>(LIST_SIZE);

    /**
     * Each thread has its own ring of start slots, so an index returned by start means something
     * to stop only on the thread that called start.
     */
    ThreadLocal<TimerStartContext> stackTls = new ThreadLocal<TimerStartContext>() {
        protected TimerStartContext initialValue() {
            return new TimerStartContext();
        }
    };

    protected MetricsTimer(String path, String name, MetricsBuilder builder) {
        super(path, name, InstrumentTypeEnum.TIMER, builder);
        for (int i = 0; i < LIST_SIZE; i++) {
            metricsdataList.add(new MetricsData());
        }

    }

    //返回对象下标，用于stop
    public int start(String... pathTemplateParams) {
        // stop also returns 0 early for this builder without reading the index.
        if (builder == MetricsBuilder.nullPointPrevent) {
            return 0;
        }
        //当前对象（MetricsTimer）是否是模板
        if (isTemplate) {
            //创建实例对象(Instance)，得到Instance绝对路径，Instance名字，Instance的index
            //通过绝对路径和Instance名字找到MetricsTimer(stack)
            String[] pair = compositePath(pathTemplateParams);
            String concretePath = pair[0];
            String name = pair[1];
            MetricsTimer concreteTimer = (MetricsTimer) builder.findConcreteInstrument(InstrumentTypeEnum.TIMER,
                    concretePath, name);
            // The concrete timer keeps its own start slot; the template's slot stores the concrete
            // path and this child index so that stop can find it again.
            int childIndex = concreteTimer.start();
            //将开始时对象的值push到stack中（当前模板对象的stack），stack的index用于stop
            return stackTls.get().push(System.currentTimeMillis() * 1000, concretePath, childIndex);
        } else
            return stackTls.get().push(System.currentTimeMillis() * 1000, null, -1);
    }

    public void timeus(long duration, String... pathTemplateParams) {
        if (builder == MetricsBuilder.nullPointPrevent) {
            return;
        }
        if (isTemplate) {
            String[] pair = compositePath(pathTemplateParams);
            String concretePath = pair[0];
            String name = pair[1];
            MetricsTimer concreteTimer =
                    (MetricsTimer) builder.findConcreteInstrument(InstrumentTypeEnum.TIMER, concretePath, name);
            // On a concrete timer, time and timeus accumulate the same way, so forwarding to time
            // records the same value.
            concreteTimer.time(duration);
        } else {
            long currentTime = System.currentTimeMillis();
            // Rounds up to the next minute boundary, with M being MS_OF_MINUTE: a time of 2.5M and
            // a time of exactly 2M both give 3M.
            long timeStamp = (currentTime / MetricsBuilder.MS_OF_MINUTE + 1) * MetricsBuilder.MS_OF_MINUTE;
            int list_index = mapTimeToItemIndex(timeStamp);
            MetricsData dataElement = metricsdataList.get(list_index);
            // A slot still stamped with a minute from 32 minutes earlier, or never written, is
            // cleared before the sample is added.
            if (dataElement.getTimeStamp() != timeStamp) {
                dataElement.resetData(timeStamp);
            }
            dataElement.cumulateData(duration);
        }
    }

    public void timems(long duration, String... pathTemplateParams) {
        // Multiplies by 1000, so 3 becomes 3000, then records through timeus.
        timeus(duration * 1000, pathTemplateParams);
    }

    public void time(long duration, String... pathTemplateParams) {
        if (builder == MetricsBuilder.nullPointPrevent) {
            return;
        }
        if (isTemplate) {
            String[] pair = compositePath(pathTemplateParams);
            String concretePath = pair[0];
            String name = pair[1];
            MetricsTimer concreteTimer =
                    (MetricsTimer) builder.findConcreteInstrument(InstrumentTypeEnum.TIMER, concretePath, name);
            concreteTimer.time(duration);
        } else {
            long currentTime = System.currentTimeMillis();
            long timeStamp = (currentTime / MetricsBuilder.MS_OF_MINUTE + 1) * MetricsBuilder.MS_OF_MINUTE;
            int list_index = mapTimeToItemIndex(timeStamp);
            MetricsData dataElement = metricsdataList.get(list_index);
            if (dataElement.getTimeStamp() != timeStamp) {
                dataElement.resetData(timeStamp);
            }
            dataElement.cumulateData(duration);
        }
    }


    //返回开始到结束的时间差
    public long stop(int index) {
        if (builder == MetricsBuilder.nullPointPrevent) {
            return 0;
        }

        //模板实例对象
        if (isTemplate) {
            //根据索引从模板实例对象的stack中得到开始时的对象
            TimerStartContextElement element = stackTls.get().pop(index);
            // pop returns null only for an index outside 0..49; otherwise it returns a copy of
            // whatever start now occupies that slot.
            if (element == null)
                return 0;
            //也可能是实例对象
            MetricsTimer concreteTimer =
                    (MetricsTimer) builder.findConcreteInstrument(InstrumentTypeEnum.TIMER, element.getConcretePath(), name);
            return concreteTimer.stop(element.getChildIndex());
        } else {
            //当前对象不是模板，
            TimerStartContextElement element = stackTls.get().pop(index);
            if (element == null)
                return 0;
            //得到开始到结束的时间
            long durationTime = System.currentTimeMillis() * 1000 - element.getStartTime();
            long currentTime = System.currentTimeMillis();
            //算下一分钟
            long timeStamp = (currentTime / MetricsBuilder.MS_OF_MINUTE + 1) * MetricsBuilder.MS_OF_MINUTE;
            //获取在List中的index
            int list_index = mapTimeToItemIndex(timeStamp);
            //得到对应的MetricsData
            MetricsData dataElement = metricsdataList.get(list_index);
            if (dataElement.getTimeStamp() != timeStamp) {
                dataElement.resetData(timeStamp);
            }
            //修改MetricsData中的数据/计数
            dataElement.cumulateData(durationTime);
            return durationTime;
        }
    }

    private int mapTimeToItemIndex(long time) {
        // The minute number modulo 32: a timestamp of 70M maps to slot 70 % 32 = 6.
        return (int) (((time / MetricsBuilder.MS_OF_MINUTE) % LIST_SIZE));
    }

    /**
     * Reads only the bucket in reportTime's slot and counts it only if its stored timestamp equals
     * reportTime, so reportTime must be a minute boundary like those the record methods store.
     */
    public List<MetricsData> getReportMetricsData(long reportTime, short period) {
        List<MetricsData> dataList = new ArrayList<MetricsData>();
        int itemIndex = mapTimeToItemIndex(reportTime);
        MetricsData data = generateReportData(itemIndex, (short)1, reportTime);
        dataList.add(data);
        return dataList;
    }

    /**
     * Walks backwards maxItemNum slots from lastItemIndex, expecting timestamps one minute apart
     * starting at currentReportTime, and sums the slots that match; period is maxItemNum * 60, so
     * 1 gives 60.
     */
    private MetricsData generateReportData(int lastItemIndex, short maxItemNum, long currentReportTime) {
        long count = 0;
        long sum = 0;
        long min = 0;
        long max = 0;
        long avg = 0;
        boolean init = true;
        long itemTimestamp = currentReportTime;
        short period = (short) (maxItemNum * 60);

        while (maxItemNum-- > 0) {
            MetricsData temp = metricsdataList.get(lastItemIndex--);
            // Wraps from slot 0 to slot 31.
            if (lastItemIndex < 0) {
                lastItemIndex = LIST_SIZE - 1;
            }
            if (temp.getTimeStamp() != itemTimestamp) {
                itemTimestamp -= MetricsBuilder.MS_OF_MINUTE;
                continue;
            }
            itemTimestamp -= MetricsBuilder.MS_OF_MINUTE;
            count += temp.getCount().get();
            sum += temp.getSum().get();
            if (init || min > temp.getMin()) {
                min = temp.getMin();
            }
            if (init || max < temp.getMin()) {
                max = temp.getMax();
            }
            init = false;
        }
        // With no matching samples avg stays 0; otherwise it is the mean times 1000, so a sum of
        // 9000 over a count of 4 gives 2250000.
        if (count > 0) {
            avg = (long) (((double) sum / (double) count)*1000);
        }
        return new MetricsData(count, sum, min, max, avg, currentReportTime, period, this );
    }
}
