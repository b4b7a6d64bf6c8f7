/*
 * Sends one counter report to a loopback server socket and parses the single length-framed packet
 * read from the accepted connection.
 */
package com.duowan.sysop.hawk.metrics.client;

import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.Test;

/**
 * With setUseTcp the report is queued and the reporting thread writes it over TCP.
 */
public class TcpReportTest {

	@Test(timeout = 20000)
	public void reportGoesOverTcp() throws Exception {
		// Port 0 takes any free port; setWorkerAnt below points the uplink at it.
		ServerSocket agent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		System.setProperty("appName", "demo_app");
		System.setProperty("appVer", "1.0");
		MetricsBuilder.setTestFlag();
		MetricsBuilder b = MetricsBuilder.createMetricsBuilder("svc_tcp", "1.0");
		MetricsBuilder.setWorkerAnt("127.0.0.1", agent.getLocalPort());
		MetricsBuilder.setUseTcp();
		b.createCounter("boot", "boot").incr(4);
		// Packs the report for the start of the current minute. The accept below waits up to 15 s
		// for it to be delivered.
		new MetricsBuilder.MetricsDataSendingTask().packAndSend(System.currentTimeMillis() / 60000 * 60000);

		agent.setSoTimeout(15000);
		Socket conn = agent.accept();
		DataInputStream in = new DataInputStream(conn.getInputStream());
		byte[] packet = new byte[4];
		in.readFully(packet);
		// The first four bytes give the packet's whole length, prefix included, in little-endian
		// order. The array grows to that length and the rest is read in after the prefix.
		packet = Arrays.copyOf(packet, ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN).getInt());
		in.readFully(packet, 4, packet.length - 4);
		assertEquals(4, V1Reports.record(Arrays.asList(V1Reports.parse(ByteBuffer.wrap(packet))),
				"svc_tcp", "boot").count);
		b.stop();
	}
}
