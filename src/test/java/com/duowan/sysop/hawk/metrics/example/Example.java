package com.duowan.sysop.hawk.metrics.example;

import com.duowan.sysop.hawk.metrics.client2.Protocol;
import com.duowan.sysop.hawk.metrics.client2.TestSetting;
import com.duowan.sysop.hawk.metrics.client2.type.MetricsModelFactory;

/**
 * README example: records a few values through client2 and lets the in-process fake agent print
 * the decoded minute report.
 */
public class Example {
	public static void main(String[] args) throws Exception {
		// before the first factory: the reporting thread reads the test settings once, at start
		TestSetting.startFakeServer("127.0.0.1", 18231);

		MetricsModelFactory factory = MetricsModelFactory.instance("demo_app", "1.0", "demo_service", "1.0",
				Protocol.HTTP, new long[] { 10, 50, 100, 500 }, 200);
		factory.counter("requests").get("index").add(3);
		factory.histogram("latency").get("index").mark(42);
		factory.defaultModel().get("index").markDurationAndCode(15, 200);

		// the report goes out at the next minute boundary; the fake agent prints it when it arrives
		long now = System.currentTimeMillis();
		// Sleeps past the next minute boundary plus 8 seconds, e.g. at 45,000 ms into a minute it
		// sleeps 23,000 ms.
		Thread.sleep(60000 - now % 60000 + 8000);
		MetricsModelFactory.shutdownInnerThread();
	}
}
