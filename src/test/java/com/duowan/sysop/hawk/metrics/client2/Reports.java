package com.duowan.sysop.hawk.metrics.client2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.duowan.sysop.hawk.metrics.client2.ser.TType;

/**
 * Test helper: runs one report period of a schema's tree, as the reporting thread does, and
 * decodes each package with the fake agent's decoder.
 */
class Reports {

	/**
	 * The time point is aligned to the start of the current minute, e.g. 125,000 ms becomes
	 * 120,000.
	 */
	static PackageCollection collection() {
		TimeoutPoint tmo = new TimeoutPoint(60);
		tmo.scheduled = tmo.passed = System.currentTimeMillis() / 60000 * 60000;
		return new PackageCollection(tmo, new Config(Config.getConf()), SchemaDataTree.procAttrs.toList());
	}

	/** One period of the tree a bound model belongs to. */
	static List<MetricsMessage> period(AbstractMetrics<?> bound) {
		PackageCollection pc = collection();
		bound.dimKv.getOuterType().run(pc);
		return decode(pc);
	}

	static List<MetricsMessage> decode(PackageCollection pc) {
		List<MetricsMessage> msgs = new ArrayList<MetricsMessage>();
		// Each group is a linked list of packages through next, and every package is decoded on
		// its own.
		for (Package group : pc.packageGroups)
			for (Package p = group; p != null; p = p.next)
				msgs.add(new MetricsDeserialize().des(Arrays.copyOf(p.bbuf, p.off)));
		return msgs;
	}

	/** The records written under "topic:proto:key:". */
	static List<MetricsMessageMetrics> records(List<MetricsMessage> msgs, String topicProtoKey) {
		List<MetricsMessageMetrics> out = new ArrayList<MetricsMessageMetrics>();
		for (MetricsMessage msg : msgs)
			for (MetricsMessageScheme scheme : msg.scheme)
				for (MetricsMessageMetrics m : scheme.metrics)
					if (topicProtoKey.equals(m.data.topic_proto_dim))
						out.add(m);
		return out;
	}

	/** The values of the one record written under "topic:proto:key:"; fails when absent. */
	static List<Object> values(List<MetricsMessage> msgs, String topicProtoKey) {
		List<MetricsMessageMetrics> found = records(msgs, topicProtoKey);
		// Zero or several matches both fail, and the message lists the decoded messages.
		if (found.size() != 1)
			throw new AssertionError(found.size() + " records " + topicProtoKey + " in " + msgs);
		return values(found.get(0));
	}

	/** The decoded values of a record's fields, in order. */
	static List<Object> values(MetricsMessageMetrics m) {
		List<Object> out = new ArrayList<Object>();
		for (DeAttribute<?> a : m.data.attrs)
			out.add(value(a));
		return out;
	}

	static Object value(DeAttribute<?> a) {
		if (a.type == TType.BOOL.typeid)
			return a.b;
		if (a.type == TType.DOUBLE.typeid)
			return a.dub;
		if (a.type == TType.STRING.typeid)
			return a.sval;
		if (a.type == TType.LIST.typeid)
			return a.lval;
		if (a.type == TType.MAP.typeid)
			return a.mval;
		// Any other type, including the integer types, is read from val.
		return a.val;
	}
}
