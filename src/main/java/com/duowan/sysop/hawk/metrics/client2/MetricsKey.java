/*
 * Contract for metric keys: implementors define equality through hashCode and equals.
 */
package com.duowan.sysop.hawk.metrics.client2;

public interface MetricsKey {
	
	int hashCode();
	boolean equals(Object obj);
}
