/*
 * Wire protocols, each with a numeric type id stored as short and a lowercase name.
 */
package com.duowan.sysop.hawk.metrics.client2;

public enum Protocol {
	YY(1, "yy"), THRIFT(2, "thrift"), HTTP(5, "http"), UNKNOWN(99, "unknown");

	short typeid;
	String name;

	Protocol(int id, String name) {
		this.typeid = (short)id;
		this.name = name;
	}
}
