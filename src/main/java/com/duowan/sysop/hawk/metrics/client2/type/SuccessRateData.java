/*
 * Holds one interval's success and failure counts and writes them as a "successrate" struct with
 * fields 1 to 4. Counts come either from a RetCode delta through calculate, or from the external
 * add and set calls. Each path sets flag to 0x07, and negative input also sets the high nibble.
 */
package com.duowan.sysop.hawk.metrics.client2.type;

import com.duowan.sysop.hawk.metrics.client2.MetricsData;
import com.duowan.sysop.hawk.metrics.client2.ser.Serialize;

/**
 * 单个时间区间内的成功率。
 */
public class SuccessRateData implements MetricsData {
	byte flag;
	
	long total = 0;
	long success = 0;
	long failed = 0;
	
	void calculate(RetCode rcode) {
		// Flag stays -1 when rcode is null, and the previous counts are left as they were.
		flag = -1;
		if (rcode != null) {
			total = rcode.delta.count;
			failed = rcode.delta.failed;
			success = total - failed;
			this.flag = 0x07;
		}
	}
	
	public void serialize(Serialize s) {
		s.setStructNameId("successrate", 0);
		s.writeByteField("flag", 1, flag);
		
		s.writeI64Field("total", 2, total);
		s.writeI64Field("success", 3, success);
		s.writeI64Field("failed", 4, failed);
	}

	// 外部api。增量方式
	public void add(long success, long failed) {
		this.success += success;
		this.failed += failed;
		total += success + failed;
		this.flag = 0x07;
		
		// 传入负数时标记
		if ((success | failed) < 0) {
			this.flag |= 0xF0;
		}
	}

	// 外部api。设置绝对值方式
	public void set(long success, long failed) {
		this.success = success;
		this.failed = failed;
		total = success + failed;
		this.flag = 0x07;
		
		// 传入负数时标记
		if ((success | failed) < 0) {
			this.flag |= 0xF0;
		}
	}

	/**
	 * Clears the counts only; flag keeps its last value.
	 */
	public void reset() {
		total = 0;
		failed = 0;
		success = 0;
	}
}
