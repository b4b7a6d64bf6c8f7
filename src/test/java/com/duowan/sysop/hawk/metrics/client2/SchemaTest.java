/*
 * Tests that building a schema returns the same instance for a name already in use, and null when
 * true is passed for an existing name. Two starts leave the reporting thread alive with the
 * schema's tree on the one-minute timer. Bad or reserved names and names past
 * Restriction.MaxScheme are refused, while existing names still resolve.
 */
package com.duowan.sysop.hawk.metrics.client2;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.duowan.sysop.hawk.metrics.client2.type.CounterModel;

/**
 * Registering services: names, the reserved name, the limit, and the start of reporting.
 */
public class SchemaTest {

	@Test
	public void buildRegistersValidServicesAndStartHandsThemToTheReportingThread() {
		Schema s = Schema.build("svc_start");
		assertNotNull(s);
		assertSame(s, Schema.build("svc_start"));
		assertNull(Schema.build("svc_start", true));

		CounterModel c = new CounterModel();
		assertTrue(s.bind("hits", Protocol.YY, "uri", c));
		s.start();
		s.start();
		assertTrue(TimerThread.worker.isAlive());
		assertTrue(TimerThread.worker.getSchemeTimer(Timer._1Min).schemes
				.contains(((AbstractMetrics<?>) c).dimKv.getOuterType()));
		Schema.shutdownInnerThread();

		// invalid, reserved and surplus names
		assertNull(Schema.build("bad name"));
		// Names may not hold a space, start with a digit, end with a dot, or be the SDK's own
		// service name; hyphens, inner dots and underscores are accepted.
		assertNull(Schema.build("9lives"));
		assertNull(Schema.build("svc."));
		assertNull(Schema.build("MetricsSDK"));
		assertNotNull(Schema.build("svc-v1.2_x"));

		int i = 0;
		while (Schema.schemes.size() < Restriction.MaxScheme)
			assertNotNull(Schema.build("svc_fill_" + i++));
		assertNull(Schema.build("svc_one_too_many"));
		// Once the limit is reached, a name that is already registered is still returned.
		assertNotNull(Schema.build("svc_fill_0"));
	}
}
