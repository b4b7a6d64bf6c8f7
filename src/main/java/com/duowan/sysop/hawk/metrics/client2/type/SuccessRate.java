/*
 * Counts successes and failures in two SuccessRateData buffers; every update goes through add or
 * set under the lock, and getPeriodicDiffData swaps the buffers under that lock and returns the
 * finished one.
 */
package com.duowan.sysop.hawk.metrics.client2.type;

import com.duowan.sysop.hawk.metrics.client2.MetricsData;
import com.duowan.sysop.hawk.metrics.client2.MetricsGroup;
import com.duowan.sysop.hawk.metrics.client2.MetricsValue;
import com.duowan.sysop.hawk.metrics.client2.TimeoutPoint;
import com.duowan.sysop.hawk.metrics.client2.TopicProtocol;

public class SuccessRate extends MetricsValue implements SuccessRateOp {
	protected SuccessRateData data = new SuccessRateData();
	protected SuccessRateData delta = new SuccessRateData();

	protected final Object lock;
	
	public SuccessRate(){
		this.lock = this;
	}
	
	/**
	 * Several SuccessRate objects given the same lock exclude each other's updates and swaps.
	 */
	public SuccessRate(Object lock) {
		this.lock = lock;
	}

	public void inc( boolean success ) {
	    if( success ) add(1, 0);
	    else add(0, 1);

	}
	
	public void addSuccess( long v ) {
	    add(v, 0);
	}
	
	public void addFailed( long v ) {
	    add(0, v);
	}
	
	public void add( long success, long failed ) {
		synchronized(lock) {
			if ( data != null ) {
				data.add(success, failed);
			}
		}	
	}
        
        public void set( long success, long failed ) {
		synchronized(lock) {
			if ( data != null ) {
				data.set(success, failed);
			}
		}	
	}
	
    @Override
	protected MetricsData getPeriodicDiffData(final TimeoutPoint tmo, final TopicProtocol tp, 
				final String key, final MetricsGroup group) {
		SuccessRateData temp;
		
		synchronized( lock ) {
			temp = data;
			data = delta;
			delta = temp;
			// Flag bits from the finished buffer are copied into the new data buffer, so they
			// carry over into the next period.
			data.flag|=delta.flag;
			return delta;
		}	
	}
}
