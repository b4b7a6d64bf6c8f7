/*
 * Creates metric models for one service and protocol and binds each to a Schema built from the
 * service name under the key field "uri". Per-topic parameters (default group, histogram scale,
 * success codes) are cached in static maps shared by every factory, keyed by service, topic and
 * protocol. Histogram, code-distribution and default models reuse a cached parameter when there is
 * one; when bind returns true, the parameter is stored with putIfAbsent and a model built from the
 * stored value is bound a second time. If Schema.build returns null, models are returned unbound.
 */
package com.duowan.sysop.hawk.metrics.client2.type;

import com.duowan.sysop.hawk.metrics.client2.Protocol;
import com.duowan.sysop.hawk.metrics.client2.Schema;
import com.duowan.sysop.hawk.metrics.client2.attribute.UriTag;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class MetricsModelFactory 
{
	/**
	 * String success codes are checked for nulls in the constructor; the int overloads convert
	 * each code to its decimal string first.
	 */
	public static MetricsModelFactory instance( String app, String app_ver, String service, String version, Protocol proto,
			TimeScale defaultScale, String ... successCodes) {
		return new MetricsModelFactory(app, app_ver, service, version, proto, defaultScale, successCodes);
	}
	
	public static MetricsModelFactory instance( String app, String app_ver, String service, String version, Protocol proto,
			TimeScale defaultScale, int ... successCodes) {
		return new MetricsModelFactory(app, app_ver, service, version, proto, defaultScale, checkCode(successCodes));
	}
	public static MetricsModelFactory instance( String app, String app_ver, String service, String version, Protocol proto,
			long[] defaultScale, String ... successCodes) {
		return new MetricsModelFactory(app, app_ver, service, version, proto, new TimeScale(defaultScale), successCodes);
	}
	
	public static MetricsModelFactory instance( String app, String app_ver, String service, String version, Protocol proto,
			long[] defaultScale, int ... successCodes) {
		return new MetricsModelFactory(app, app_ver, service, version, proto, new TimeScale(defaultScale), checkCode(successCodes));
	}
	
	public static MetricsModelFactory instance( String app, String app_ver, String service, String version, Protocol proto,
			String defaultScale, String ... successCodes) {
		return new MetricsModelFactory(app, app_ver, service, version, proto, new TimeScale(defaultScale), successCodes);
	}
	
	public static MetricsModelFactory instance( String app, String app_ver, String service, String version, Protocol proto,
			String defaultScale, int ... successCodes) {
		return new MetricsModelFactory(app, app_ver, service, version, proto, new TimeScale(defaultScale), checkCode(successCodes));
	}
		
	private final String serviceName;
	private final Protocol proto;
    private final Schema schema;
	private TimeScale    scale;
	private String[]      successCodes;


	MetricsModelFactory(String app, String app_ver, String service, String version, Protocol proto,
			TimeScale defaultScale, String[] successCodes)
	{
        // app and app_ver may be null; any other null argument throws NullPointerException before
        // any field is set.
        if(service == null || version == null || proto == null || defaultScale == null || successCodes == null)
            throw new NullPointerException();
        // Also throws NullPointerException if any code in the array is null; the array itself is
        // kept, not copied.
        successCodes = checkCode(successCodes);
		this.serviceName = service;
		this.proto = proto;
		this.scale = defaultScale;
		this.successCodes = successCodes;	
		
		this.schema = Schema.build(service);
		if( schema != null ) {
			schema.getAttributes().setServiceVersion(version);
			schema.getAttributes().setAppName(app);
			schema.getAttributes().setAppVersion(app_ver);
			schema.start();
		}
	}
	
	/**
	 * Returns whatever the schema returns for the new task; with no schema the given task comes
	 * back unchanged.
	 */
	public Runnable setPreSerializationTask( Runnable preTask) {
		if ( this.schema != null ) {
			return schema.setPreSerializationTask(preTask);
		}
		return preTask;
	}
	
	public DefaultModel defaultModel()
	{
		return defaultModel(UriTag.SERVER_SIDE);
	}
	public DefaultModel defaultModel(UriTag tag)
	{
		// Every default model uses the fixed topic "SuccessRate"; a null tag falls back to the
		// server side.
		if ( tag == null ) tag = UriTag.SERVER_SIDE;
		String topic = "SuccessRate";
		// The fallback DefMetricsGroup is built on every call, even when a cached group exists and
		// is used instead.
		DefMetricsGroup group = getParam(topic, groupMap, new DefMetricsGroup(schema, scale, successCodes));
		DefaultModel dm = new DefaultModel(group, tag.get());
		
		// A true bind stores the group and returns a second model built on whatever group groupMap
		// now holds.
		if ( schema != null && schema.bind(topic,proto,"uri", dm) ) {
			dm = new DefaultModel(saveParam(topic, groupMap, group), tag.get());
			schema.bind(topic,proto,"uri", dm);
        }
		
		return dm;
	}

	public CounterModel counter(String topicShortName)
	{
		// Counters, gauges and success-rate models cache no parameter: each call makes a new model
		// and binds it once.
		CounterModel m = new CounterModel();
		
		if ( schema != null ) {
			schema.bind(topicShortName,proto, "uri", m);
		}
		
		return m;
	}

	public GaugeModel gauge(String topicShortName)
	{
		GaugeModel m = new GaugeModel();
		
		if ( schema != null ) {
			schema.bind(topicShortName,proto, "uri", m);
		}
		
		return m;
	}
	
	public SuccessRateModel successRate(String topicShortName)
	{
		SuccessRateModel m = new SuccessRateModel();
		
		if ( schema != null ) {
			schema.bind(topicShortName,proto, "uri", m);
		}
		
		return m;
	}
	
	public HistogramModel histogram(String topicShortName, Scale scale)
	{
		if( scale == null ) throw new NullPointerException();
		// A scale cached for this service, topic and protocol replaces the argument, so once one
		// is saved, later calls with a different scale still get the saved one.
		scale = getParam(topicShortName,  scaleMap, scale);
		HistogramModel m = new HistogramModel(scale);
		if ( schema != null && schema.bind(topicShortName,proto, "uri", m)) {
			m = new HistogramModel(saveParam(topicShortName, scaleMap, scale));
			schema.bind(topicShortName,proto, "uri", m);
		}
		return m;
	}
	
	public HistogramModel histogram(String topicShortName)
	{
		return histogram(topicShortName, scale );
	}

	public CodeDistributeModel codeDistribute(String topicShortName, String ... successCodes)
	{
		// Null codes throw here, before the cache is consulted; a cached code list for the topic
		// then replaces the argument.
		successCodes = checkCode(successCodes);
		successCodes = getParam(topicShortName,  successCodesMap, successCodes);
		CodeDistributeModel m = new CodeDistributeModel(successCodes);
		
		if ( schema != null && schema.bind(topicShortName,proto, "uri", m) ) {
			m = new CodeDistributeModel(saveParam(topicShortName,successCodesMap, successCodes));
			schema.bind(topicShortName,proto, "uri", m);
		}
		
		return m;
	}
	
	public CodeDistributeModel codeDistribute(String topicShortName, int ... successCodes)
	{
		return codeDistribute(topicShortName, checkCode(successCodes));
	}
	
	public CodeDistributeModel codeDistribute(String topicShortName)
	{
		return codeDistribute(topicShortName, this.successCodes);
	}
	
	public static void shutdownInnerThread() {
		Schema.shutdownInnerThread();
	}

	//--------------------------------------------------------
	//  help method
	//--------------------------------------------------------
	final static ConcurrentMap<String, DefMetricsGroup>  groupMap 
										= new ConcurrentHashMap<String, DefMetricsGroup>();
	/**
	 * These caches are static and shared by all factories; the service name in each key keeps
	 * services apart.
	 */
	final static ConcurrentMap<String, Scale>    scaleMap 
										= new ConcurrentHashMap<String, Scale>();
	final static ConcurrentMap<String, String[]> successCodesMap 
										= new ConcurrentHashMap<String, String[]>();
	<T> T getParam(String topicShortName, ConcurrentMap<String,T> map, T param){	
		// The key joins service, topic and protocol with "|", e.g. service "svc" and topic "lat"
		// give "svc|lat|" followed by the protocol's string form; with no entry the supplied param
		// is returned.
		T ret = map.get(serviceName + "|" + topicShortName + "|" + proto);
		if ( ret == null ) ret = param;
		return ret;
	}

	<T> T saveParam(String topicShortName, ConcurrentMap<String,T> map, T param){
		// putIfAbsent returns the earlier value on a repeat or race, so the caller always gets the
		// value actually stored.
		T ret = map.putIfAbsent(serviceName + "|" + topicShortName + "|" + proto, param);
		if ( ret == null ) ret = param;
		return ret;
	}
	
	static String[] checkCode(String[] codes) {
		for ( int i = 0; i < codes.length; i++) {
			if ( codes[i]==null){
				throw new NullPointerException();
			}
		}
		
		return codes;
	}

	static String[] checkCode(int[] codes) {
		String[] ret = new String[codes.length];
		for ( int i = 0; i < codes.length; i++) {
			// e.g. {200, 404} becomes {"200", "404"}.
			ret[i] = codes[i] + "";
		}
		return ret;
	}

}
