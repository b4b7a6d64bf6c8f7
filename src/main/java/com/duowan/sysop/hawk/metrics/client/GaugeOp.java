package com.duowan.sysop.hawk.metrics.client;

/**
 * Gauge操作接口.
 
 *
 */
public interface GaugeOp {
	/**
	 * @param v 新数值，可以为负
	 * @return 0 - 成功
	 */
	public int setValue(long v);
	/**
	 * Reports whether this operation is bound to a usable builder.
	 */
	public boolean isValid();
	public String toString();
}
