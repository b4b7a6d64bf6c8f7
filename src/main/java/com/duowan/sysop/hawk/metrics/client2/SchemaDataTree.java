/*
 * Holds every metric registered under one schema and serializes them when run. Metrics are grouped
 * by Topicol into DimKv nodes. bind and add create these nodes after checking that a topic keeps
 * one type across protocols and that each Topicol is bound at most once, while DimKv.put registers
 * keyed values with a MetricsGroup. All map mutations take wLock; DimKv.get reads the concurrent
 * kv map first and falls back to strongKv under the lock. run executes the optional
 * pre-serialization task, lets every group prepare data, then serializes each DimKv in
 * registration order.
 */
package com.duowan.sysop.hawk.metrics.client2;

import com.duowan.sysop.hawk.metrics.client2.attribute.Attribute;
import com.duowan.sysop.hawk.metrics.client2.ser.FingerPrint;
import com.duowan.sysop.hawk.metrics.client2.type.MetricsType;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

class SchemaDataTree extends SchemaTaskRunner {

    /**
     * The fields are filled while holding the lock that becomes wLock. Releasing it makes these
     * writes visible to any thread that later acquires wLock.
     */
    SchemaDataTree(String schemeName, Tracer tracer) {
        Lock lock = new ReentrantLock();
        lock.lock();

        this.schemeName = schemeName;
        this.tracer = tracer;
        wLock = lock;
        typeMap = new HashMap<String, String>();
        fpMap = new HashMap<String, FingerPrint>();
        metrics = new HashMap<Topicol, DimKv>();
        dimkvlist = new ConcurrentLinkedQueue<DimKv>();
        topicolAttrsMap = new HashMap<Topicol, List<Attribute>>();
        groups = new ConcurrentLinkedQueue<MetricsGroup>();

        // reserved metric types
        typeMap.putAll(MetricsType.getReserved());

        // group used for metrics put without a group
        defGroup = new DefaultGroup();
        lock.unlock();
    }

    /**
     * Holds all values for one TopicProtocol, keyed by name plus attributes. kv is a
     * ConcurrentHashMap for lock-free reads, strongKv mirrors it under wLock, and k2g records
     * which group owns each key.
     */
    class DimKv {
        final TopicProtocol tp;
        final ConcurrentMap<MetricsKey, Bundle<? extends MetricsValue>> kv;
        final Map<MetricsKey, Bundle<? extends MetricsValue>> strongKv;
        final Map<MetricsKey, MetricsGroup> k2g;
        FingerPrint fp;
        short metricsType;

        /**
         * Length of each colon-separated part of the dimension description; for example
         * "host:port" gives {4, 4}.
         */
        byte[] eachDimLen;

        public DimKv(TopicProtocol tp) {
            this.tp = tp;
            this.kv = new ConcurrentHashMap<MetricsKey, Bundle<? extends MetricsValue>>();
            this.k2g = new HashMap<MetricsKey, MetricsGroup>();
            this.strongKv = new HashMap<MetricsKey, Bundle<? extends MetricsValue>>();
            // An empty description, as set uses, splits into one empty part, so eachDimLen becomes
            // {0}.
            String[] dims = tp.getDimDescription().split(":");
            eachDimLen = new byte[dims.length];
            for (int i = 0; i < dims.length; ++i) {
                eachDimLen[i] = (byte) dims[i].length();
            }
        }

        /**
         * Returns val when a new key is registered, or the stored value when the key already
         * exists under the same group. Returns null when the key fails Restriction, val is null,
         * the tree is full, the key has another group, or the group refuses it.
         */
        public <T extends MetricsValue> T put(String key, T val, MetricsGroup group) {
            if (!Restriction.checkKey(tp, key))
                return null;
            if (val == null)
                return null;
            if (group == null)
                group = defGroup;

            lock(wLock);
            try {
                // the key is made of the name and the value's attributes
                MetricsKey mk = new UriKey(key, val.attr);
                Bundle<T> b = (Bundle<T>) (Bundle) strongKv.get(mk);
                MetricsGroup g = k2g.get(mk);

                if (b == null) {
                    // The limit counts every metric added through this tree, across all of its
                    // topics.
                    if (metricsCount >= Restriction.MaxMetricsInst) {
                        tracer.trace(TrCode.TooManyMetrics);
                        return null;
                    }

                    // A key already mapped to a group but with no bundle is refused rather than
                    // registered again.
                    if (g != null)
                        return null;

                    b = new Bundle<T>(tp, key, val);
                    // group.add also receives the tree's groups queue, the one run walks for
                    // prepareData. The maps and count change only if the group accepts, so a
                    // refused value leaves nothing behind.
                    if (group.add(b, val, getOuterType(), groups)) {
                        k2g.put(mk, group);
                        kv.put(mk, b);
                        strongKv.put(mk, b);
                        metricsCount++;

                        StringBuilder sb = new StringBuilder(128);
                        sb.append("add metrics ")
                                .append(getOuterType().schemeName).append(":")
                                .append(tp.getTopicol())
                                .append(':').append(key).append(' ').append(val.attr);
                        InternalLog.get().info1(sb.toString());
                        return val;
                    } else {
                        return null;
                    }
                } else {
                    // Compared by reference: an existing key is returned only to its owning group.
                    // A null group was already replaced by defGroup, so ungrouped callers match
                    // one another.
                    if (g != group) {
                        return null;
                    } else {
                        return b.val;
                    }
                }
            } finally {
                unlock(wLock);
            }
        }

        public <T extends MetricsValue> T get(String key) {
            return get(key, null);
        }

        /**
         * The fast path reads kv without locking; only a miss takes wLock to check strongKv.
         */
        public <T extends MetricsValue> T get(String key, Attribute attr) {
            UriKey uk = new UriKey(key, attr);
            Bundle<T> b = (Bundle<T>) (Bundle) kv.get(uk);
            if (b == null) {
                lock(wLock);
                try {
                    b = (Bundle<T>) (Bundle) strongKv.get(uk);
                } finally {
                    unlock(wLock);
                }
            }
            return (b != null) ? b.val : null;
        }

        /**
         * Lets outer code such as Schema.bind confirm that a DimKv belongs to this tree.
         */
        SchemaDataTree getOuterType() {
            return SchemaDataTree.this;
        }
    }

    /**
     * Runs with wLock held. Fails when the type is null, the Topicol is already bound, the topic
     * is recorded with a type whose string form differs, or Restriction rejects the TopicProtocol.
     */
    private boolean checkBind(TopicProtocol tp, Type tType) {
        if (tType == null)
            return false;

        if (metrics.containsKey(tp.getTopicol())) {
            tracer.trace(TrCode.AtMostOneBind, tp.toString());
            return false;
        }

        String topic = tp.getTopic();
        String type = typeMap.get(topic);
        if (type != null) {
            if (!type.equals(tType + "")) {
                tracer.trace(TrCode.OneName2OneType,
                        "'%s' can't bind to [%s] and [%s] at same time", topic,
                        type, tType.toString());
                return false;
            }
        }

        if (!Restriction.checkTopicProtocol(tp, tracer))
            return false;

        return true;
    }

    /**
     * Binding an identical TopicProtocol with the same type returns the existing DimKv, so
     * repeated binds succeed. Otherwise checkBind decides, and on success typeMap, metrics and
     * dimkvlist are all updated together.
     */
    DimKv bind(TopicProtocol tp, Type tType) {
        if (lock(wLock)) {
            try {
                DimKv dimkv = metrics.get(tp.getTopicol());
                if (dimkv != null && dimkv.tp.equals(tp)) {
                    String type = typeMap.get(tp.getTopic());
                    if (type != null && type.equals(tType + "")) {
                        return dimkv;
                    }
                }

                if (!checkBind(tp, tType))
                    return null;

                typeMap.put(tp.getTopic(), tType + "");
                dimkv = new DimKv(tp);
                metrics.put(tp.getTopicol(), dimkv);
                dimkvlist.add(dimkv);
                InternalLog.get().info1(tp.getTopicol() + "->" + tType);
                return dimkv;
            } finally {
                unlock(wLock);
            }
        } else
            return null;
    }

    /**
     * Expects the Topicol to be present already. A missing typeMap entry, or a DimKv with a
     * different TopicProtocol, is reported through tracer.unknown.
     */
    private boolean checkPut(TopicProtocol tp, Type tType) {
        if (tType == null)
            return false;

        DimKv dimkv = metrics.get(tp.getTopicol());
        if (!(typeMap.containsKey(tp.getTopic()) && dimkv != null && tp
                .equals(dimkv.tp))) {
            tracer.unknown("unexpected code");
            return false;
        }

        if (!typeMap.get(tp.getTopic()).equals(tType + "")) {
            tracer.trace(TrCode.OneName2OneType,
                    "'%s' can't bind to [%s] and [%s] at same time",
                    tp.getTopic(), typeMap.get(tp.getTopic()), tType.toString());
            return false;
        }

        return true;
    }

    <T extends MetricsValue> T add(TopicProtocol tp, Type type, String key,
            T val, MetricsGroup group) {
        // For a new Topicol the DimKv is registered only if its first put succeeds, so a rejected
        // first value leaves no empty node. For a known Topicol, checkPut checks the type before
        // delegating.
        if (lock(wLock)) {
            try {
                if (!metrics.containsKey(tp.getTopicol())) {
                    if (!checkBind(tp, type))
                        return null;
                    DimKv dimkv = new DimKv(tp);
                    // DimKv.put takes wLock again, which works because a ReentrantLock can be
                    // reacquired by the thread already holding it.
                    val = dimkv.put(key, val, group);
                    if (val != null) {
                        typeMap.put(tp.getTopic(), type + "");
                        metrics.put(tp.getTopicol(), dimkv);
                        dimkvlist.add(dimkv);
                    }
                    return val;
                } else {
                    if (!checkPut(tp, type))
                        return null;
                    return metrics.get(tp.getTopicol()).put(key,
                            val, group);
                }
            } finally {
                unlock(wLock);
            }
        } else
            return null;
    }

    /**
     * Returns false only for a null lock, letting callers skip their body; otherwise it blocks
     * until acquired.
     */
    final boolean lock(Lock l) {
        if (l != null) {
            l.lock();
            return true;
        } else {
            return false;
        }
    }

    final void unlock(Lock l) {
        if (l != null)
            l.unlock();
    }

    boolean putFingerPrint(DimKv dimkv, FingerPrint fp) {
        // The first fingerprint seen for a topic wins; the same topic on another protocol is
        // accepted only with an equal one, and then uses it too.
        FingerPrint fp2 = fpMap.get(dimkv.tp.getTopic());
        if (fp2 == null)
            fpMap.put(dimkv.tp.getTopic(), fp2 = fp);
        else if (!fp2.equals(fp))
            return false;
        dimkv.fp = fp2;
        return true;
    }

    List<Attribute> getAttrs(Topicol topicol) {
        return topicolAttrsMap.get(topicol);
    }

    void putAttrs(Topicol topicol, List<Attribute> attrs) {
        topicolAttrsMap.put(topicol, attrs);
    }

    /**
     * Atomically swaps in the new task and returns the previous one, or null if none was set;
     * passing null removes the task.
     */
    Runnable setPreSerializationTask(Runnable task) {
        return preSerTask.getAndSet(task);
    }

    @Override
    String getRunnerName() {
        return schemeName;
    }

    /**
     * The task runs before any group prepares data. An Exception from it is only logged, so
     * serialization still proceeds, and the progress text is cleared afterwards.
     */
    @Override
    void run(PackageCollection packColl) {
        Runnable task = preSerTask.get();
        if (task != null) {
            setProgress("running pre serialization task of '" + schemeName + "'");
            try {
                task.run();
            } catch (Exception ex) {
                InternalLog.get().error1("callback ex:" + ex.getClass().getName() + " " + ex.getMessage());
            }
            setProgress(null);
        }

        TimeoutPoint tmo = packColl.tmo;
        for (MetricsGroup g : this.groups) {
            g.prepareData(tmo);
        }

        SchemaSerialize schemeSer = new SchemaSerialize(this, packColl);

        for (DimKv dimkv : dimkvlist) {
            schemeSer.serialize(dimkv);
        }

        // Called once per run, after every DimKv has been serialized.
        schemeSer.endPackage();
    }

    final String schemeName;
    final Tracer tracer;

    private final Lock wLock;

    /**
     * Counts metrics across all DimKv of this tree, checked against Restriction.MaxMetricsInst; it
     * is incremented only under wLock.
     */
    private volatile int metricsCount;

    // <topic, type name>
    private final Map<String, String> typeMap;
    // <topicol, dimkv>
    private final Map<Topicol, DimKv> metrics;
    /**
     * A concurrent queue, so run can iterate it while bind or add appends; it keeps the order in
     * which Topicols were registered.
     */
    private final Queue<DimKv> dimkvlist;
    /**
     * Keyed by topic rather than Topicol, so all protocols of one topic share one fingerprint.
     */
    private final Map<String, FingerPrint> fpMap;

    private final Map<Topicol, List<Attribute>> topicolAttrsMap;

    private final Queue<MetricsGroup> groups;
    private final MetricsGroup defGroup;

    /**
     * Static alias of the process attributes shared through SchemaAttributes.
     */
    static ProcAttributes procAttrs = SchemaAttributes.procAttrs;
    SchemaAttributes attrs = new SchemaAttributes();

    private AtomicReference<Runnable> preSerTask = new AtomicReference<Runnable>(null);
}
