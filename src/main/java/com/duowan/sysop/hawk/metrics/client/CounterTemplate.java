/*
 * Hands out counters keyed by service properties. select checks a KV, derives the new path, old
 * path and service-id name, and asks the builder to create the counter. yy, thrift, http and
 * unknown first build the KV from their arguments through the SIProperty. CounterInst keeps an
 * atomic total and reports the increment since the last report together with the total.
 */
package com.duowan.sysop.hawk.metrics.client;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 计数器工具，提供中间状态cached
 *
 */
public class CounterTemplate extends MeasureTemplate {

	CounterTemplate(String name, SIProperty si, MetricsBuilder metrics){
		super(InstrumentTypeEnum.COUNTER, name, si, metrics);
	}

	/**
	 * @return 不做细分直接使用
	 */
	public CounterOp select() {
		return select(SIProperty.NA.value());
	}

	/**
	 * 返回一个具体的计数器，可做进一步内部数据维护。
	 *
	 * @param kv property key-values
	 * @return 具体计数器，
	 */
	public CounterOp select(SIProperty.KV kv){
		// A null result from checkKV means the KV is usable. "NA" yields a counter whose
		// dimension, key and path come from the template name alone. Any other error yields a
		// CounterInst with path "-", the error as its name and a null builder, so isValid is
		// false.
		String err = checkKV(kv);
		if (err != null) {
			return "NA" == err ?
				metrics_.createCounterInst(convention_dimname(name_), // dimension
					name_, // key = instrument name
					name_+"/"+name_, // path：budget.tag = instrument name
					"" // tag
				) : new CounterInst("-", err, null);
		}

		String path = toPath(kv);
		String oldpath = toOldPath(kv);
		String name = kv.service_id.toString(); //跟服务id一致
		return metrics_.createCounterInst(convention_dimname(kv),path, oldpath, name);
	}

	public CounterOp yy(String... args){
		return select(si_.yy(args));
	}
	public CounterOp thrift(String... args){ return select(si_.thrift(args)); }
	public CounterOp http(String... args){ return select(si_.http(args)); }
	public CounterOp unknown(String... args){ return select(si_.unknown(args)); }

	public static class CounterInst extends MeasuringInstrument implements CounterOp {

		private AtomicLong value = new AtomicLong();
		private volatile long lastValue = 0;

		protected CounterInst(String path, String name, MetricsBuilder builder) {
			super(path, name, InstrumentTypeEnum.COUNTER, builder, false);
		}

		@Override
		public int inc(int v) {
			// Only positive values count; zero or a negative value returns -1 and leaves the total
			// unchanged.
			if (v > 0) {
				value.addAndGet(v);
				return 0;
			}
			return -1;
		}

		public long getCount(){
			return value.get();
		}

		@Override
		public List<MetricsData> getReportMetricsData(long reportTime, short period) {
			List<MetricsData> dataList= new ArrayList<MetricsData>();
			long total = value.get();
			// The caller's period is passed through, and the old path and path key are copied onto
			// the report.
			MetricsData data = new MetricsData(total-lastValue,total,0,0,0,reportTime,period, this);
			data.setOldPath(getOldPath());
			data.setPathKey(getPathKey());
			lastValue = total;
			dataList.add(data);
			return dataList;
		}

		public boolean isValid() {
			// Invalid when built with no builder, as the error branch of select does, or with the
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
