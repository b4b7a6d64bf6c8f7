/*
 * Length limits, plus wrappers that run NameVerifier checks, log any error message and return a
 * boolean. The service-name check also rejects one reserved name.
 */
package com.duowan.sysop.hawk.metrics.client2;

class Restriction {
	final Tracer tracer;

	// config item
	public static final int MaxScheme = 63;
	public static final int MaxMetricsInst = 4096;
	public static final int MaxCharOfAppName = 63;
	public static final int MaxCharOfTopic = 63;
	public static final int MaxCharOfServiceName = 63;
	public static final int MaxCharOfVersion = 63;
	public static final int MaxCharOfDimension = 255;// Topic + Dims

	Restriction(Tracer t) {
		tracer = t;
	}

	static boolean checkAppName(String appName, Tracer t) {
		String err = null;
		if ((err = NameVerifier.checkAppName(appName, MaxCharOfAppName)) != null) {
			InternalLog.get().error(err);
			return false;
		}
		return true;
	}

	static boolean checkAppVer(String appVer, Tracer t) {
		String err = null;
		if ((err = NameVerifier.checkVersion(appVer, MaxCharOfVersion)) != null) {
			InternalLog.get().error(err);
			return false;
		}
		return true;
	}

	static boolean checkServiceName(String name, Tracer t) {
		String err  = null;
		if ((err = NameVerifier.checkServiceName(name, MaxCharOfServiceName)) != null) {
			InternalLog.get().error(err);
			return false;
		}

		// The reserved name is tested only after it passes the format check.
		if ("MetricsSDK".equals(name)) {
			InternalLog.get()
					.error("'MetricsSDK' can be use as a service name, it's reserved");
			return false;
		}
		return true;
	}

	static boolean checkServiceVer(String ver, Tracer t) {
		String err = null;
		// Service versions are limited by MaxCharOfServiceName; both limits are 63.
		if ((err = NameVerifier.checkVersion(ver, MaxCharOfServiceName)) != null) {
			InternalLog.get().error(err);
			return false;
		}
		return true;
	}

	static boolean checkTopic(String name, Tracer t) {
		String err = null;
		if(( err = NameVerifier.checkIdentifier(name, MaxCharOfTopic)) !=null){
			InternalLog.get().error1(err);
			return false;
		}
		return true;
	}
	/**
	 * Always returns true, so checkTopicProtocol never fails on the description.
	 */
	static boolean checkDimDescription(String name, Tracer t) {

		return true;
	}

	static boolean checkTopicProtocol(TopicProtocol np, Tracer t) {
		if (np.getProto() == null) {
			InternalLog.get().error1("null protocol");
			return false;
		}

		if (!checkTopic(np.getTopic(), t))
			return false;

		if (!checkDimDescription(np.getDimDescription(), t))
			return false;

		return true;
	}
	
    static boolean checkKey(TopicProtocol np ,  String key) {
    	String err = null;
    	// A key gets 255 minus the topic string's length, e.g. a 55-char topic string leaves 200.
    	// Past 255 the limit turns negative and every key is rejected.
    	if( ( err = NameVerifier.checkDimension(key, MaxCharOfDimension - np.getTopicol().getTopicolStrLength() ) ) != null){
			InternalLog.get().error1(err);
    		return false;
    	}
		return true;
	}
}
