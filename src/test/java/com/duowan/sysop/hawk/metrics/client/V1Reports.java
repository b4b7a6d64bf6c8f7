/*
 * The first builder call stops the library's reporting thread and binds the shared socket, so a
 * report happens only when a test calls report. report gathers datagrams until 300 ms pass without
 * one. parse walks the little-endian v1 layout: a header with the app's identity, then per-service
 * sections of fixed-size statistics followed by path, name, attributes and, for histograms, bins.
 */
package com.duowan.sysop.hawk.metrics.client;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: starts v1 reporting towards a loopback UDP socket, takes one report on it and parses
 * the packets.
 */
class V1Reports {
	/**
	 * Null until the first builder call; creating it is the one-time setup for all tests in the
	 * JVM.
	 */
	static DatagramSocket agent;

	static class Record {
		String service;
		short type, period;
		long count, sum, max, min, avg;
		String path, name, oldpath, pathkey;
		List<long[]> bins = new ArrayList<long[]>(); // bound, total, this minute
	}

	static class Packet {
		long logid;
		long reportUs;
		int sdkVersion, serverId, idcId, pid;
		short priGroup, secGroup;
		String app, appVer, service, serviceVer;
		List<Record> records = new ArrayList<Record>();
	}

	/** A builder whose own reporting thread is stopped, so the tests take each report. */
	static MetricsBuilder builder(String service) throws Exception {
		System.setProperty("appName", "demo_app");
		System.setProperty("appVer", "1.0");
		MetricsBuilder.setTestFlag();
		MetricsBuilder b = MetricsBuilder.createMetricsBuilder(service, "1.0");
		if (agent == null) {
			// The builder's own reporting thread is stopped and joined before the socket is set
			// up, so only report sends packets.
			b.stop();
			MetricsBuilder.reportThread.join(5000);
			agent = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
			agent.setSoTimeout(300);
			MetricsBuilder.setWorkerAnt("127.0.0.1", agent.getLocalPort());
			MetricsBuilder.setHostId(7, 8);
			MetricsBuilder.setPid(1234);
		}
		return b;
	}

	/** The minute the values recorded now are reported at; waits out the last moments of a minute. */
	static long thisMinute() throws InterruptedException {
		long now = System.currentTimeMillis();
		// With under a second left in the minute, this sleeps until 10 ms past the boundary, then
		// returns the start of the next minute. Example: now 119500 ms sleeps 510 ms to 120010 and
		// returns 180000.
		if (60000 - now % 60000 < 1000)
			Thread.sleep(60000 - now % 60000 + 10);
		return (System.currentTimeMillis() / 60000 + 1) * 60000;
	}

	static List<Packet> report(long reportTime) throws Exception {
		new MetricsBuilder.MetricsDataSendingTask().packAndSend(reportTime);
		List<Packet> packets = new ArrayList<Packet>();
		try {
			while (true) {
				// 65536 bytes exceed any UDP payload, so no datagram is cut.
				DatagramPacket p = new DatagramPacket(new byte[65536], 65536);
				agent.receive(p);
				packets.add(parse(ByteBuffer.wrap(p.getData(), 0, p.getLength())));
			}
		} catch (SocketTimeoutException done) {
		}
		return packets;
	}

	static Record record(List<Packet> packets, String service, String path) {
		for (Packet p : packets)
			for (Record r : p.records)
				if (r.service.equals(service) && r.path.equals(path))
					return r;
		StringBuilder seen = new StringBuilder();
		for (Packet p : packets)
			for (Record r : p.records)
				seen.append(r.service).append(' ').append(r.path).append(", ");
		throw new AssertionError("no record " + service + " " + path + " in " + seen);
	}

	static String string(ByteBuffer bb) {
		// Strings are a signed 16-bit length followed by that many bytes, decoded with the
		// platform's default charset.
		byte[] b = new byte[bb.getShort()];
		bb.get(b);
		return new String(b);
	}

	static Packet parse(ByteBuffer bb) {
		bb.order(ByteOrder.LITTLE_ENDIAN);
		Packet p = new Packet();
		int len = bb.getInt();
		// The limit taken from the length prefix keeps the section loop from reading past this
		// packet.
		bb.limit(len);
		bb.getInt(); // random id
		bb.getShort(); // start day
		p.logid = bb.getLong();
		bb.getShort(); // sequence
		p.reportUs = bb.getLong();
		bb.getShort(); // length after the first 30 bytes
		bb.getLong();
		bb.getInt(); // terminal type
		p.sdkVersion = bb.getInt();
		p.serverId = bb.getInt();
		p.idcId = bb.getInt();
		p.priGroup = bb.getShort();
		p.secGroup = bb.getShort();
		p.pid = bb.getInt();
		p.app = string(bb);
		p.appVer = string(bb);
		// Each section holds its length, the record count, the service name and version, then that
		// many records. p.service ends up as the last section's name.
		while (bb.hasRemaining()) {
			bb.getShort(); // section length
			int n = bb.getShort();
			p.service = string(bb);
			p.serviceVer = string(bb);
			for (int i = 0; i < n; i++) {
				Record r = new Record();
				r.service = p.service;
				bb.getShort(); // record length
				r.type = bb.getShort();
				r.period = bb.getShort();
				r.count = bb.getLong();
				r.sum = bb.getLong();
				r.max = bb.getLong();
				r.min = bb.getLong();
				r.avg = bb.getLong();
				r.path = string(bb);
				r.name = string(bb);
				for (int a = bb.getShort(); a > 0; a--) {
					String key = string(bb), value = string(bb);
					// Only oldpath is recognised by key; any other attribute's value lands in
					// pathkey.
					if (key.equals("oldpath"))
						r.oldpath = value;
					else
						r.pathkey = value;
				}
				// Only histogram records carry bins: a count, then per bin an i32 bound, an i64
				// total and an i32 count for this minute.
				if (r.type == InstrumentTypeEnum.HISTOGRAM.getType())
					for (int k = bb.getShort(); k > 0; k--)
						r.bins.add(new long[] { bb.getInt(), bb.getLong(), bb.getInt() });
				p.records.add(r);
			}
		}
		return p;
	}
}
