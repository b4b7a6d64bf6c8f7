package com.duowan.sysop.hawk.metrics.client2.type;

/**
 * 操作成功率的基本API。
 */
public interface SuccessRateOp {
	/**
	 * 判断并增加计数
	 * @param succ 是否成功
	 */
	void inc(boolean succ);
	
	/**
	 * 增加成功事件次数
	 * @param n 计数
	 */
	void addSuccess(long n);
	
	/**
	 * 增加失败事件次数
	 * @param n 计数
	 */
	void addFailed(long n);
	
	/**
	 * 增加成功、失败事件次数
	 * @param success 成功计数
	 * @param failed 失败计数
	 */
	void add(long success, long failed);
	
	/**
	 * 设定成功、失败事件次数的绝对值
	 * 
	 * @param success 绝对值
	 * @param failed 绝对值
	 */
	void set(long success, long failed);
}
