/*
 * Counting operations; Counter returns the updated running count from both.
 */
package com.duowan.sysop.hawk.metrics.client2.type;

public interface CountOp {

    public long increment();

    public long add(int c);
}
