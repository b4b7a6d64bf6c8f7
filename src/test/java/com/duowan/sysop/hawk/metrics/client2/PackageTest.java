/*
 * Tests how one report period reaches the wire: 800 counter keys under a bound schema fill more
 * than one package, an IO driver sends each package as its own UDP datagram to a local socket, and
 * the decoded datagrams must hold every record exactly once. Two shorter tests check that a report
 * task which throws does not stop later tasks on the same tree, and that the SDK's own report
 * carries the process attributes and a record for a registered service.
 */
package com.duowan.sysop.hawk.metrics.client2;

import static com.duowan.sysop.hawk.metrics.client2.Reports.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.duowan.sysop.hawk.metrics.client2.type.CounterModel;

/**
 * A large report split into packages, sent over UDP, and the SDK's own report.
 */
public class PackageTest {

	@Test
	public void largeReportIsSplitAndEachPackageSentOverUdp() throws Exception {
		Schema s = Schema.build("svc_split");
		CounterModel c = new CounterModel();
		assertTrue(s.bind("requests_of_some_interface", Protocol.YY, "uri", c));
		// 800 long keys make the serialized report outgrow one package, so the check below finds a
		// second package chained after the first group.
		int keys = 800;
		for (int i = 0; i < keys; i++)
			c.get(String.format("some/rather/long/uri/number_%04d", i)).add(i);

		PackageCollection pc = Reports.collection();
		((AbstractMetrics<?>) c).dimKv.getOuterType().run(pc);
		assertTrue("more than one package", pc.packageGroups.get(0).next != null);
		// Both sequence numbers are set to zero before the collection is handed to the writer.
		pc.setTotalSeqNo(0);
		pc.setBigPackSeqNo(0);

		// the uplink's UDP path: the IO driver writes each package as its own datagram
		DatagramSocket agent = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		// A 20 ms receive timeout keeps each loop turn short, so the driver is pumped again
		// between receives; the timeout is caught below and the loop simply retries.
		agent.setSoTimeout(20);
		NIOConnection conn = NIOConnection.open(false, "127.0.0.1", agent.getLocalPort(), 5000);
		NIOReadWrite rw = new NIOReadWrite(true);
		conn.setReadWriteAction(rw);
		IODriver driver = new IODriver(new TimeDrive() {
			public void forward(long milli) {
				Utils.sleep(milli);
			}
		});
		driver.add(conn);
		rw.append2Write(conn, pc);

		List<MetricsMessage> msgs = new ArrayList<MetricsMessage>();
		int records = 0;
		// The loop ends once all 800 records have arrived, or after 10 seconds with whatever
		// arrived by then.
		for (long end = System.currentTimeMillis() + 10000; records < keys && System.currentTimeMillis() < end;) {
			driver.watch(System.nanoTime(), System.currentTimeMillis());
			driver.schedule();
			// forward sleeps through the TimeDrive above, so each turn gives the writer 20 ms.
			driver.forward(20);
			try {
				DatagramPacket p = new DatagramPacket(new byte[65536], 65536);
				agent.receive(p);
				// The copy trims the 65536-byte buffer to the datagram's length before it is
				// decoded.
				MetricsMessage msg = new MetricsDeserialize().des(Arrays.copyOf(p.getData(), p.getLength()));
				assertEquals("svc_split", msg.scheme.get(0).service_name);
				records += msg.scheme.get(0).metrics.size();
				msgs.add(msg);
			} catch (SocketTimeoutException again) {
			}
		}
		agent.close();
		assertTrue(msgs.size() > 1);
		assertEquals(keys, records);
		// The last key got add(799), so its value is 799L; values fails unless exactly one record
		// matches, so a package sent twice would also fail here.
		assertEquals(Arrays.<Object>asList(799L),
				values(msgs, "requests_of_some_interface:yy:some/rather/long/uri/number_0799:"));
	}

	@Test
	public void aReportTaskThatThrowsLeavesTheLaterOnesRunning() {
		Schema s = Schema.build("svc_throws");
		CounterModel c = new CounterModel();
		assertTrue(s.bind("hits", Protocol.YY, "uri", c));
		SchemaDataTree tree = ((AbstractMetrics<?>) c).dimKv.getOuterType();
		final int[] ran = new int[1];
		// run still returns true when the task throws, and the three tasks that follow each raise
		// ran, giving 3.
		assertTrue(tree.run(() -> {
			throw new IllegalStateException("boom");
		}));
		for (int i = 0; i < 3; i++)
			assertTrue(tree.run(() -> ran[0]++));
		assertEquals(3, ran[0]);
	}

	@Test
	public void sdkReportCarriesTheProcessAttributes() {
		PackageCollection period = Reports.collection();
		PackageCollection sending = new PackageCollection();
		// The SDK's report is written into the collection filled by swapping with the period's
		// collection.
		period.swapTo(sending);
		SelfMetrics.sdkMetrics.add("svc_self");
		SelfMetrics.sdkMetrics.run(sending);

		MetricsMessage msg = Reports.decode(sending).get(0);
		assertEquals("MetricsSDK", msg.scheme.get(0).service_name);
		assertEquals("isp:", msg.procAttrs.attr_name);
		// The registered service shows up as a record under topic stat with key up/svc_self.
		assertNotNull(Reports.records(Arrays.asList(msg), "stat:unknown:up/svc_self:").get(0));
	}
}
