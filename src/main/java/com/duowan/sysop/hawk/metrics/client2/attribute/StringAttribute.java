/*
 * Attribute holding one string value: it writes itself through SerImplBase.writeStringField, and
 * it adds that value to the base equality and hash, so two attributes with the same name and code
 * but different strings differ.
 */
package com.duowan.sysop.hawk.metrics.client2.attribute;

import com.duowan.sysop.hawk.metrics.client2.ser.SerImplBase;

/**
 * Attribute with a string value, written as a STRING field (u16 length and UTF-8 bytes).
 */
public class StringAttribute extends Attribute {
	final String value;

	public StringAttribute(String name, short code, String value) {
		super(name, code);
		this.value = value;
	}

	@Override
	public void serialize(SerImplBase ser) {
		ser.writeStringField(name, code, value);
	}

	@Override
	public int hashCode() {
		return 31 * super.hashCode() + ((value == null) ? 0 : value.hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		if (!super.equals(obj))
			return false;
		// The cast cannot fail, because super.equals has already returned false unless obj has
		// exactly this class.
		String v = ((StringAttribute) obj).value;
		return value == null ? v == null : value.equals(v);
	}

	@Override
	public String toString() {
		return super.toString() + "=" + value;
	}
}
