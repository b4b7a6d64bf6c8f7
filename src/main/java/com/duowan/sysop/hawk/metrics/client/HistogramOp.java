package com.duowan.sysop.hawk.metrics.client;

/**
 * 直方图统计操作
 * 
 *
 */
public interface HistogramOp {

	/**
	 * @param delta 记录的数值
	 * @return 0 - 成功
	 */
	public int mark(long delta);
	/**
	 * Reports whether this operation is bound to a usable builder.
	 */
	public boolean isValid();
	public String toString();
}
