/*
 * Describes a named property whose values are lists of strings: the name, then up to four
 * parameters, one of which can be a service id tagged with a protocol. The constructors check the
 * parameter count and the service id position. levelNum is total_param, plus one when the protocol
 * is its own level. The yy, thrift, http and unknown helpers build a KV for their protocol through
 * value.
 */
package com.duowan.sysop.hawk.metrics.client;

import java.util.ArrayList;
import java.util.List;

public class SIProperty {

    String name_ = "NA";
    int service_id_param_location_ = -1;
    boolean proto_as_level_ = false;

    int levelNum = 0;

    public class KV {
        int id_locate = -1;
        boolean proto_as_level = false;

        InterfaceId service_id = new InterfaceId();

        List<String> kv = new ArrayList<String>();
    }

    /**
     * Zero parameters with location 0 passes every check.
     */
    public static final SIProperty NA = new SIProperty("NA", 0, 0, false); //make pure SIProperty like as NA

    public SIProperty() {
	// One parameter, which is the service id, with the protocol as its own level, so levelNum is
	// 2.
	this("__SI__" , 1, 1, true);
    }

    public SIProperty(String propName, int total_param) {
	// Location 1 when there are parameters and 0 when there are none, as the checks below require.
	this(propName, total_param, total_param > 0 ? 1 : 0, false);
    }

    public SIProperty(String propName,
		      int total_param,
		      int service_id_param_location) {
	this(propName, total_param, service_id_param_location, false);
    }

    public SIProperty(String propName,
		      int total_param,
		      int service_id_param_location,
		      boolean service_protocol_as_value_level) {
	String exp = null;

	if (propName == null) {
	    propName = "";
	}

	// A null name becomes empty and is rejected together with blank names.
	propName = propName.trim();
	if (propName.length() ==0 ) {
	    exp = "propName should not be empty or blank";
	}else if (total_param < 0 || total_param > 4) {
	    exp = "total_param should >= 0 and <= 4";
	}else if (service_id_param_location < 0 || service_id_param_location  > total_param) {
	    exp = "service_id_param_location should >= 0 and <= total_param";
	}else if (total_param > 0 && service_id_param_location  == 0) {
	    exp = "service_id_param_location should > 0 and <= total_param while total_param > 0";
	}

	if (exp != null){
	    throw new java.lang.IllegalArgumentException(exp);
	}

	name_ = propName;
	service_id_param_location_ = service_id_param_location;
	proto_as_level_ = service_protocol_as_value_level;
	// For example, total_param 2 with the protocol as a level gives 3.
	levelNum = total_param + (service_protocol_as_value_level? 1: 0) ;
    }


    KV value() {
	KV result = new KV();
	result.kv.add(this.name_);
	return result;
    }

    /**
     * i counts parameters from 1; at service_id_param_location the argument becomes an InterfaceId
     * added through addto, and a null argument becomes an empty string.
     */
    KV value(Protocol p, String... args) {
	KV result = new KV();
	result.kv.add(this.name_);
	int i = 1;

	for (String e : args )  {
	    e = e==null? "":e;

	    if (i == this.service_id_param_location_) {
		result.service_id = new InterfaceId(p, e);
		result.service_id.addto(this.proto_as_level_, result.kv);
		result.id_locate = this.service_id_param_location_;
		result.proto_as_level = this.proto_as_level_;
	    } else {
		result.kv.add(e);
	    }
	    i = i+1;
	}
	return result;
    }

    public KV yy(String... args) {
	return value(Protocol.YY, args);
    }

    public KV thrift(String... args) {
	return value(Protocol.THRIFT, args);
    }

    public KV http(String... args) {
	return value(Protocol.HTTP, args);
    }

    public KV unknown(String... args) {
	return value(Protocol.UNKNOWN, args);
    }


}
