/*
 * Tests the v1 API end to end. Each test gets a builder through V1Reports.builder, records values,
 * and has V1Reports.report pack one minute and parse the UDP packets it receives. It then looks
 * records up by service and reported path. Builders are looked up by service name and the loopback
 * socket is shared, so each test uses its own service name.
 */
package com.duowan.sysop.hawk.metrics.client;

import static com.duowan.sysop.hawk.metrics.client.V1Reports.builder;
import static com.duowan.sysop.hawk.metrics.client.V1Reports.record;
import static com.duowan.sysop.hawk.metrics.client.V1Reports.report;
import static com.duowan.sysop.hawk.metrics.client.V1Reports.thisMinute;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.duowan.sysop.hawk.metrics.client.V1Reports.Packet;
import com.duowan.sysop.hawk.metrics.client.V1Reports.Record;

/**
 * The v1 API, each report taken on a loopback UDP socket.
 */
public class MetricsBuilderTest {

	@Test
	public void reporterSendsItsIdentityAndRecordsOverUdp() throws Exception {
		MetricsBuilder b = builder("svc_setup");
		// Asking again for an existing service returns the same builder even with another version,
		// and serviceVer stays 1.0. The name "no" and a version ending in a dot give null.
		assertSame(b, MetricsBuilder.createMetricsBuilder("svc_setup", "2.0"));
		assertNull(MetricsBuilder.createMetricsBuilder("no", "1.0"));
		assertNull(MetricsBuilder.createMetricsBuilder("svc_ok", "1.0."));
		b.createCounter("boot", "boot").incr(1);

		Packet p = null;
		for (Packet each : report(thisMinute()))
			if (each.service.equals("svc_setup"))
				p = each;
		assertNotNull(p);
		assertEquals(180003L, p.logid);
		assertEquals("demo_app", p.app);
		assertEquals("1.0", p.appVer);
		assertEquals(100, p.sdkVersion);
		// Server id 7, IDC id 8 and pid 1234 are the values V1Reports.builder set with setHostId
		// and setPid.
		assertEquals(7, p.serverId);
		assertEquals(8, p.idcId);
		assertEquals(1234, p.pid);
		assertEquals("1.0", p.serviceVer);
		assertEquals(1, p.records.size());
	}

	@Test
	public void countersReportDeltaAndTotalOnFixedAndPlaceholderPaths() throws Exception {
		MetricsBuilder b = builder("svc_counters");
		Counter fixed = b.createCounter("api/total", "total");
		Counter byMethod = b.createCounter("api/{method}/calls", "calls");
		fixed.incr(5);
		byMethod.incr(2, "get");
		b.createCounter("接口/total", "总数").incr(4);

		List<Packet> packets = report(thisMinute());
		// The reported path moves the last segment first: "api/total" becomes "total/api", and
		// "api/{method}/calls" with "get" becomes "calls/api/get", whose name is the placeholder's
		// value.
		assertEquals("总数", record(packets, "svc_counters", "total/接口").name);
		Record r = record(packets, "svc_counters", "total/api");
		assertEquals("api/total", r.oldpath);
		// count is what was added since the last report and sum is the running total. After
		// incr(3) on top of the earlier 2, the next report gives count 3 and sum 5.
		assertEquals(5, r.count);
		assertEquals(5, r.sum);
		r = record(packets, "svc_counters", "calls/api/get");
		assertEquals("get", r.name);
		assertEquals(2, r.count);

		byMethod.incr(3, "get");
		try {
			// Without a value for {method} the call throws and adds nothing, so the count below
			// stays 3.
			byMethod.incr(1);
			fail("a placeholder path needs its value");
		} catch (IllegalArgumentException expected) {
		}
		r = record(report(thisMinute()), "svc_counters", "calls/api/get");
		assertEquals(3, r.count);
		assertEquals(5, r.sum);
	}

	@Test
	public void gaugeReportsTheMinutesStatistics() throws Exception {
		Gauge g = builder("svc_gauge").createGauge("cpu/load", "load");
		long minute = thisMinute();
		g.guage(10);
		g.guage(30);
		// The average is reported times 1000: (10 + 30) / 2 = 20 gives 20000.
		Record r = record(report(minute), "svc_gauge", "load/cpu");
		assertEquals(2, r.count);
		assertEquals(40, r.sum);
		assertEquals(10, r.min);
		assertEquals(30, r.max);
		assertEquals(20000, r.avg);
	}

	@Test
	public void timerRecordsStartStopAndGivenDurations() throws Exception {
		MetricsTimer t = builder("svc_timer").createTimer("db/query", "query");
		long minute = thisMinute();
		assertTrue(t.stop(t.start()) >= 0);
		t.time(100);
		t.timems(2);
		t.timeus(5);
		// Each of the four calls counts once. The sum is in microseconds: at least 100 + 2 × 1000
		// + 5 = 2105, plus the measured start-stop time.
		Record r = record(report(minute), "svc_timer", "query/db");
		assertEquals(4, r.count);
		assertTrue(r.sum >= 2105);
	}

	@Test
	public void counterTemplatesAreKeyedByTheProperty() throws Exception {
		MetricsBuilder b = builder("svc_ctemplate");
		CounterOp op = b.registerCounterTemplate("send", new SIProperty()).yy("getUser");
		assertTrue(op.isValid());
		op.inc(3);
		// inc(0) is refused with -1 and leaves the count at 3.
		assertEquals(-1, op.inc(0));
		b.registerCounterTemplate("reqs", SIProperty.NA).select().inc(1);
		assertFalse(b.registerCounterTemplate("sent", new SIProperty()).yy("a", "b").isValid());
		assertFalse(b.registerCounterTemplate("__bad", SIProperty.NA).select().isValid());

		List<Packet> packets = report(thisMinute());
		// A template record's path is the template name, the property's group and the value. Its
		// name joins group and value with a dot, and oldpath puts the template name last.
		Record r = record(packets, "svc_ctemplate", "send/yy/getUser");
		assertEquals("yy.getUser", r.name);
		assertEquals("yy/getUser/send", r.oldpath);
		assertEquals("__SI___221", r.pathkey);
		assertEquals(3, r.count);
		assertEquals(1, record(packets, "svc_ctemplate", "reqs").count);
	}

	@Test
	public void gaugeTemplatesReportTheLastValue() throws Exception {
		GaugeOp op = builder("svc_gtemplate").registerGaugeTemplate("conns", new SIProperty()).http("idx");
		op.setValue(5);
		op.setValue(9);
		Record r = record(report(thisMinute()), "svc_gtemplate", "conns/http/idx");
		assertEquals(InstrumentTypeEnum.GAUGE.getType(), r.type);
		// A gauge template's count carries the last value set, 9, not the number of calls.
		assertEquals(9, r.count);
	}

	@Test
	public void histogramTemplatesCountEachBucket() throws Exception {
		// The bounds 100, 10, 10 come out sorted and without the duplicate, plus an
		// Integer.MAX_VALUE bin: 5 falls in 10, 50 in 100, and 500 and the timed value of at least
		// 1000 in the last, giving 5 + 50 + 500 + 1000 = 1555.
		HistogramOp op = builder("svc_htemplate")
				.registerHistoTemplate("ret_time", new SIProperty(), Arrays.asList(100L, 10L, 10L)).http("idx");
		long minute = thisMinute();
		op.mark(5);
		op.mark(50);
		op.mark(500);
		TimerContext elapsed = new TimerContext(op);
		Thread.sleep(1);
		elapsed.mark(); // at least 1000 us

		Record r = record(report(minute), "svc_htemplate", "ret_time/http/idx");
		assertEquals(4, r.count);
		assertTrue(r.sum >= 1555);
		assertEquals(3, r.bins.size());
		assertArrayEquals(new long[] { 10, 1, 1 }, r.bins.get(0));
		assertArrayEquals(new long[] { 100, 1, 1 }, r.bins.get(1));
		assertArrayEquals(new long[] { Integer.MAX_VALUE, 2, 2 }, r.bins.get(2));
	}

	@Test
	public void nameRules() {
		// null means the name is accepted; anything else is the error.
		assertNull(NameVerifier.verifySrvName("svc_name1"));
		assertNotNull(NameVerifier.verifySrvName("ab"));
		assertNotNull(NameVerifier.verifySrvName("1svc"));
		assertNotNull(NameVerifier.verifySrvName("svc-name"));
		assertNull(NameVerifier.verifyDimName("dim"));
		assertNotNull(NameVerifier.verifyDimName("__dim"));
		assertNotNull(NameVerifier.verifyDimName("dim__"));
		assertNull(NameVerifier.verifyRepName("rep"));
		assertNotNull(NameVerifier.verifyRepName("re"));
		assertNull(NameVerifier.verifyMemName("get User"));
		assertNotNull(NameVerifier.verifyMemName("a/b"));
		assertNotNull(NameVerifier.verifyMemName(" a"));
		assertNull(NameVerifier.verifyVersion("1.0_b"));
		assertNotNull(NameVerifier.verifyVersion(".1"));
		assertNotNull(NameVerifier.verifyVersion("1.0-b"));
	}

	@Test
	public void sdkCountersGoOutEveryHalfHour() throws Exception {
		builder("svc_sdk").createCounter("boot", "boot").incr(1);
		long minute = thisMinute();
		// An ordinary minute carries no metrics_sdk section. When this minute is itself a
		// half-hour boundary, the next minute is used instead.
		for (Packet p : report(minute % 1800000 == 0 ? minute + 60000 : minute))
			assertFalse("metrics_sdk".equals(p.service));

		// The next multiple of 1800000 ms. The sdk record there has a period of 1800 seconds and
		// counts at least the one packet sent above.
		long halfHour = (System.currentTimeMillis() / 1800000 + 1) * 1800000;
		Record sent = record(report(halfHour), "metrics_sdk", "send_pack");
		assertEquals(1800, sent.period);
		assertTrue(sent.sum >= 1);
	}
}
