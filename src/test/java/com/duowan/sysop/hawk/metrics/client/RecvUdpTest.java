/*
 * Checks that RecvUdp, run on a daemon thread, prints the full length of a 51165-byte datagram
 * sent on loopback, with standard output captured into a buffer.
 */
package com.duowan.sysop.hawk.metrics.client;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.Test;

public class RecvUdpTest {

	@Test(timeout = 20000)
	public void printsTheRealLengthOfALargeDatagram() throws Exception {
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			Thread recv = new Thread(new Runnable() {
				public void run() {
					try {
						RecvUdp.main(new String[0]);
					} catch (Exception e) {
					}
				}
			});
			// A daemon thread, so a receiver still blocking after the test does not keep the JVM
			// alive.
			recv.setDaemon(true);
			recv.start();

			DatagramSocket sender = new DatagramSocket();
			byte[] report = new byte[51165];
			// resent until the receiver, started above, has bound its port
			while (!printed.toString().contains("data len=")) {
				sender.send(new DatagramPacket(report, report.length, InetAddress.getByName("127.0.0.1"), 10031));
				Thread.sleep(100);
			}
		} finally {
			// Restored before the assertion, so its message and later tests print to the console
			// again.
			System.setOut(stdout);
		}
		assertTrue(printed.toString(), printed.toString().contains("data len=51165"));
	}
}
