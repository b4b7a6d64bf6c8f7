package com.duowan.sysop.hawk.metrics.client2.attribute;

import com.duowan.sysop.hawk.metrics.client2.ser.SerImplBase;

/**
 * Named attribute sent on the wire under a short code; subclasses add the value and write it.
 * Two attributes are equal when their class, name and code are equal, and subclasses add their
 * value to that.
 */
public abstract class Attribute {
	final String name;
	final short code;

	protected Attribute(String name, short code) {
		this.name = name;
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public short getCode() {
		return code;
	}

	/**
	 * Writes the attribute as one typed field: type byte, i16 code, then the value.
	 */
	public abstract void serialize(SerImplBase ser);

	@Override
	public int hashCode() {
		// The class is left out of the hash; equal attributes still hash alike because equals
		// requires the same class.
		return 31 * code + ((name == null) ? 0 : name.hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// getClass rather than instanceof: a subclass never equals another class with the same
		// name and code, and a subclass's equals may cast obj once this passes.
		if (obj == null || getClass() != obj.getClass())
			return false;
		Attribute other = (Attribute) obj;
		return code == other.code && (name == null ? other.name == null : name.equals(other.name));
	}

	@Override
	public String toString() {
		return String.format("%s(%d)", name, code);
	}
}
