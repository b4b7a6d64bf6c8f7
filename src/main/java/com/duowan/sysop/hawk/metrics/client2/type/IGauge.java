/*
 * Operations for setting or shifting a gauge's current long value.
 */
package com.duowan.sysop.hawk.metrics.client2.type;

public interface IGauge {
	void setValue(long v);
	void inc();
	void dec();
	void add(long v);
	void sub(long v);
}
