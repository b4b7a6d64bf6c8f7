package com.duowan.sysop.hawk.metrics.client;

/**
 * Counter操作接口
 * 
 *
 */
public interface CounterOp {

	/**
     * @param v 增量，须为正
     * @return 0 - 成功，-1 - v <= 0
     */
	public int inc(int v);
	/**
	 * Reports whether this operation is bound to a usable builder.
	 */
	public boolean isValid();
	public String toString();
}
