/*
 * Keeps a process-wide registry of named schemas and lets callers attach metrics to one of them.
 * build looks a name up in the static schemes map under that map's lock, checks new names and caps
 * how many schemas can exist. Each new Schema gets its own Tracer and SchemaDataTree, and each
 * bind, set and put call checks its arguments and then delegates to that tree. start hands the
 * tree to the shared TimerThread.worker at most once per schema, and shutdownInnerThread stops
 * that worker for all schemas.
 */
package com.duowan.sysop.hawk.metrics.client2;

import java.util.HashMap;
import java.util.Map;

public class Schema {

    /**
     * With failIfExist true an existing name yields null; otherwise the registered instance is
     * returned. A new name yields null if Restriction rejects it or the cap is reached. The
     * lookup, checks and insert all run under the schemes lock, so two threads building the same
     * name get one instance.
     */
    public static Schema build(String name, boolean failIfExist) {
        synchronized (schemes) {
            if (schemes.containsKey(name)) {
                if (failIfExist)
                    return null;
                else
                    return schemes.get(name);
            }

            if (!Restriction.checkServiceName(name, Tracer.gt))
                return null;

            // At most MaxScheme schemas can exist; the next name is traced and refused.
            if (schemes.size() + 1 > Restriction.MaxScheme) {
                Tracer.gt.trace(TrCode.NoMoreScheme, name);
                return null;
            }
            Schema scheme = new Schema(name);
            schemes.put(name, scheme);
            return scheme;
        }
    }

    /**
     * Shorthand that returns an existing schema of the same name instead of failing.
     */
    public static Schema build(String name) {
        return build(name, false);
    }

    /**
     * A metrics object binds only once: a later bind returns true only for an equal TopicProtocol
     * on this same tree, and false otherwise, without rebinding. Locking on metrics stops two
     * concurrent binds of one object from both setting dimKv.
     */
    public <T extends MetricsValue> boolean bind(String topic, Protocol proto,
            String dimDescription, AbstractMetrics<T> metrics) {
        if (metrics == null || topic == null || proto == null
                || dimDescription == null) {
            tracer.trace(TrCode.IllegalArgument);
            return false;
        }

        TopicProtocol tp = new TopicProtocol(topic, proto, dimDescription);
        synchronized (metrics) {
            if (metrics.dimKv != null) {
                return metrics.dimKv.tp.equals(tp)
                        && (metrics.dimKv.getOuterType() == dt);
            }
            // If the tree refuses the topic, dimKv stays null, so a later bind of the same object
            // is checked again.
            metrics.dimKv = dt.bind(tp, metrics.getActualTypeArguments());
            return metrics.dimKv != null;
        }
    }

    /**
     * The empty dimension description and empty key give one undimensioned value per topic and
     * protocol. The result may be a previously stored value rather than val.
     */
    public <T extends MetricsValue> T set(String topic, Protocol proto, T val, MetricsGroup group) {
        if (topic == null || proto == null || val == null || group == null) {
            tracer.trace(TrCode.IllegalArgument);
            return null;
        }

        TopicProtocol tp = new TopicProtocol(topic, proto, "");
        return dt.add(tp, val.getClass(), "", val, group);
    }

    /**
     * Unlike set, the caller supplies a prepared TopicProtocol, which must pass isValid, plus the
     * key within it.
     */
    public <T extends MetricsValue> T put(TopicProtocol tp, String key, T val, MetricsGroup group) {
        if (tp == null || key == null || val == null || group == null || !tp.isValid()) {
            tracer.trace(TrCode.IllegalArgument);
            return null;
        }
        return dt.add(tp, val.getClass(), key, val, group);
    }

    /**
     * Passing a null group lets the tree fall back to its default group.
     */
    public <T extends MetricsValue> T set(String topic, Protocol proto, T val) {
        if (topic == null || proto == null || val == null) {
            tracer.trace(TrCode.IllegalArgument);
            return null;
        }

        TopicProtocol tp = new TopicProtocol(topic, proto, "");
        return dt.add(tp, val.getClass(), "", val, null);
    }

    public <T extends MetricsValue> T put(TopicProtocol tp, String key, T val) {
        if (tp == null || key == null || val == null || !tp.isValid()) {
            tracer.trace(TrCode.IllegalArgument);
            return null;
        }

        return dt.add(tp, val.getClass(), key, val, null);
    }

    /**
     * The global schemes lock also guards started, so concurrent starts submit the tree only once.
     */
    public void start() {
        synchronized (schemes) {
            if (!started) {
                started = true;
                TimerThread.worker.start(dt);
            }
        }
    }

    public String getName() {
        return dt.schemeName;
    }

    /**
     * Static: stops the worker shared by every schema, not just one.
     */
    public static void shutdownInnerThread() {
        TimerThread.worker.shutdown();
    }

    public static ProcAttributes getProcessAttributes() {
        return SchemaAttributes.procAttrs;
    }

    public SchemaAttributes getAttributes() {
        return dt.attrs;
    }

    public Runnable setPreSerializationTask(Runnable task) {
        return dt.setPreSerializationTask(task);
    }

    /**
     * When called from build, under the schemes lock, schemes.size() is the number of schemas
     * registered before this one.
     */
    Schema(String name) {
        tracer = new Tracer(name, schemes.size());
        dt = new SchemaDataTree(name, tracer);
        InternalLog.get().info1("add service: " + name);
    }

    /**
     * Keyed by name and guarded by synchronizing on the map itself, which start also uses.
     */
    static final Map<String, Schema> schemes = new HashMap<String, Schema>();
    private boolean started;
    private Tracer tracer;
    private SchemaDataTree dt;
}
