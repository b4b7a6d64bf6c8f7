/*
 * Wraps one of three string attributes that share the name uri_tag and one id and differ only in
 * their value: s, c or i. get returns the wrapped attribute.
 */
package com.duowan.sysop.hawk.metrics.client2.attribute;

public class UriTag {

	static final StringAttribute SERVER_SIDE_URI = new StringAttribute("uri_tag", (short) -4059, "s");
	static final StringAttribute CLIENT_SIDE_URI = new StringAttribute("uri_tag", (short) -4059, "c");
	static final StringAttribute INTERNAL_URI = new StringAttribute("uri_tag", (short) -4059, "i");

	public final static UriTag SERVER_SIDE = new UriTag(SERVER_SIDE_URI);
	public final static UriTag CLIENT_SIDE = new UriTag(CLIENT_SIDE_URI);
	public final static UriTag INTERNAL = new UriTag(INTERNAL_URI);
	
	final StringAttribute attr;
	UriTag(StringAttribute a) {
		attr = a;
	}

	public StringAttribute get() {
		return attr;
	}
}
