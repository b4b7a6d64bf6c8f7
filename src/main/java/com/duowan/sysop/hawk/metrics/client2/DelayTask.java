/*
 * A one-shot timer task: expiry is a nanosecond start time plus a delay in milliseconds. watch
 * updates the current time, and schedule runs execute once the task is due, otherwise returning
 * the wait in whole milliseconds, at least 1.
 */
package com.duowan.sysop.hawk.metrics.client2;

abstract class DelayTask implements Timer {
	long expired;
	long nano;

	public DelayTask(long cur, long delay) {
		nano = cur;
		// delay is in milliseconds; multiplying by 1000000 matches the System.nanoTime scale.
		expired = nano + delay * 1000000;
	}

	public DelayTask(long delay) {
		nano = System.nanoTime();
		expired = nano + delay * 1000000;
	}

	@Override
	public void watch(long nano, long t) {
		this.nano = nano;
	}

	@Override
	public long schedule() {
		// Example: 2.5 ms left gives 2, and 0.4 ms left gives 1, so a pending task never reports 0
		// before it fires.
		long t = expired - this.nano;
		if (t <= 0) {
			execute();
			return 0;
		} else if (t > 1000000) {
			return t / 1000000;
		}
		return 1;
	}

	abstract void execute();

}
