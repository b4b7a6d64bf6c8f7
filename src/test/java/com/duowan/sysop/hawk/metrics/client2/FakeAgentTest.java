package com.duowan.sysop.hawk.metrics.client2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.Test;

import com.duowan.sysop.hawk.metrics.client2.type.MetricsModelFactory;

/**
 * The one test that goes through the reporting thread: a minute report over TCP to the fake agent,
 * which decodes, prints and acks it, and its copy on the bypass link.
 */
public class FakeAgentTest {

	@Test(timeout = 100000)
	public void minuteReportReachesTheFakeAgentAndTheBypass() throws Exception {
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		ServerSocket bypass = new ServerSocket(0, 5, loopback);
		// Bound and then closed only to find a free port for the fake agent.
		ServerSocket probe = new ServerSocket(0, 5, loopback);
		int agentPort = probe.getLocalPort();
		probe.close();

		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			// the value must be in before the first minute boundary the reporting thread sees
			long now = System.currentTimeMillis();
			if (60000 - now % 60000 < 2000)
				Thread.sleep(60000 - now % 60000 + 10);
			TestSetting.startFakeServer("127.0.0.1", agentPort);
			TestSetting.setBypassIpPort("127.0.0.1", bypass.getLocalPort(), false);
			// Added after the fake agent and bypass are set up, and before the boundary.
			MetricsModelFactory.instance("app", "1.0", "svc_agent", "1.0", Protocol.HTTP, new long[] { 10 }, 200)
					.counter("reqs").get("index").add(7);

			// the next minute boundary sends the report; the bypass link gets a copy
			bypass.setSoTimeout(75000);
			// 75 s covers the wait for a full minute boundary plus the send.
			Socket copy = bypass.accept();
			DataInputStream in = new DataInputStream(copy.getInputStream());
			byte[] msg = new byte[4];
			in.readFully(msg);
			// The first i32 is the whole message length, these 4 bytes included.
			msg = Arrays.copyOf(msg, MetricsDeserialize.readI32(msg, 0));
			in.readFully(msg, 4, msg.length - 4);
			assertEquals(Arrays.<Object>asList(7L),
					Reports.values(Arrays.asList(new MetricsDeserialize().des(msg)), "reqs:http:index:"));

			// the fake agent prints what it decoded and acks it, which empties the uplink's queue
			for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end
					&& !(printed.toString().contains("reqs:http:index:")
							&& TimerThread.worker.rwAction.packCollQueue.isEmpty());)
				Thread.sleep(50);
			assertTrue(printed.toString().contains("topic_proto_dim=\"reqs:http:index:\""));
			assertTrue(TimerThread.worker.rwAction.packCollQueue.isEmpty());
		} finally {
			System.setOut(stdout);
		}

		// Runs after stdout is restored. The reporting thread must end within the 5 s join.
		MetricsModelFactory.shutdownInnerThread();
		TimerThread.worker.join(5000);
		assertFalse(TimerThread.worker.isAlive());
	}
}
