/*
 * Identifies an interface by protocol and id. It prints as "proto.id" and appends its parts to a
 * key list, adding the protocol only when asked.
 */
package com.duowan.sysop.hawk.metrics.client;

import java.util.List;

class InterfaceId {

	Protocol proto_ = Protocol.UNKNOWN;
	String id_ = "";

	public InterfaceId() {}
	public InterfaceId(String id) { id_ = id; }
	public InterfaceId(Protocol proto, String id) { proto_ = proto; id_ = id; }

	@Override
	public String toString() {
		return proto_+ "." + id_;
	}

	public void addto(boolean proto_as_level, List<String> kv) {
		if (proto_as_level) kv.add(proto_.toString());

		kv.add(id_);
	}
}
