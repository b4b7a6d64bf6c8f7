/*
 * Collects the SDK's own metrics under a scheme named MetricsSDK: per-service record counts and
 * package sizes, dropped periods, internal log failures and log file problems. Services registered
 * with add are reported each period by run. run reads the counts from the PackageCollection and
 * InternalLog, then passes the collection to the scheme's own run to serialize them.
 */
package com.duowan.sysop.hawk.metrics.client2;

import com.duowan.sysop.hawk.metrics.client2.type.CodeDistributeModel;
import com.duowan.sysop.hawk.metrics.client2.type.Counter;
import com.duowan.sysop.hawk.metrics.client2.type.CounterModel;
import com.duowan.sysop.hawk.metrics.client2.type.Histogram;
import com.duowan.sysop.hawk.metrics.client2.type.HistogramModel;
import com.duowan.sysop.hawk.metrics.client2.type.RetCode;
import com.duowan.sysop.hawk.metrics.client2.type.Scale;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SelfMetrics {
 /**
  * Single shared instance, used by SchemeTimer to register schemes and count drops.
  */
 static final SelfMetrics sdkMetrics = new SelfMetrics();
 
 SchemaDataTree dt;
 AbstractMetrics<Counter> recNum;
 AbstractMetrics<Histogram> packSize;
 AbstractMetrics<Counter> drop;
 AbstractMetrics<RetCode> log;
 AbstractMetrics<Counter> logstat;
 
 Counter logDiskFull;
 Counter logTooManyFileInDir;
 Counter logCannotOpenAnyMore;
 
 List<String> services;
	SelfMetrics() {
		Protocol proto = Protocol.UNKNOWN;
		
		dt = new SchemaDataTree("MetricsSDK", Tracer.gt);
		dt.attrs.setServiceVersion(String.valueOf(Config.getConf().sdk_version));
		TopicProtocol tp = new TopicProtocol("stat", proto, "uri");
		
	 recNum = new CounterModel();	
	 recNum.dimKv = dt.bind(tp, Counter.class); 
	 
	 tp = new TopicProtocol("packsize", proto, "uri");
	 long KB = 1024;
	 long MB = KB*KB;
	 // Package size buckets at 1 KB, 10 KB, 100 KB, 1 MB and 10 MB.
	 Scale scale = new Scale(new long[]{KB, 10*KB, 100*KB, MB, 10*MB});
	 packSize = new HistogramModel(scale);
	 packSize.dimKv = dt.bind(tp, Histogram.class);
	
	 tp = new TopicProtocol("log_failure", proto, "uri");
	 log = new CodeDistributeModel();
   log.dimKv = dt.bind(tp, RetCode.class);

	 tp = new TopicProtocol("log_stat", proto, "uri");
	 logstat = new CounterModel();
  logstat.dimKv = dt.bind(tp, Counter.class);
  
  services = new ArrayList<String>();
	}
	
  void add(String service) {
  	services.add(service);
  }
  
  void drop(String service) {
  	// The drop counter is bound on first use; a null service counts one drop for every registered
  	// service.
  	if(drop == null) {
  		TopicProtocol tp = new TopicProtocol("stat", Protocol.UNKNOWN, "uri");
 	   	drop = new CounterModel();
 	   	drop.dimKv = dt.bind(tp, Counter.class);
  	}
  	
    if(service == null) {
  	  for(String sv : services) {
  		  drop.get(new StringBuilder("drop/").append(sv).toString()).increment();
  	  }
    } else {
		  drop.get(new StringBuilder("drop/").append(service).toString()).increment();
    }
  }
 
  void run(PackageCollection packColl) {
  	try {
		  Map<String, Integer> recNumStat = packColl.getRecNumStat();
		  Map<String, Integer> packSizeStat = packColl.getPackSizeStat();

		  Integer v, v2;
		  for(String service : services) {
			  v = recNumStat.get(service);
			  // Services missing from this period's statistics report 0.
			  if(v == null) v = 0;
			  recNum.get(new StringBuilder("up/").append(service).toString()).add(v);
			  
			  v2 = packSizeStat.get(service);
			  if(v2 == null) v2 = 0;
			  packSize.get(new StringBuilder("up/").append(service).toString()).mark(v2);
			  InternalLog.get().info1(String.format("%d:{sn:%s, metrics:%d, packsize:%d}", 
					  packColl.tmo.scheduled, service, v, v2));
		  }
		
		  // first pass reports exceptions, second pass method failures
		  String p = "exception";
		  // For each name the code is marked once per counted occurrence, and then that map's
		  // statistics are reset.
		  for(Map<String, int[]> stat : new Map[]{InternalLog.get().exceptions, InternalLog.get().methods}) {
			  if(stat.size() > 0) {
				  Set<String> names = stat.keySet();
				  for(String n : names) {
					  int count = stat.get(n)[0];
					  if(count > 0) {
						  for(int i = 0; i < count; i ++) {
							  log.get(p).mark(n);
						  }
					  }
				  }
			  }
			  InternalLog.get().resetStats(stat);
			  
			  p = "method_fail";
		  }
		  
		  // Each log condition found adds 1 to its counter for this period.
		  if(InternalLog.get().isDiskFull()) {
			  logstat.get("disk_full").add(1);
		  }
		  if(InternalLog.get().getFilex() > 0) {
			  logstat.get("directory_full").add(1);
		  }
		  if(InternalLog.get().getOpened() > 0) {
			  logstat.get("cannot_open").add(1);
		  }
  	} catch(Exception ex) {
  	}

  	// Errors while gathering are swallowed, so the scheme is still run for this collection.
  	dt.run(packColl);
  }
}
