package com.duowan.sysop.hawk.metrics.client2;

import com.duowan.sysop.hawk.metrics.client2.attribute.Attribute;

/**
 * Key of one metric within a DimKv: the key string plus the value's attribute; either may be null.
 */
final class UriKey implements MetricsKey {
	final String key;
	final Attribute attr;

	UriKey(String key, Attribute attr) {
		this.key = key;
		this.attr = attr;
	}

	@Override
	public int hashCode() {
		// Built from the same two fields as equals, a null field counting as 0, so equal keys hash
		// alike.
		int result = 31 + ((attr == null) ? 0 : attr.hashCode());
		return 31 * result + ((key == null) ? 0 : key.hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof UriKey))
			return false;
		UriKey other = (UriKey) obj;
		// The same key under two different attributes makes two separate metrics.
		return (key == null ? other.key == null : key.equals(other.key))
				&& (attr == null ? other.attr == null : attr.equals(other.attr));
	}
}
