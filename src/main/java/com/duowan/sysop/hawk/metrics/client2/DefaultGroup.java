/*
 * A MetricsGroup that needs no lock and no preparation: getLock returns null and
 * prepareSerialization always reports ready.
 */
package com.duowan.sysop.hawk.metrics.client2;

import java.util.concurrent.locks.Lock;

public class DefaultGroup extends MetricsGroup {

	@Override
	protected Lock getLock() {
		return null;
	}

	@Override
	protected boolean prepareSerialization(TimeoutPoint tmo) {
		return true;
	}

	@Override
	protected void prepareDone() {
	}

}
