/*
 * Distribution value that records durations into one HistogramData while a second one waits as the
 * spare. Collection swaps the two under the lock and returns the one that had been receiving
 * marks, so marking continues into the other. The lock is either this object or one supplied by
 * the caller, letting several values share one monitor.
 */
package com.duowan.sysop.hawk.metrics.client2.type;

import com.duowan.sysop.hawk.metrics.client2.MetricsData;
import com.duowan.sysop.hawk.metrics.client2.MetricsGroup;
import com.duowan.sysop.hawk.metrics.client2.MetricsValue;
import com.duowan.sysop.hawk.metrics.client2.TimeoutPoint;
import com.duowan.sysop.hawk.metrics.client2.TopicProtocol;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class Histogram extends MetricsValue implements DistOp {

    public static final int SCALE_SIZE = 20;

    /**
     * Buffer currently receiving marks; it trades places with delta on each collection.
     */
    protected HistogramData data;

    protected HistogramData delta;

    protected final Object lock;

    protected final Scale scale;


    /**
     * 分位值的对象统计分布，这些计算所需的对象不支持共享同一个对象，强制生成新的对象
     *
     * @param scale
     */
    public Histogram(Scale scale) {
        // Uses the histogram itself as the monitor.
        lock = this;
        this.scale = scale;
        data = new HistogramData(scale);
        delta = new HistogramData(scale);
    }

    /**
     * 分位值的对象统计分布，distribute统计的需要一个锁信息，且无条件生成该锁内存，这里提供一种机制来不用让一个锁来实践
     *
     * @param lock
     * @param scale
     */
    public Histogram(Object lock, Scale scale) {
        // Every mark and swap synchronizes on this object, so values given the same lock serialize
        // against one another.
        this.lock = lock;
        this.scale = scale;
        data = new HistogramData(scale);
        delta = new HistogramData(scale);
    }

    @Override
    public void markNanosecond(long t) {
        synchronized (lock) {
            if (data != null) {
                data.markNano(t);
            }
        }
    }

    @Override
    public void markMillisecond(long t) {
        // Converts to nanoseconds; example: 3 ms becomes 3,000,000 ns.
        markNanosecond(t * 1000000);
    }

    @Override
    public void mark(long t) {
        synchronized (lock) {
            if (data != null) {
                data.mark(t);
            }
        }
    }

    @Override
    public void mark(List<Long> vals, TimeUnit tu) {
        // A null list records nothing and null elements are skipped. A null unit records raw
        // values, nanoseconds and milliseconds go through markNano, and any other unit records
        // nothing. Example: [5, null, 7] in milliseconds marks 5,000,000 and 7,000,000 ns.
        synchronized (lock) {
            if (data != null && vals != null) {
                Iterator<Long> it = vals.iterator();
                Long v = null;
                if (tu == null) {
                    while (it.hasNext()) {
                        v = it.next();
                        if (v != null) {
                            data.mark(v);
                        }
                    }
                } else if (TimeUnit.NANOSECONDS.equals(tu)) {
                    while (it.hasNext()) {
                        v = it.next();
                        if (v != null) {
                            data.markNano(v);
                        }
                    }
                } else if (TimeUnit.MILLISECONDS.equals(tu)) {
                    while (it.hasNext()) {
                        v = it.next();
                        if (v != null) {
                            data.markNano(v * 1000000);
                        }
                    }
                }
            }
        }
    }


    @Override
    protected MetricsData getPeriodicDiffData(TimeoutPoint tmo, TopicProtocol tp, String key, MetricsGroup group) {
        HistogramData delta;
        // After the swap, data points at the former spare and the returned buffer is the one just
        // filled. Example: marks went to buffer A, so A is returned and buffer B receives the next
        // marks.
        synchronized ((this.lock)) {
            HistogramData temp = data;
            data = this.delta;
            this.delta = temp;
            delta = this.delta;
        }
        return delta;
    }
}
