/*
 * Each test builds models from MetricsModelFactory, records values and runs Reports.period, which
 * reports one period of the model's schema tree. values then picks a metric's reported values by
 * its "topic:proto:dim:" key. The reporting thread is stopped once for the class, so only the
 * tests run periods. One period carries both protocols of a service, as the first test shows.
 */
package com.duowan.sysop.hawk.metrics.client2;

import static com.duowan.sysop.hawk.metrics.client2.Reports.period;
import static com.duowan.sysop.hawk.metrics.client2.Reports.records;
import static com.duowan.sysop.hawk.metrics.client2.Reports.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.duowan.sysop.hawk.metrics.client2.attribute.UriTag;
import com.duowan.sysop.hawk.metrics.client2.type.CodeDistributeModel;
import com.duowan.sysop.hawk.metrics.client2.type.CounterModel;
import com.duowan.sysop.hawk.metrics.client2.type.DefaultModel;
import com.duowan.sysop.hawk.metrics.client2.type.GaugeModel;
import com.duowan.sysop.hawk.metrics.client2.type.HistogramModel;
import com.duowan.sysop.hawk.metrics.client2.type.MetricsModelFactory;
import com.duowan.sysop.hawk.metrics.client2.type.Scale;
import com.duowan.sysop.hawk.metrics.client2.type.SuccessRateModel;

/**
 * The factory's models, each reported through one period of its schema's tree.
 */
public class ModelsTest {

	@BeforeClass
	public static void periodsAreDrivenByTheTests() {
		// the factories start the reporting thread: stop it first, so it never runs a period here
		Schema.shutdownInnerThread();
	}

	static MetricsModelFactory factory(String service, Protocol proto) {
		// Time scale points are 10 and 50 ms; the service version 2.0 is checked in the first
		// test.
		return MetricsModelFactory.instance("app", "1.0", service, "2.0", proto, new long[] { 10, 50 }, 200);
	}

	/**
	 * Builds a map from alternating keys and values: map(0L, 1) is {0: 1}.
	 */
	static Map<Object, Object> map(Object... kv) {
		Map<Object, Object> m = new HashMap<Object, Object>();
		for (int i = 0; i < kv.length; i += 2)
			m.put(kv[i], kv[i + 1]);
		return m;
	}

	@Test
	public void oneTopicOnTwoProtocolsIsReportedForBoth() {
		CounterModel http = factory("svc_factory", Protocol.HTTP).counter("reqs");
		CounterModel thrift = factory("svc_factory", Protocol.THRIFT).counter("reqs");
		for (int round = 1; round <= 2; round++) {
			// Counts are reset by each period, so round 2 reports 4 and 6 rather than the running
			// 6 and 9.
			http.get("index").add(2 * round);
			thrift.get("index").add(3 * round);
			List<MetricsMessage> msgs = period(http);
			assertEquals("svc_factory", msgs.get(0).scheme.get(0).service_name);
			assertEquals("2.0", msgs.get(0).scheme.get(0).service_version);
			assertEquals(Arrays.<Object>asList(2L * round), values(msgs, "reqs:http:index:"));
			assertEquals(Arrays.<Object>asList(3L * round), values(msgs, "reqs:thrift:index:"));
		}
	}

	@Test
	public void counterReportsTheChangeSinceTheLastReport() {
		CounterModel c = factory("svc_counter", Protocol.YY).counter("hits");
		c.get("a").increment();
		c.get("a").add(4);
		assertEquals(Arrays.<Object>asList(5L), values(period(c), "hits:yy:a:"));
		c.get("a").increment();
		// The first period gives 1 + 4 = 5; this one gives only the increment since then.
		assertEquals(Arrays.<Object>asList(1L), values(period(c), "hits:yy:a:"));
	}

	@Test
	public void gaugeReportsItsCurrentValue() {
		GaugeModel g = factory("svc_gauge", Protocol.YY).gauge("conns");
		g.get("a").setValue(7);
		g.get("a").inc();
		assertEquals(Arrays.<Object>asList(8L), values(period(g), "conns:yy:a:"));
		// A gauge is not reset, so 7 + 1 = 8 is reported again in the next period.
		assertEquals(Arrays.<Object>asList(8L), values(period(g), "conns:yy:a:"));
	}

	@Test
	public void successRateCountsSuccessesAndFailures() {
		SuccessRateModel r = factory("svc_rate", Protocol.YY).successRate("login");
		r.get("a").inc(true);
		r.get("a").inc(false);
		// Successes 1 + 3 = 4 and failures 1 + 1 = 2 give a total of 6.
		r.get("a").add(3, 1);
		// flag, total, success, failed
		assertEquals(Arrays.<Object>asList(7L, 6L, 4L, 2L), values(period(r), "login:yy:a:"));
	}

	@Test
	public void histogramBucketsOverScaleAndTimeScale() {
		MetricsModelFactory f = factory("svc_histo", Protocol.YY);
		HistogramModel size = f.histogram("size", new Scale(new long[] { 10, 100 }));
		size.get("a").mark(5);
		size.get("a").mark(50);
		// Each value counts at the highest point not above it: 50 at 10, 500 at 100, and 5, under
		// the first point, at 0.
		size.get("a").mark(500);
		// count, total, max, min, dist (values below the first point under 0)
		assertEquals(Arrays.<Object>asList(3L, 555L, 500L, 5L, map(0L, 1, 10L, 1, 100L, 1)),
				values(period(size), "size:yy:a:"));

		HistogramModel lat = f.histogram("lat"); // the factory's TimeScale, in milliseconds
		// 15 ms is reported scaled by 1000000, and so are the points. It counts in the 10-ms
		// bucket, and the 50-ms bucket stays at 0.
		lat.get("a").mark(15);
		assertEquals(Arrays.<Object>asList(1L, 15000000L, 15000000L, 15000000L, map(10000000L, 1, 50000000L, 0)),
				values(period(lat), "lat:yy:a:"));
	}

	@Test
	public void codeDistributionCountsEachCode() {
		CodeDistributeModel rc = factory("svc_codes", Protocol.YY).codeDistribute("rc");
		rc.get("a").mark(200);
		rc.get("a").mark(404);
		rc.get("a").mark(404);
		// The count of marks comes first, then how often each code was seen, keyed by its string.
		assertEquals(Arrays.<Object>asList(3L, map("200", 1, "404", 2)), values(period(rc), "rc:yy:a:"));
	}

	@Test
	public void defaultModelReportsSixTopicsPerUriTag() {
		MetricsModelFactory f = factory("svc_default", Protocol.HTTP);
		DefaultModel server = f.defaultModel();
		server.get("index").markDurationAndCode(15, 200);
		// The server side gets tag "s" by default and the CLIENT_SIDE model gets "c". Each of the
		// six topics appears once for each, 12 in all.
		f.defaultModel(UriTag.CLIENT_SIDE).get("index").markDurationAndCode(20, 500);

		List<MetricsMessage> msgs = period(server);
		int all = 0;
		for (String topic : new String[] { "SuccessRate", "proc_time", "retcode", "proc_count", "biz_success",
				"biz_failed" }) {
			HashSet<Object> tags = new HashSet<Object>();
			for (MetricsMessageMetrics m : records(msgs, topic + ":http:index:"))
				tags.add(Reports.value(m.attrs.attrs.get(0)));
			assertEquals(topic, new HashSet<Object>(Arrays.asList("s", "c")), tags);
			all += tags.size();
		}
		assertEquals(12, all);

		// the server-side value: one success in 15 ms
		for (MetricsMessageMetrics m : records(msgs, "SuccessRate:http:index:"))
			if ("s".equals(Reports.value(m.attrs.attrs.get(0))))
				assertEquals(Arrays.<Object>asList(1L, 1L, 0L), values(m).subList(1, 4));
		// proc_time starts with count and total: 1 and 15 ms scaled to 15000000. SuccessRate
		// values 1 to 3 are total, success and failed.
		for (MetricsMessageMetrics m : records(msgs, "proc_time:http:index:"))
			if ("s".equals(Reports.value(m.attrs.attrs.get(0))))
				assertEquals(Arrays.<Object>asList(1L, 15000000L), values(m).subList(0, 2));
	}

	@Test
	public void preSerializationTaskRunsBeforeEachReport() {
		MetricsModelFactory f = factory("svc_task", Protocol.YY);
		final GaugeModel g = f.gauge("queue");
		g.get("a").setValue(1);
		f.setPreSerializationTask(new Runnable() {
			public void run() {
				g.get("a").setValue(42);
			}
		});
		// The task runs inside the period before values are written, so 42 replaces 1 in this
		// report.
		assertEquals(Arrays.<Object>asList(42L), values(period(g), "queue:yy:a:"));
		assertTrue(g.isBinded());
	}
}
