/*
 * Tests the write path from bound models to decoded records. Hand-written values go through every
 * Serialize field type, a value is set with put or set, value attributes are attached, and the
 * headers carry process and schema identity, including a changed ISP list. Further tests cover
 * limits on key length and key count, leaving out a corrupt record while the rest is still
 * reported, and raw byte writes.
 */
package com.duowan.sysop.hawk.metrics.client2;

import static com.duowan.sysop.hawk.metrics.client2.Reports.period;
import static com.duowan.sysop.hawk.metrics.client2.Reports.records;
import static com.duowan.sysop.hawk.metrics.client2.Reports.values;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.Lock;

import org.junit.Test;

import com.duowan.sysop.hawk.metrics.client2.attribute.Attribute;
import com.duowan.sysop.hawk.metrics.client2.attribute.StringAttribute;
import com.duowan.sysop.hawk.metrics.client2.ser.ListSerialize;
import com.duowan.sysop.hawk.metrics.client2.ser.MapSerialize;
import com.duowan.sysop.hawk.metrics.client2.ser.PrimarySer;
import com.duowan.sysop.hawk.metrics.client2.ser.Serialize;
import com.duowan.sysop.hawk.metrics.client2.ser.TType;
import com.duowan.sysop.hawk.metrics.client2.type.CommonMetrics;
import com.duowan.sysop.hawk.metrics.client2.type.CounterModel;
import com.duowan.sysop.hawk.metrics.client2.type.LongGauge;

/**
 * Schemas bound by hand, custom values written through the Serialize API, and the identity that
 * goes on the wire.
 */
public class SerializeTest {

	/**
	 * These are the values Custom writes, in field order, for n: the bool, byte and short come
	 * back as longs, then the map with n under k and the two lists.
	 */
	static List<Object> customValues(int n) {
		return Arrays.<Object>asList(true, 3L, 4L, (long) n, 6L, 0.5, "x", ModelsTest.map("k", (long) n),
				Arrays.asList(n, n + 1), Arrays.asList("y"));
	}

	@Test
	public void customDataDecodesInFirstAndLaterPeriods() {
		Schema s = Schema.build("svc_custom");
		CommonMetrics<Custom> m = CommonMetrics.create(new Custom());
		assertTrue(s.bind("custom", Protocol.YY, "uri", m));
		Custom v = m.get("a");

		List<MetricsMessage> msgs = period(m);
		assertEquals(customValues(1), values(msgs, "custom:yy:a:"));
		// The struct id set in Custom.serialize comes back as the record's metrics type.
		assertEquals(20000, records(msgs, "custom:yy:a:").get(0).meta.metrics_type);
		// the fake agent prints what it decoded
		assertTrue(msgs.get(0).toString().contains("val=true"));

		// Custom returns itself as its period diff, so a changed field shows up in the next
		// period.
		v.n = 5;
		assertEquals(customValues(5), values(period(m), "custom:yy:a:"));
	}

	@Test
	public void boundAndSetValuesAreReportedWithTheirGroup() {
		Schema s = Schema.build("svc_bind");
		CountingGroup group = new CountingGroup();
		CommonMetrics<LongGauge> temp = CommonMetrics.create(new LongGauge(), group);
		assertTrue(s.bind("temp", Protocol.YY, "room", temp));
		temp.get("r1").setValue(21);
		assertSame(temp.get("r1"), temp.get("r1"));
		// A null key or a key with a space gives an invalid handle instead of a bound value.
		assertFalse(temp.get(null).isValid());
		assertFalse(temp.get("no spaces").isValid());
		// put and set add values to the same schema as temp; set uses an empty key, giving
		// "load:yy::".
		s.put(TopicProtocol.yy("temp", "room"), "r2", new LongGauge(), group).setValue(22);
		s.set("load", Protocol.YY, new LongGauge()).setValue(3);

		List<MetricsMessage> msgs = period(temp);
		assertEquals(Arrays.<Object>asList(21L), values(msgs, "temp:yy:r1:"));
		assertEquals(Arrays.<Object>asList(22L), values(msgs, "temp:yy:r2:"));
		assertEquals(Arrays.<Object>asList(3L), values(msgs, "load:yy::"));
		// The group is shared by r1 and r2 but is prepared once per period.
		assertEquals(1, group.prepared);
	}

	@Test
	public void valueAttributesGoWithTheirRecord() {
		Schema s = Schema.build("svc_attrs");
		CommonMetrics<Regional> m = CommonMetrics.create(new Regional());
		assertTrue(s.bind("sales", Protocol.YY, "uri", m));
		m.get("a").add(2);
		MetricsMessageMetrics r = records(period(m), "sales:yy:a:").get(0);
		// The attribute that Regional returns travels in the record's own attribute header.
		assertEquals(1, r.attrs.attr_num);
		assertEquals("region:", r.attrs.attr_name);
		assertEquals("east", Reports.value(r.attrs.attrs.get(0)));
	}

	@Test
	public void processAndSchemaIdentityGoInTheHeaders() {
		Schema s = Schema.build("svc_identity");
		assertTrue(s.getAttributes().setServiceVersion("3.1"));
		assertTrue(Schema.getProcessAttributes().setAppName("demo_app"));
		assertTrue(Schema.getProcessAttributes().setAppVersion("1.2"));
		CounterModel c = new CounterModel();
		assertTrue(s.bind("hits", Protocol.YY, "uri", c));
		c.get("a").increment();

		MetricsMessage msg = period(c).get(0);
		assertEquals("demo_app", msg.exe_canonical_name);
		assertEquals("1.2", msg.exe_version);
		assertEquals(100, msg.sdk_version);
		assertEquals("3.1", msg.scheme.get(0).service_version);
		assertEquals("isp:", msg.procAttrs.attr_name);
		// With no ISP list configured, the single process attribute is an empty string.
		assertEquals("", Reports.value(msg.procAttrs.attrs.get(0)));

		// a new ISP list, as the config refresh hands it on
		Config old = new Config(Config.getConf());
		Config now = new Config(old);
		now.isplist = "CNC:";
		// checkConfChanged reports the new ISP list, and the next period's header carries it.
		assertTrue(now.checkConfChanged(old));
		msg = period(c).get(0);
		assertEquals(1, msg.procAttrs.attr_num);
		assertEquals("CNC:", Reports.value(msg.procAttrs.attrs.get(0)));
	}

	@Test
	public void keysAreLimitedInLengthAndNumberPerService() {
		Schema s = Schema.build("svc_limits");
		CounterModel c = new CounterModel();
		assertTrue(s.bind("hits", Protocol.YY, "uri", c));
		// topic, protocol and key share 255 characters: "hits:yy:" takes 8
		char[] key = new char[247];
		Arrays.fill(key, 'k');
		assertTrue(c.get(new String(key)).isValid());
		assertFalse(c.get(new String(key) + "k").isValid());
		// Together with the long key, keys k1 to k4095 make 4096 per service; the next key is
		// refused.
		for (int i = 1; i < 4096; i++)
			assertTrue(c.get("k" + i).isValid());
		assertFalse(c.get("one_too_many").isValid());
	}

	/** Writes one field twice under the same id, which makes its record corrupt. */
	public static class Corrupt extends Custom {
		/**
		 * Both fields use id 1, which the test below expects to keep this record out of the
		 * report.
		 */
		public void serialize(Serialize s) {
			s.writeI32Field("i", 1, n);
			s.writeI32Field("j", 1, n);
		}
	}

	@Test
	public void corruptRecordsAreLeftOutAndTheRestReported() {
		Schema s = Schema.build("svc_corrupt");
		CommonMetrics<Corrupt> bad = CommonMetrics.create(new Corrupt());
		assertTrue(s.bind("bad", Protocol.YY, "uri", bad));
		bad.get("a");
		CounterModel good = new CounterModel();
		assertTrue(s.bind("good", Protocol.YY, "uri", good));
		good.get("a").increment();

		PackageCollection pc = Reports.collection();
		((AbstractMetrics<?>) good).dimKv.getOuterType().run(pc);
		List<MetricsMessage> msgs = Reports.decode(pc);
		// The corrupt record is dropped while the good record in the same period still decodes.
		assertTrue(records(msgs, "bad:yy:a:").isEmpty());
		assertEquals(Arrays.<Object>asList(1L), values(msgs, "good:yy:a:"));
		// the SDK's report counts only the record that was written
		assertEquals(Integer.valueOf(1), pc.getRecNumStat().get("svc_corrupt"));
	}

	@Test
	public void rawBytesMoveTheWritePosition() {
		Package p = new Package(16);
		PrimarySer w = new PrimarySer();
		w.updateBuffer(p);
		// Raw writes move the write position, so the byte 3 lands right after the two bytes 1 and
		// 2.
		w._writeBytes(new byte[] { 1, 2 });
		w._writeByte((byte) 3);
		assertArrayEquals(new byte[] { 1, 2, 3 }, Arrays.copyOf(p.bbuf, 3));
	}

	/** A custom value that writes every field type the Serialize API offers. */
	public static class Custom extends MetricsValue implements MetricsData {
		int n = 1;

		@Override
		protected MetricsData getPeriodicDiffData(TimeoutPoint tmo, TopicProtocol tp, String key, MetricsGroup mg) {
			// The value itself is serialized each period, so nothing is kept or cleared between
			// periods.
			return this;
		}

		public void serialize(Serialize s) {
			// Each field carries a name and an id; the id 20000 is checked as the record's metrics
			// type.
			s.setStructNameId("custom", 20000);
			s.writeBoolField("ok", 1, true);
			s.writeByteField("b", 2, (byte) 3);
			s.writeI16Field("s", 3, (short) 4);
			s.writeI32Field("i", 4, n);
			s.writeI64Field("l", 5, 6L);
			s.writeDoubleField("d", 6, 0.5);
			s.writeStringField("str", 7, "x");
			// The map header declares its key and value types and one entry, matching the single
			// pair written next.
			MapSerialize map = s.writeMapBegin("m", 8, TType.STRING, TType.I64, 1);
			map.writeString("k");
			map.writeI64(n);
			s.writeMapEnd();
			ListSerialize list = s.writeListBegin("list", 9, TType.I32, 2);
			list.writeI32(n);
			list.writeI32(n + 1);
			s.writeListEnd();
			// A one-element list can be written straight through the returned ListSerialize.
			s.writeListBegin("one", 10, TType.STRING, 1).writeString("y");
			s.writeListEnd();
		}

		public void reset() {
		}
	}

	/** A group that counts the periods it prepared. */
	static class CountingGroup extends MetricsGroup {
		int prepared;

		protected Lock getLock() {
			// Returning a null lock still lets the period run, as the tests using this group show.
			return null;
		}

		protected boolean prepareSerialization(TimeoutPoint timeout) {
			// This count is what the test above reads to check one preparation per period.
			prepared++;
			return true;
		}

		protected void prepareDone() {
		}
	}

	/** A counter that carries its own attribute. */
	public static class Regional extends com.duowan.sysop.hawk.metrics.client2.type.Counter
			implements MetricsValueAttribute {
		public List<Attribute> getAttributes(TopicProtocol key) {
			// Id 7 and the value east travel with every record of this counter.
			return Collections.<Attribute>singletonList(new StringAttribute("region", (short) 7, "east"));
		}
	}
}
