/*
 * Accumulates one instrument's samples for a period (count, sum, min, max, avg and optional
 * histogram bins) and writes them as one binary record. Samples arrive through cumulateData or
 * updateHisto, which update the counters with atomic operations. resetData clears the counters
 * once per new timestamp. packageLen computes the byte size of exactly the layout that
 * packageRecord writes, so the two must change together. Type, path and name come from the owning
 * MeasuringInstrument, while oldPath and pathKey are copied from it at construction.
 */
package com.duowan.sysop.hawk.metrics.client;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * MetricsData holds the data collected for an instrument and packs it for publishing.
 */

public class MetricsData {
    
    private AtomicLong count = new AtomicLong();
    private AtomicLong sum   = new AtomicLong();
    private AtomicLong min   = new AtomicLong();
    private AtomicLong max   = new AtomicLong();
    private long       avg;

    //Histogram counter item
    private List<AtomicLong> histo = new ArrayList<AtomicLong>();
    /**
     * Per-bin values written next to each histo count when packing; indexed like histo, and
     * resetData leaves them untouched.
     */
    private List<AtomicLong> histo_mono = new ArrayList<AtomicLong>();
    /**
     * Must be sorted ascending for the binary search in updateHisto. histo may hold one more bin
     * than scale, for values above the last bound.
     */
    private List<Long> scale = new ArrayList<Long>();// 各bin的上界

    //endpoint properties
    private volatile long   timeStamp;
    short                   period;

    //owning instrument
    MeasuringInstrument             instrument;
    String pathKey="";
    String oldPath="";

    public MetricsData(){
    	
    }
    
    /**
     * Both constructors read oldPath and pathKey from instrument, so it must not be null; the
     * short form leaves sum, min, max and avg at zero.
     */
    public MetricsData(long count,long sum,long min,long max,long avg, long timeStamp,short period,MeasuringInstrument instrument){
    	this.count.set(count);
    	this.sum.set(sum);
    	this.min.set(min);
    	this.max.set(max);
    	this.avg = avg;
    	this.timeStamp = timeStamp;
    	this.period = period;
        this.instrument = instrument;
        this.setOldPath(instrument.getOldPath());
        this.setPathKey(instrument.getPathKey());
    }
    
    public MetricsData(long count, long timeStamp,short period,MeasuringInstrument instrument){
    	this.count.set(count);
    	this.timeStamp = timeStamp;
    	this.period = period;
        this.instrument = instrument;        
        this.setOldPath(instrument.getOldPath());
        this.setPathKey(instrument.getPathKey());
    }
    
    
    public AtomicLong getSum() {
		return sum;
	}

	public void setCount(long count){
    	this.count.set(count);
    }
    
	public void setSum(long sum) {
		this.sum.set(sum);
	}

	public void setMin(long min) {
		this.min.set(min);
	}

	public void setMax(long max) {
		this.max.set(max);
	}

	public void setAvg(long avg) {
		this.avg = avg;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	public AtomicLong getCount() {
		return count;
	}

	public long getMin() {
		return min.get();
	}

	public long getMax() {
		return max.get();
	}

	public long getAvg() {
		return avg;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public List<AtomicLong> getHisto() {
		return histo;
	}

	public void setHisto(List<AtomicLong> histo) {
		this.histo = histo;
	}

	public void setHistoMono(List<AtomicLong> histo) {
		this.histo_mono = histo;
	}

	public List<Long> getScale() {
		return scale;
	}

	public void setScale(List<Long> scale) {
		this.scale = scale;
	}

    /**
     * count is incremented first because setMinValue and setMaxValue treat a count of 1 as the
     * first sample of the period.
     */
    public void cumulateData(long delta){
    	 count.incrementAndGet();
         sum.addAndGet(delta);
         setMinValue(delta);
         setMaxValue(delta);
    }

    /**
     * A second call with the same timestamp returns without clearing anything, so only the first
     * reset for a period takes effect. period goes back to 60 and the histo bins are zeroed, while
     * histo_mono and scale are kept.
     */
    public synchronized void resetData(long timeStamp) {
        if (this.timeStamp == timeStamp) {
            return;
        }

        count.set(0);
        sum.set(0);
        min.set(0);
        max.set(0);
        avg = 0;
        period = 60;

        this.timeStamp = timeStamp;

        for (AtomicLong e : histo) {
            e.set(0);
        }
    }

    /**
     * After a reset min is 0, so without the first-sample case any positive value would leave min
     * at 0. Later samples return early when the stored min is already lower; otherwise
     * compareAndSet is retried until this value is stored or another thread has stored one no
     * larger.
     */
    private final void setMinValue(long value){
        if(count.get() == 1){
        	min.set(value);
        	return;
        }
        if(min.get() < value) return;
        long current;
        while(value < (current = min.get())){
        	if(min.compareAndSet(current, value))
        			break;
        	   }
    }
    /**
     * Mirrors setMinValue for the maximum.
     */
    private final void setMaxValue(long value){
        if(count.get() == 1){
        	max.set(value);
        	return;
        }
        if(max.get() > value) return;
        long current;
        while(value > (current = max.get())){
        	if(max.compareAndSet(current, value))
                        	break; 
        }
    }

    /**
     * Returns the bin index, or -1 when the value lies past the last bin; in that case the value
     * is not counted in count or sum either. With scale [10, 50, 100] and four bins, 10 matches
     * exactly and goes to bin 0, 30 gets insertion point 1, and 500 gets 3, the bin above every
     * bound. With only three bins, 500 returns -1.
     */
    public int updateHisto(long delta){
    	int idx = Collections.binarySearch(this.scale,delta);
    	if(idx < 0) idx = -(idx + 1);
    	if (idx < histo.size()) {
    		cumulateData(delta);
        	histo.get(idx).incrementAndGet();
        	return idx;
    	}
    	return -1;
    }
    
	public short getPeriod() {
		return period;
	}

	public void setPeriod(short period) {
		this.period = period;
	}
	
	/**
	 * Layout in the buffer's byte order: length, type and period as shorts; count, sum, max, min
	 * and avg as longs; path and name each as a short byte length followed by the bytes; then a
	 * short attribute count of 2, with each key and value as length plus bytes. Strings use the
	 * platform default charset.
	 */
	public void packageRecord(ByteBuffer bb){
	    bb.putShort(packageLen());
		bb.putShort(instrument.getType());
		bb.putShort(getPeriod());
		bb.putLong(count.get());
		bb.putLong(sum.get());
		bb.putLong(max.get());
		bb.putLong(min.get());
		bb.putLong(avg);
		bb.putShort((short) instrument.getPath().getBytes().length);
		bb.put(instrument.getPath().getBytes());
		bb.putShort((short) instrument.getName().getBytes().length);
		bb.put(instrument.getName().getBytes());

		/** Add new attribute */
		short attrsNum = 2;
		bb.putShort(attrsNum);
		//Attribute1: oldpath
		String oldpathKey = "oldpath";
		bb.putShort((short) oldpathKey.getBytes().length);
		bb.put(oldpathKey.getBytes());
		bb.putShort((short) this.oldPath.getBytes().length);
		bb.put(this.oldPath.getBytes());
		//Attribute2: pathkey
		String pathKey = "pathkey";
		bb.putShort((short) pathKey.getBytes().length);
		bb.put(pathKey.getBytes());
		bb.putShort((short) this.pathKey.getBytes().length);
		bb.put(this.pathKey.getBytes());

		// Histograms add a short count of non-zero bins. For each such bin they then write an int
		// upper bound (Integer.MAX_VALUE for bins beyond scale), the histo_mono long and the bin
		// count as an int.
		if (InstrumentTypeEnum.HISTOGRAM.getType() == instrument.getType()) {
			short sz = 0;
			long[] v = new long[histo.size()];
			for (int i = 0; i < v.length; i++) {
				v[i] = histo.get(i).get();
				if (v[i] != 0)
					sz += 1;
			}
			bb.putShort(sz);
			for (int i = 0; i < v.length; i++) {
				if (v[i] != 0) {
					if (i < scale.size()) {
						bb.putInt(scale.get(i).intValue());
						bb.putLong(histo_mono.get(i).get());
						bb.putInt((int) v[i]);
					}
					else{
						bb.putInt(Integer.MAX_VALUE);
						bb.putLong(histo_mono.get(i).get());
						bb.putInt((int) v[i]);
					}
				}
			}
	
		}		
	}
	
	/**
	 * Must match packageRecord byte for byte. For path "a/b", name "x" and empty oldPath and
	 * pathKey, the total is 78: 46 fixed bytes, 5 for the path, 3 for the name, 2 for the
	 * attribute count and 22 for the two attributes. A histogram adds 2 bytes plus 16 per non-zero
	 * bin.
	 */
	public short packageLen(){
		short len = (short) (2 + 2 + 2 + 8 + 8 + 8 + 8 + 8 + 2 + instrument.path.getBytes().length + 2
				+ instrument.name.getBytes().length + 2);
		
		//Attribute1: oldpath 
		len += 2;len += "oldpath".getBytes().length;
		len += 2;len += this.oldPath.getBytes().length;
		//Attribute2: pathkey
		len += 2;len += "pathkey".getBytes().length;
		len += 2;len += this.pathKey.getBytes().length;
		
		if (InstrumentTypeEnum.HISTOGRAM.getType() == instrument.getType()) {
			len += 2;
			short sz = 0;
			long[] v = new long[histo.size()];
			for (int i = 0; i < histo.size(); i++) {
				v[i] = histo.get(i).get();
				if (v[i] != 0)
					sz += 1;
			}
			len += sz*(4+8+4);
		}
		return len;
	}
	
	public int getMetricsBuilderSeqId() {
		return instrument.builder.builderSeqId;
	}

	public String getServiceName() {
		return instrument.getServiceName();
	}

	public String getServiceVer() {
		return instrument.getServiceVer();
	}

	/**
	 * Null becomes an empty string so that packing can always call getBytes on it.
	 */
	void setOldPath(String oldpath) {
		this.oldPath = oldpath;
		if (this.oldPath == null)
			this.oldPath = "";
	}
	
	void setPathKey(String pathKey) {
		this.pathKey = pathKey;
		if (this.pathKey == null)
			this.pathKey = "";
	}
}
