package com.duowan.sysop.hawk.metrics.client2;

/**
 * Topic and protocol: the unique key of a bound metric family within a schema.
 */
public final class Topicol {
	final String topic;
	final Protocol proto;

	public Topicol(String topic, Protocol proto) {
		this.topic = topic;
		this.proto = proto;
	}

	public String getTopic() {
		return topic;
	}

	public Protocol getProto() {
		return proto;
	}

	/**
	 * Length of the "topic:proto:" prefix that SchemaSerialize.writeMetricsKey writes before each
	 * key.
	 */
	int getTopicolStrLength() {
		// Fails on a null topic or proto, though equals and hashCode accept both. Example: topic
		// "reqs" with proto name "http" gives 4 + 1 + 4 + 1 = 10, the length of "reqs:http:".
		return topic.length() + 1 + proto.name.length() + 1;
	}

	@Override
	public int hashCode() {
		int result = 31 + ((proto == null) ? 0 : proto.hashCode());
		return 31 * result + ((topic == null) ? 0 : topic.hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof Topicol))
			return false;
		Topicol other = (Topicol) obj;
		// proto is compared by reference, so two keys match only when they hold the same Protocol
		// instance.
		return proto == other.proto && (topic == null ? other.topic == null : topic.equals(other.topic));
	}

	@Override
	public String toString() {
		return topic + ":" + proto;
	}
}
