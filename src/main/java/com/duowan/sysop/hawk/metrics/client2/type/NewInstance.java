/*
 * Supplies a T through newInstance, which takes no arguments.
 */
package com.duowan.sysop.hawk.metrics.client2.type;

public interface NewInstance<T> {
	public T newInstance();
}
