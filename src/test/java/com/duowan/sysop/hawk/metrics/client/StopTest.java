/*
 * Checks that stop on a builder ends the static reporting thread that createMetricsBuilder
 * started, allowing up to five seconds for it to exit.
 */
package com.duowan.sysop.hawk.metrics.client;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StopTest {

	@Test(timeout = 10000)
	public void stopEndsTheReportingThread() throws Exception {
		System.setProperty("appName", "demo_app");
		System.setProperty("appVer", "1.0");
		MetricsBuilder.setTestFlag();
		MetricsBuilder b = MetricsBuilder.createMetricsBuilder("svc_stop", "1.0");
		Thread reporting = MetricsBuilder.reportThread;
		assertTrue(reporting.isAlive());
		b.stop();
		reporting.join(5000);
		assertFalse(reporting.isAlive());
	}
}
