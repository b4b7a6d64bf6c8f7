/*
 * Counts return codes in two RetCodeData buffers: mark writes into data under lock, and
 * getPeriodicDiffData swaps the buffers under the same lock, so one period's counts can be sent
 * while new marks go to the other.
 */
package com.duowan.sysop.hawk.metrics.client2.type;

import com.duowan.sysop.hawk.metrics.client2.MetricsData;
import com.duowan.sysop.hawk.metrics.client2.MetricsGroup;
import com.duowan.sysop.hawk.metrics.client2.MetricsValue;
import com.duowan.sysop.hawk.metrics.client2.TimeoutPoint;
import com.duowan.sysop.hawk.metrics.client2.TopicProtocol;

import java.util.HashSet;
import java.util.Set;

public class RetCode extends MetricsValue implements CodeOp {

	final Set<String> successCode;
	
	protected RetCodeData data = new RetCodeData();
	protected RetCodeData delta = new RetCodeData();

	final Object lock;
	
	/**
	 * Locks on itself and starts with no success codes, so mark(code) counts every code as failed;
	 * a null success set does the same.
	 */
	public RetCode() {
		lock = this;
		successCode = new HashSet<String>();
	}
	
	public RetCode(Object o, Set<String> successCode) {
		this.lock = o;
		this.successCode = successCode;
	}

	public void mark(String code, boolean isSuccessCode) {
		synchronized(lock) {
			data.mark(code, isSuccessCode);
		}
	}

	public void mark(int code, boolean isSuccessCode) {
		mark(Integer.toString(code), isSuccessCode);
	}

	@Override
	protected MetricsData getPeriodicDiffData(final TimeoutPoint tmo,
			final TopicProtocol tp, final String key, final MetricsGroup group) {
		// The swap doesn't clear either buffer; the one that becomes data is whatever was returned
		// in the previous period.
		synchronized( lock ) {
			RetCodeData t = data;
			data = delta;
			delta = t;
			return delta;
		}
	}
	
	public void mark(String code) {
		mark(code, this.successCode==null ? false: this.successCode.contains(code));
	}

	public void mark(int code) {
		mark(Integer.toString(code));
	}

}
