/*
 * Generic metrics model configured by its constructor arguments: a required placeholder value, an
 * optional group, an optional factory and an optional callback. New values come from the factory
 * when one is set. Otherwise they come from the placeholder, either through its NewInstance hook
 * or by reflective no-argument construction. The group and callback are handed back unchanged by
 * the getGroup and callback hooks.
 */
package com.duowan.sysop.hawk.metrics.client2.type;

import com.duowan.sysop.hawk.metrics.client2.AbstractMetrics;
import com.duowan.sysop.hawk.metrics.client2.MetricsGroup;
import com.duowan.sysop.hawk.metrics.client2.MetricsValue;
import com.duowan.sysop.hawk.metrics.client2.TopicProtocol;

/**
 * 用来对Metrics类型对象的重用，代替传统的new新对象的操作,以减少被gc的内存对象. 这是一个公共的Metrics组件,通用的Metrics组件
 */
public class CommonMetrics<T extends MetricsValue> extends AbstractMetrics<T> {
    protected MetricsValueFactory<T> factory;
    protected MetricsCallback<T> callback;
    protected MetricsGroup group;

    public static <U extends MetricsValue> CommonMetrics<U> create(U nullObj, MetricsGroup group, MetricsValueFactory<U> factory, MetricsCallback<U> callback) {
        return new CommonMetrics<U>(nullObj, group, factory, callback);
    }

    public static <U extends MetricsValue> CommonMetrics<U> create(U nullObj, MetricsGroup group) {
        return new CommonMetrics<U>(nullObj, group, null, null);
    }

    public static <U extends MetricsValue> CommonMetrics<U> create(U nullObj, MetricsValueFactory<U> factory) {
        return new CommonMetrics<U>(nullObj, null, factory, null);
    }

    public static <U extends MetricsValue> CommonMetrics<U> create(U nullObj) {
        return new CommonMetrics<U>(nullObj, null, null);
    }

    public CommonMetrics(T nullObj) {
        this(nullObj, null, null);
    }

    public CommonMetrics(T nullObj, MetricsValueFactory<T> factory) {
        this(nullObj, factory, null);
    }

    public CommonMetrics(T nullObj, MetricsValueFactory<T> factory, MetricsCallback<T> callback) {
        this(nullObj, null, factory, callback);
    }

    /**
     * A null placeholder is rejected with NullPointerException.
     */
    public CommonMetrics(T nullObj, MetricsGroup group, MetricsValueFactory<T> factory, MetricsCallback<T> callback) {
        super(nullObj);
        this.factory = factory;
        this.callback = callback;
        this.group = group;
        if (nullObj == null) {
            throw new NullPointerException();
        }
    }

    @Override
    protected MetricsGroup getGroup(TopicProtocol np, String key) {
        return group;
    }

    /**
     * Example: with no factory and a Counter placeholder, the result is a fresh Counter built
     * through its no-argument constructor. InstantiationException or IllegalAccessException is
     * swallowed and null is returned instead.
     */
    @Override
    protected T createMetricsValue(TopicProtocol np, String key, MetricsGroup group) {
        if (factory != null) {
            return factory.createMetricsValue(np, key, group, nullObj);
        } else if (nullObj != null) {
            try {
                // A placeholder implementing NewInstance makes its own copies, so reflection is
                // bypassed for it.
                if (nullObj instanceof NewInstance) {
                    return (T) (((NewInstance) nullObj).newInstance());
                }
                return (T) (nullObj.getClass().newInstance());
            } catch (InstantiationException e) {
            } catch (IllegalAccessException e) {
            }
        }
        return null;
    }

    @Override
    protected MetricsCallback<T> callback() {
        return callback;
    }
}
