/*
 * Resolves a metrics value by key through a bound dimension table, creating and inserting a new
 * value on a miss. It falls back to a fixed null object when no table is bound or the insert is
 * refused. Subclasses supply the group and the new value, and an optional callback learns whether
 * each insert succeeded, lost to another value, or was rejected. The volatile binding is copied
 * into a plain cache field, and later lookups read that cache instead.
 */
package com.duowan.sysop.hawk.metrics.client2;

import com.duowan.sysop.hawk.metrics.client2.attribute.Attribute;
import com.duowan.sysop.hawk.metrics.client2.type.MetricsCallback;

import java.lang.reflect.Type;

public abstract class AbstractMetrics<T extends MetricsValue> {
	/**
	 * Returned in place of a real value when lookup fails; the constructor refuses null, so the
	 * default fallback is never null.
	 */
	final protected T nullObj;

	public AbstractMetrics(T nullObj) {
		if (nullObj == null)
			throw new NullPointerException();
		this.nullObj = nullObj;
	}

	volatile SchemaDataTree.DimKv dimKv;
	SchemaDataTree.DimKv cachedDimKv;

	/**
	 * 非闭包nullObj.getClass();
	 */
	Type getActualTypeArguments() {
		return nullObj.getClass();
	}

	/**
	 * Once a non-null binding is cached it is returned without reading the volatile field again,
	 * so a later rebinding is not seen here; while unbound, every call rereads dimKv.
	 */
	private SchemaDataTree.DimKv getDimKv() {
		// fastpath <==> non-null in fast path.
		if (cachedDimKv != null)
			return cachedDimKv;
		SchemaDataTree.DimKv dimKv = this.dimKv;
		cachedDimKv = dimKv;
		synchronized (this) {
			return cachedDimKv;
		}
	}

	public T get(String key) {
		return get(key, null);
	}

	/**
	 * On a miss, the value put returns is what the table now holds for the key: null means
	 * refused, a different object means another caller inserted first and that winner is returned.
	 */
	protected T get(String key, Attribute attr) {
		SchemaDataTree.DimKv dimKv = getDimKv();
		if (dimKv != null) {
			T val = (T) dimKv.get(key, attr);
			if (val != null)
				return val;

			MetricsGroup group = getGroup(dimKv.tp, key);
			T val2 = createMetricsValue(dimKv.tp, key, group);

			val = (T) dimKv.put(key, val2, group);
			MetricsCallback<T> cb = callback();
			if (cb != null) {
				// Rejected when the put returned null, duplicated when another value won, success
				// when our candidate was stored.
				if (val == null)
					cb.onResult(MetricsCallback.CB_REJECTED, dimKv.tp, key, group, val);
				else if (val != val2)
					cb.onResult(MetricsCallback.CB_DUPLICATED, dimKv.tp, key, group, val);
				else
					cb.onResult(MetricsCallback.CB_SUCCESS, dimKv.tp, key, group, val);
			}
			if (val != null)
				return val;
		}
		// Reached when unbound or when put refused the candidate; subclasses may override
		// nullObj() to change this fallback.
		return nullObj();
	}

	protected abstract MetricsGroup getGroup(TopicProtocol tp, String key);

	protected abstract T createMetricsValue(TopicProtocol tp, String key, MetricsGroup group);

	protected T nullObj() {
		return nullObj;
	}

	protected MetricsCallback<T> callback() {
		return null;
	}

	public boolean isBinded() {
		if (dimKv != null)
			return true;
		return false;
	}

}
