/*
 * Builds per-service histogram instances that bucket marked values against a shared sorted scale.
 * The template cleans the scale once and passes the same list to each instance, whether the
 * builder creates it or a KV error yields a detached one. Each HistogramInst keeps a ring of 32
 * per-minute MetricsData slots, whose buckets are reset when a new minute claims the slot. It also
 * keeps histo_mono buckets that only grow. A report sums the report-time slot's count, sum, min,
 * max and buckets, and attaches histo_mono as well.
 */
package com.duowan.sysop.hawk.metrics.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 直方图工具，默认频率统计方式。对于非频率统计的通用性需求，使用Gauge。
 *
 */
public class HistogramTemplate extends MeasureTemplate {

    private List<Long> scale = new ArrayList<Long>();
	HistogramTemplate(String name, SIProperty si, MetricsBuilder metrics, List<Long> scale){
		super(InstrumentTypeEnum.HISTOGRAM, name, si, metrics);
        //去重、排序，最多保留100个刻度
        if (scale != null){
            HashSet<Long> set = new HashSet<Long>();
            for(Long l : scale){
                if (l!=null) set.add(l);
            }
            this.scale = new ArrayList<Long>(set);
            Collections.sort(this.scale);
            if (this.scale.size() > 100){
                this.scale = this.scale.subList(0, 100);
            }
            this.scale = Collections.unmodifiableList(this.scale);
        }

	}

	/**
	 * @return 不做细分直接使用
	 */
	public HistogramOp select() {
		return select(SIProperty.NA.value());
	}

	/**
	 * 返回一个具体的计数器，可做进一步内部数据维护。
	 *
	 * @param kv property key-values
	 * @return 具体计数器，
	 */
	public HistogramOp select(SIProperty.KV kv){
		// "NA" falls back to a histogram named after the template. Any other error yields a
		// HistogramInst with a null builder, which is invalid but still carries the scale.
		String err = checkKV(kv);
		if (err != null) {
			return "NA" == err ?
				metrics_.createHistoInst(convention_dimname(name_), // dimension
					name_, // key = instrument name
					name_+"/"+name_, // path：budget.tag = instrument name
					"" , // tag,
                        this.scale
				) : new HistogramInst("-", err, null, this.scale);
		}
		String path = toPath(kv);
		String oldpath = toOldPath(kv);
		String name = kv.service_id.toString(); //跟服务id一致
		return metrics_.createHistoInst(convention_dimname(kv),path, oldpath, name, this.scale);
	}

	public HistogramOp yy(String... args){
		return select(si_.yy(args));
	}
    public HistogramOp thrift(String... args){ return select(si_.thrift(args)); }
    public HistogramOp http(String... args){ return select(si_.http(args)); }
    public HistogramOp unknown(String... args){ return select(si_.unknown(args)); }


	public static class HistogramInst extends MeasuringInstrument implements HistogramOp {

        private static int MAX_COLLECTION_SIZE = 30;
        /**
         * A ring of 32 minute slots, laid out as in Gauge.
         */
        private static int LIST_SIZE = HistogramInst.MAX_COLLECTION_SIZE +2;

        private List<MetricsData> metricsdataList = new ArrayList<MetricsData>(LIST_SIZE);

        private List<Long> scale = null;
        private List<AtomicLong> histo_mono = null; //单调递增，用来服务于当前值的上报

		protected HistogramInst(String path, String name, MetricsBuilder builder, List<Long> scale) {
			super(path, name, InstrumentTypeEnum.HISTOGRAM, builder, false);
            this.scale = scale;
            //创建具有LIST_SIZE个处理单元的数组list
            for(int i = 0; i< LIST_SIZE; i++){
                MetricsData data = new MetricsData();
                data.setScale(scale);
                data.setHisto(buildHisto(scale));
                // Each slot gets its own bucket list. histo_mono is reassigned on every pass, so
                // the list from the final pass is the one kept.
                this.histo_mono = buildHisto(scale);
                metricsdataList.add(data);
            }
		}

		@Override
		public int mark(long delta) {
            long currentTime = System.currentTimeMillis();
            // Stamps the sample with the end of its minute, as in Gauge.
            long timeStamp = (currentTime / MetricsBuilder.MS_OF_MINUTE+1) * MetricsBuilder.MS_OF_MINUTE;
            int itemIndex = mapTimeToItemIndex(timeStamp);
            MetricsData dataElement = metricsdataList.get(itemIndex);
            if(dataElement.getTimeStamp()!=timeStamp){
                dataElement.resetData(timeStamp);
            }
            // Only a non-negative index from updateHisto is mirrored into histo_mono, so the
            // growing buckets track the same index as the per-minute ones.
            int idx = dataElement.updateHisto(delta);
            if (idx >= 0)
                histo_mono.get(idx).incrementAndGet();

			// Always returns 0, whatever the delta.
			return 0;
		}

        /**
         * 用来判断当前时间对应于放在哪个下标的处理单元.
         */
        private int mapTimeToItemIndex(long time){
            return (int)((time/MetricsBuilder.MS_OF_MINUTE)%LIST_SIZE);
        }

        @Override
        public List<MetricsData> getReportMetricsData(long reportTime, short period) {
            List<MetricsData> dataList= new ArrayList<MetricsData>();
            int itemIndex = mapTimeToItemIndex(reportTime);
            MetricsData data = generateReportData(itemIndex, (short)1, period, reportTime);
            dataList.add(data);
            return dataList;
        }

        /**
         * 根据要统计的时间，来统计各个指标.
         */
        private MetricsData generateReportData(int lastItemIndex, short maxItemNum, short period, long currentReportTime){
            long count = 0;
            long sum = 0;
            long min = 0;
            long max = 0;
            long avg = 0;
            boolean init = true;
            long itemTimestamp = currentReportTime;
            // One entry more than the scale, to hold the trailing bucket.
            long histo[] = new long[scale.size()+1];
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

                List<AtomicLong> h = temp.getHisto();
                // Bucket counts are added index by index, bounded by both lengths, so a slot whose
                // bucket list has a different size cannot overrun the array.
                for (int i=0; i < h.size() && i < histo.length; i++)
                    histo[i] += h.get(i).get();

                init = false;
            }
            if (count > 0){
                avg = (long)((double)sum/(double)count * 1000); //精确到0.001
            }

            MetricsData data = new MetricsData(count, sum, min, max, avg, currentReportTime, period, this);
            data.setOldPath(getOldPath());
            data.setPathKey(getPathKey());
            data.setScale(this.scale);
            data.setHistoMono(this.histo_mono);
            // A fresh bucket list receives the summed counts, so the report does not hold the
            // slot's live counters.
            data.setHisto(buildHisto(scale));
            List<AtomicLong> h = data.getHisto();
            for (int i=0; i < h.size() && i < histo.length; i++)
                h.get(i).set(histo[i]);
            return data;
        }

        List<AtomicLong> buildHisto(List<Long> scale)
        {
            // The size is the scale size plus one; for example, scale [10, 50] gives three
            // buckets, the last being the trailer after the final scale entry.
            List<AtomicLong> histo = new ArrayList<AtomicLong>();
            for (int i = 0; i < scale.size(); i++)
                histo.add(new AtomicLong());
            histo.add(new AtomicLong()); //infinity trailer
            return histo;
        }

		public boolean isValid() {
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
