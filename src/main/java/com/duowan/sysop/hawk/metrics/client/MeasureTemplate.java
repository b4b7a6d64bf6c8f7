package com.duowan.sysop.hawk.metrics.client;

import java.util.HashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MeasureTemplate represent the index path, the index tree without value, 
 * also called schema, it could constant or variable during metrics runtime,                                                             
 * depend on the api the metrics provided.
 * 
 * <h2>Configurability</h2>
 * <ul><li>delimiter:       using '/' as path seperator</li>
 * <li>NA:              not use service interface param as path level</li>
 * <li>Max_Property_Level  max service interface level can be used in a metrics</li>
 * <li>Max_Measure_Per_Metrics  max measure can be used in a metrics</li>
 * <li>Max_Indicator_Path_Char    max size a path can be</li></ul>
 * 
 * <h2>Index Naming Selection</h2>
 * Given MeasureTemplate name string should meet namerule refer to namevarifiler, and depends on api usage.
 * 
 * <h2>Error Handling</h2>
 * Errors are returned to the caller as strings and logged through the safe log of the metrics.
 *  
 */
class MeasureTemplate {    
	public final static int    Max_Property_Level = 7;
	public final static int		Max_Measure_Per_Metrics = 518;     
	public final static int    Max_Indicator_Path_Char = 255;   
	public final static String NA = "NA";                     //api property is unnessary
	public final static char   delimiter = '/';               //index path separator
	    
	static  HashMap<String, MeasureTemplate> registeredMeasures 
							= new HashMap<String, MeasureTemplate>();
	static  HashMap<String, SIProperty>     registeredProperty = 
			                new HashMap<String, SIProperty>();   
	static  ReentrantReadWriteLock rwlock = 
							new ReentrantReadWriteLock();
		
	enum Error{
		illName(""),
		illProp(""),
		limitErr(""),
		illKV("");
	
		public final String desc;
	
		Error(String desc){
			this.desc = desc;
		}
		
		void log(MetricsBuilder.SafeLog safelog){
			safelog.logError(log, ordinal(), desc);
		}
		
		void log(MetricsBuilder.SafeLog safelog, String msg) {
			if (safelog != null)
				safelog.logError(log, ordinal(), msg);
		}
	}
	
	private static Logger log = LoggerFactory.getLogger(MeasureTemplate.class);
	String         name_;
	MetricsBuilder       metrics_;
	InstrumentTypeEnum type_;
	MetricsBuilder.SafeLog        safeLog_;
	public final SIProperty   si_;
			
	MeasureTemplate(InstrumentTypeEnum type, String name, SIProperty si, MetricsBuilder metrics){		
		type_ = type;
		name_ = name;
		metrics_ = metrics;
		si_ = (si == null)? SIProperty.NA : si;
	}
		
	/**
	 * err is not kept. The template has no metrics, so isValid is false and checkKV refuses every
	 * KV.
	 */
	MeasureTemplate(InstrumentTypeEnum type, String err){		
		type_ = type;
		name_ = "";
		metrics_ = null;
		si_ = SIProperty.NA;
	}	
		
	//returns an error string (logged if a safe log is set), NA for an NA property, or null if valid
	String checkKV(SIProperty.KV m){
		if(m == null || m.kv.size() == 0){
			Error.illKV.log(safeLog_,"invalid argument");
			return "invalid argument";
		}
		
		if (!isValid()){
			Error.illKV.log(safeLog_,"template is not registered");
			return "template is not registered";
		}				
		// Element 0 of kv is the property name and the rest are level values. The NA test comes
		// after the name match, so an NA KV fits only an NA template.
		if(!m.kv.get(0).equals(si_.name_)){
			Error.illKV.log(safeLog_,"property name not match");
			return "property name not match";
		}
		if(m.kv.get(0).compareTo(SIProperty.NA.name_) == 0){
			if(m.kv.size() > 1){
				Error.illKV.log(safeLog_,"level number not match");
				return "level number not match";
			}
			return NA;
		}
		
		if(m.id_locate != si_.service_id_param_location_){
			Error.illKV.log(safeLog_,"service id locate not match");
			return "service id locate not match";
		}
		
		if(m.kv.size() - 1 != si_.levelNum) {
			Error.illKV.log(safeLog_,"level number not match");
			return "level number not match";
		}
			                
        String err = null;
		for (int i = 1; i < m.kv.size(); i ++){                    	
            if((err = NameVerifier.verifyMemName(m.kv.get(i))) != null) {
            	Error.illKV.log(safeLog_, err);
                return err;
            }
		}
		return null;
	}
	
	//allocate a string 
	String toPath(SIProperty.KV m){	
		StringBuffer sb = new StringBuffer();
		sb.append(name_);
		sb.append(delimiter);
		// Values "a","b" under name "qps" give "qps/a/b". A KV with only the property name gives
		// "qps/" with a trailing slash.
		for(int i = 1; i < m.kv.size(); i++){
			if(i != 1)
				sb.append(delimiter);
			sb.append(m.kv.get(i));
		}
		
		return sb.toString();
	}
	
	//allocate a string
	String toOldPath(SIProperty.KV m){
		StringBuffer sb = new StringBuffer();
		if ("rcode".equals(name_)) {
			// rcode keeps its name first. Any other name goes last, so values "a","b" under "qps"
			// give "a/b/qps".
			sb.append(name_);
			if (m.kv.size() > 1)
				sb.append(delimiter);
		}
		for(int i = 1; i < m.kv.size(); i++){
			if(i != 1)
				sb.append(delimiter);
			sb.append(m.kv.get(i));
		}
		if (!"rcode".equals(name_)) {
			sb.append(delimiter);
			sb.append(name_);
		}		
		return sb.toString();	
	}	

	//dimension name: property name, level number, service id level and protocol
	String convention_dimname(SIProperty.KV m){
		int levelNum = m.kv.size() - 1;
		int id_level = m.id_locate + (m.proto_as_level? 1 : 0);
		int proto = m.service_id.proto_.e_;
		// Clamps a negative service id location, so the id level never goes below zero in the
		// name.
		if(id_level < 0) id_level = 0;
		// Each level field is one digit, so nine or more levels widen the name. With property
		// "svc", three values, id_locate 1, proto as a level and proto 2, the name is "svc_322".
		return String.format("%s_%1d%1d%1x",m.kv.get(0), levelNum, id_level, proto);
	}

	String convention_dimname(String name) {
		return String.format("%s_%1d", name, 0);
	}

	String convention_repname(InstrumentTypeEnum type, String name, String path) {
		String s = "";
		if (path != null)
			s = String.format("%s#%d_%s", name, type.getType(), path);
		else
			s = String.format("%s#%d", name, type.getType());
		int hash = BKDRHash(s);		
		// Only the name and the hash reach the report name, so names match when name, type and
		// path all match. Two different inputs can still give the same hash.
		return String.format("%s#%8x", name, hash); 
	}

	int BKDRHash(String s) {
		int seed = 131;
		int hash = 0;
		for (char c : s.toCharArray())
		    hash = (hash * seed + (c&0x7f)) - 36;
	
		return hash;
	}

	public boolean isValid() {
		if (metrics_ != null && metrics_ != MetricsBuilder.nullPointPrevent)
			return true;
		else
			return false;
	}
	
	public String errInfo(){
		return name_;
	}
	
	//registers this template to the metrics; on failure name_ holds the error
	boolean register(MetricsBuilder metrics) {
		if (metrics == null)
			return false;

		String err = null;
		if ((err = NameVerifier.verifyRepName(name_)) != null) {
			// The log is taken even when the name is bad, so this failure is reported too.
			safeLog_ = metrics.getSafeLog(MetricsBuilder.LogType.LOG2, Error.values().length);
			Error.illName.log(safeLog_, err);
			name_ = err;
			return false;
		}
		
		safeLog_ = metrics.getSafeLog(MetricsBuilder.LogType.LOG2, Error.values().length);
		if (si_ == null) {
			name_ = "no si property";
			Error.illProp.log(safeLog_, "no si property");
			return false;
		}

		// Both registries are static and shared by every builder, so the check and the insert must
		// run under one write lock.
		rwlock.writeLock().lock();
		try {
			if (!checkSIProperty())
				return false;

			SIProperty prop = registeredProperty.get(si_.name_);
			MeasureTemplate old = registeredMeasures.get(name_);
			if (old == null) {//new measure
					// The limit counts measures across all builders, because the maps are static.
					// The message adds Max_Property_Level to pathLimit_, but the check itself uses
					// pathLimit_ alone.
					if (registeredMeasures.size() + 1 > metrics.pathLimit_) {
						name_ = "too many measure, at most "
								+ (metrics.pathLimit_ + Max_Property_Level) + " can be registered to a schema";
						Error.limitErr.log(safeLog_, name_);
						return false;
					}
					if (prop == null && !isNA()){// new property
						if (registeredProperty.size() + 1 > metrics.pathLimit_) {
							name_ = "too many properties, at most " + metrics.pathLimit_ 
									+ " can be use in a metrics";
							Error.limitErr.log(safeLog_, name_);
							return false;
						}
						
						registeredProperty.put(si_.name_, si_);
					}
					
					metrics_ = metrics;
					registeredMeasures.put(name_, this);
			} else {
				if (prop == null && !isNA()){
					Error.illProp.log(safeLog_,"prop is null, measure name:" + name_);
					return false;
				}
					
				metrics_ = metrics;
			}
		} finally {
			// A safe log from another builder is dropped, so later checkKV calls log nothing. When
			// registration fails, metrics_ is still null or a prior builder, so this also clears
			// the log.
			if (safeLog_.getOuterType() != metrics_)
				safeLog_ = null;
			
			rwlock.writeLock().unlock();
		}
		
		return true;
	}
	
	boolean isNA(){
		return si_.name_.equals(SIProperty.NA.name_);
	}
	
	boolean checkSIProperty() {
		SIProperty prop = registeredProperty.get(si_.name_);
		if(prop != null){
			if(prop.proto_as_level_ == si_.proto_as_level_ 
					&& prop.levelNum == si_.levelNum 
					&& prop.service_id_param_location_ == si_.service_id_param_location_)
				return true;
			else{
				name_ = "property with this name, but has difference level or other setting is existing";
				Error.illProp.log(safeLog_, name_);
				return false;
			}
		}
		
		// "na" in any case is kept for the NA property alone, and that property must have zero
		// levels.
		if(si_.name_.equalsIgnoreCase(SIProperty.NA.name_)){
			if(isNA() && si_.levelNum == 0)
				return true;
			else {
				name_ = "invalid property name";
				Error.illProp.log(safeLog_, name_);
				return false;
			}
		}
		
		if (si_.levelNum < 1 || si_.levelNum > Max_Property_Level){
			name_ = "value level is limited, max " + Max_Property_Level + ", min 1";
			Error.illProp.log(safeLog_, name_);
			return false;
		}
		
        String err;
		// the default property's reserved "__SI__" name is exempt from the rule for users' names
		if (!"__SI__".equals(si_.name_) && (err = NameVerifier.verifyDimName(si_.name_)) != null) {
			name_ = err;
			Error.illName.log(safeLog_, name_);
	        return false;
	    }     
		
		return true;
	}
}
