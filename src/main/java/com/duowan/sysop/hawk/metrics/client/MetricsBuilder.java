/*
 * Collects metric instruments per service and, once a minute, packs their readings into
 * little-endian binary packets for an agent. Packets go out as UDP datagrams, or are queued for a
 * TCP connection when TCP is switched on. createMetricsBuilder runs the static setup (app name and
 * version, SDK version, process id, host info, agent port) until it succeeds, then registers the
 * SDK's own counters and starts the reporting thread. Each builder owns two instrument maps keyed
 * by service, type and path. The reporting thread walks every registered builder, splits its
 * records into packets under the size cap and numbers them with the builder's sequence id. Socket,
 * queue, timer and host fields are static and shared by all builders.
 */
package com.duowan.sysop.hawk.metrics.client;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetricsBuilder {
	private static Logger log = LoggerFactory.getLogger(MetricsBuilder.class);
	/**
	 * When set, createMetricsBuilder goes on even if init() fails, so builders and the report
	 * thread exist without the host files.
	 */
	static boolean localtest = false;
	
	//sdk启动时间的随机串
	private static long sdk_runtime_randomId;
	
	//sdk启动时间距2010-01-01的天数
	private static long sdk_start_day;
	
	//应用名称
	private static String appName;
	
	//应用版本
	private static String appVer;
	
	/**
	 * Shared source of builderSeqId; incrementAndGet means the first builder constructed,
	 * nullPointPrevent, gets 2, and every construction uses up a value even if its builder is
	 * later discarded.
	 */
	static AtomicInteger seqId_=new AtomicInteger(1);
	//内部分配的序列号，不能超过127
	final int builderSeqId;
	
	private String serviceName;
	
	private String serviceVer;
	
	/**
	 * Maximum entries in each instrument map: 1024, or 2048 when the service name contains "udb"
	 * in any letter case.
	 */
	final int pathLimit_;
	
	/**
	 * Guards global initialization in createMetricsBuilder.
	 */
	static Object lock=new Object();
	
	/**
	 * Volatile so the unsynchronized check in createMetricsBuilder sees a completed setup; it
	 * stays false after a failed init, so the next call tries again.
	 */
	static volatile boolean isInited=false;
	
	/**
	 * Daemon timer; cancelled by stop().
	 */
	private static Timer timer=new Timer(true);
	
	//runs MetricsDataSendingTask; stop() interrupts it
	static Thread reportThread;
	
	/**
	 * Report period; report times are aligned to multiples of this value since the epoch.
	 */
	static final int MS_OF_MINUTE=60*1000;
	static final int MS_OF_FIVE_MINUTE=5*MS_OF_MINUTE;
	static final int MS_OF_HALF_HOUR=30*MS_OF_MINUTE;
	static final int MAX_DRIFT_ERROR=5*1000;
	
	/**
	 * Also set as the socket timeout of TCP channels and used as the limit for a pending TCP
	 * connect in flushOutqueue.
	 */
	static final int TIMER_PERIOD=5*1000;
	
	/**
	 * Set by startReportTask to a whole-minute boundary and read once as the sending task's
	 * initial nextReportTime.
	 */
	private static long firstReportTime=0;
	
	static Properties hostinfo_prop=new Properties();
	
	static int pid;
	
	static int server_id;
	
	static int idc_id;
	
	static short pri_group_id;
	
	static short sec_group_id;
	
	static int sdk_version;
	
	static String svn_version;
	
	/**
	 * Packing starts a new packet when adding a record would bring the length to 51200 bytes or
	 * more.
	 */
	static int MAX_PACKET_BYTE_SIZE = 50*1024;
		
	static DatagramSocket clientSocket;
	
	static InetAddress antUdpHostAddress;
	
	/**
	 * Read from the agent port file; the TCP connection uses the same port.
	 */
	static int antUdpPort;
	
	static boolean useTcp;
	
	/**
	 * Opened only in setWorkerAnt; while it is null flushOutqueue returns at once.
	 */
	static Selector sel;
	
	/**
	 * Packets waiting for TCP, oldest first; a buffer's position shows how much of it has already
	 * been written.
	 */
	static LinkedList<ByteBuffer> outqueue=new LinkedList<ByteBuffer>();
	
	//每个builder的path上限，同时也是tcp发送队列的最大包数
	static final int MAX_PATH=1024;
	static final int MAX_PATH2=MAX_PATH<<1;
	
	/**
	 * Instruments made by createGauge, createCounter and createTimer; returns the same object for
	 * a repeated path and counts against pathLimit_.
	 */
	private ConcurrentMap<String, MeasuringInstrument> clientInstrumentMap=new ConcurrentHashMap<String, MeasuringInstrument>();
	/**
	 * What packAndSend reports: non-template client instruments plus the instances from the
	 * create...Inst methods and findConcreteInstrument.
	 */
	private ConcurrentMap<String, MeasuringInstrument> concreteInstrumentMap=new ConcurrentHashMap<String, MeasuringInstrument>();
	/**
	 * One builder per trimmed service name, including metrics_sdk; the report loop reads only this
	 * map.
	 */
	private static ConcurrentMap<String, MetricsBuilder> metricsBuilderMap=new ConcurrentHashMap<String, MetricsBuilder>();
	/**
	 * Owner for instruments refused by the path limit; it is never put in metricsBuilderMap, so
	 * those instruments are never reported.
	 */
	static MetricsBuilder nullPointPrevent=new MetricsBuilder("##nullPointPrevent","",null);
	
	/**
	 * Builder for the SDK's own counters, reported every 30 minutes; sendToWorkAnt increments
	 * send_count and drop_count.
	 */
	private static MetricsBuilder self_metrics;
	private static CounterOp time_jump;
	private static CounterOp send_count;
	private static CounterOp drop_count;
	
	DefaultMeasure dm;
	
	/*
	 * 
二进制报文格式(小端字节序)
每个报文包含一个包头和多个数据段(data block)

包头
字段名	字节数	作用
包长度	4	整个报文的长度
随机串	4	取自/dev/urandom，用于对相同memnode id的服务器区分
启动天数	2	sdk启动时间距离2010-01-01 00:00:00的天数
终端标识	8	
报文序号	2	高八位为服务在进程内的序列号，低七位为同一时间戳内的包序号，
		低八位的最高位为1时表示该服务本次上报的最后一个包
report时间戳	8	微秒
后续长度	2	报文长度减去前30字节
包头上报时间	8	微秒
终端类型	4	
sdk版本	4	
主机id（server id）	4	
机房id（idc id）	4	
RAC主服务组（pri group id）	2	
RAC备服务组（sec group id）	2	
业务进程id（pid）	4	
应用名称长度	2	
应用名称	名称长度	
应用版本长度	2	
应用版本	版本长度	

数据段
数据段长度	2	
记录数目	2	
服务名称长度	2	
服务名称	名称长度	
服务版本长度	2	
服务版本	版本长度	
记录1..n
	 * 
	 */
	
	static {
		// System properties win; /app_metrics.properties on the classpath is read only when either
		// value is missing or blank, and then replaces both, with null where a key is absent.
		appName=System.getProperty("appName");
		appVer=System.getProperty("appVer");
		if(appName==null||appName.trim().isEmpty()||appVer==null||appVer.trim().isEmpty()){
			InputStream is=MetricsBuilder.class.getResourceAsStream("/app_metrics.properties");
			if(is!=null){
				Properties appMetricsProp=new Properties();
				try {
					appMetricsProp.load(is);
					appName=appMetricsProp.getProperty("appName");
					appVer=appMetricsProp.getProperty("appVer");
				} catch (IOException e) {
					log.error("read app_metrics.properties failed",e);
				}
			}
			if(is!=null){
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Trimmed here only when both are present; checkAppInfo rejects a missing or blank value
		// at init time.
		if(appName!=null&&appVer!=null){
			appName=appName.trim();
			appVer=appVer.trim();
		}
	}
	
	/**
	 * Takes the next sequence id and sets the path cap; props is not used. An id above 127 throws
	 * IllegalStateException, because the id must fit the seven high bits of the packet sequence
	 * field; createMetricsBuilder catches it and returns null.
	 */
	private MetricsBuilder(String serviceName,String serviceVer,Properties props)
	{
		this.serviceName=serviceName;
		this.serviceVer=serviceVer;
		builderSeqId=seqId_.incrementAndGet();
		//udb特殊处理
		boolean udb=serviceName.toLowerCase().indexOf("udb")!=-1;
		pathLimit_=udb?MAX_PATH2:MAX_PATH;
		if(builderSeqId>0x7f){
			throw new IllegalStateException();
		}
	}
	/**
	 * Runs the setup steps in order and stops at the first one that fails, each step logging its
	 * own error.
	 */
	private static boolean init()
	{
		//firstly,we should init app infomation
		if(!checkAppInfo()){
			return false;
		}
		if(!configSdkVersion())
			return false;
		if(!getPid())
			return false;
		if(!loadHostinfo())
			return false;
		if(!initWorkAntUdpEnv())
			return false;
		return true;
	}
	static void startReportTask(){
		Calendar calendar=Calendar.getInstance();
		// Next whole minute after now; if that is under 100 ms away a further minute is added.
		// Example: at 10:00:59.950 the boundary 10:01:00.000 is 50 ms off, so the first report is
		// at 10:02:00.000.
		firstReportTime=(System.currentTimeMillis()/MS_OF_MINUTE+1L)*MS_OF_MINUTE;
		if(firstReportTime-System.currentTimeMillis()<100l)
			firstReportTime+=MS_OF_MINUTE;
		calendar.setTimeInMillis(firstReportTime);
		// The task extends TimerTask but runs on its own plain thread; stop() ends it by
		// interrupting.
		reportThread=new Thread(new MetricsDataSendingTask());
		reportThread.start();
	}
	
	static void addSelfMetrics(){
		// Put straight into metricsBuilderMap, skipping the name checks and the service cap; its
		// key still counts toward that cap for later services.
		self_metrics=new MetricsBuilder("metrics_sdk","java_"+sdk_version,null);
		time_jump=self_metrics.registerCounterTemplate("time_jump", SIProperty.NA).select();
		send_count=self_metrics.registerCounterTemplate("send_pack", SIProperty.NA).select();
		drop_count=self_metrics.registerCounterTemplate("drop_pack", SIProperty.NA).select();
		metricsBuilderMap.put(self_metrics.getServiceName(), self_metrics);
	}
	
	/**
	 * Returns the shared builder for a service name, creating it on first request, or null when
	 * setup fails or the names are rejected.
	 */
	public static MetricsBuilder createMetricsBuilder(String serviceName,String serviceVer)
	{
		if(!isInited)
		{
			// The lock serialises setup; on success the random id, self metrics and report thread
			// are set up before isInited becomes true. A non-numeric pid or port throws
			// NumberFormatException out of this call instead of returning null.
			synchronized(lock)
			{
				if(init()||localtest){
					setupRandomId();
					addSelfMetrics();
					startReportTask();
					isInited=true;
				}
				else
					return null;
			}
			
		}
		// Names are checked only after setup, so a call with bad names still starts reporting.
		if(serviceName==null||serviceName.trim().isEmpty()||serviceVer==null||serviceVer.trim().isEmpty())
		{
			log.error("serviceName or servcieVer is null");
			return null;
		}
		serviceName=serviceName.trim();
		serviceVer=serviceVer.trim();
		String err="";
		if((err=NameVerifier.verifySrvName(serviceName))!=null){
			log.error(err);
			return null;
		}
		if((err=NameVerifier.verifyVersion(serviceVer))!=null){
			log.error(err);
			return null;
		}
		//udb特殊处理
		boolean udb=serviceName.toLowerCase().indexOf("udb")!=-1;
		// Only the service name is the key: a second call with the same name and another version
		// returns the first builder, which keeps its original version.
		String builderKey=serviceName;
		if(metricsBuilderMap.containsKey(builderKey))
		{
			return metricsBuilderMap.get(builderKey);
		}
		else
		{
			// The cap counts metrics_sdk too: with 63 keys present sz is 64 and a non-udb name is
			// refused, leaving 62 of the caller's own services; names containing "udb" are allowed
			// up to 126 keys.
			int sz=metricsBuilderMap.keySet().size()+1;
			if(sz>(udb?126:63))
			{
				log.error("too many service_name, should not more than "+(udb?126:63));
				return null;
			}
			try
			{
				MetricsBuilder b=new MetricsBuilder(serviceName,serviceVer,null);
				// putIfAbsent plus get returns whichever builder another thread stored first; the
				// losing instance is dropped but has already used a sequence id.
				metricsBuilderMap.putIfAbsent(builderKey, b);
				return metricsBuilderMap.get(builderKey);
			}catch(Exception ex)
			{
				log.error(ex.getMessage());
				return null;
			}
		}
	}
	public CounterTemplate registerCounterTemplate(String name,SIProperty si){
		CounterTemplate temp=new CounterTemplate(name,si,null);
		temp.register(this);
		return temp;
	}
	public GaugeTemplate registerGaugeTemplate(String name,SIProperty si){
		GaugeTemplate temp=new GaugeTemplate(name,si,null);
		temp.register(this);
		return temp;
	}
	public HistogramTemplate registerHistoTemplate(String name,SIProperty si,List<Long> scale){
		HistogramTemplate temp=new HistogramTemplate(name,si,null,scale);
		temp.register(this);
		return temp;
	}
	DefaultMeasure getDefaultMeasure(){
		return dm;
	}
	/**
	 * Returns an existing entry under the GAUGE key; past the limit, a detached instance bound to
	 * nullPointPrevent; otherwise a new instance that records its path key and old path and goes
	 * into concreteInstrumentMap only. A null or blank path, or a null name, yields an instance
	 * with path "-" and no builder.
	 */
	GaugeTemplate.GaugeInst createGaugeInst(String pathKey,String path,String oldPath,String name){
		if (path != null && !path.trim().isEmpty() && name != null) {
			path = path.trim();
			String key = instrumentMapKey(InstrumentTypeEnum.GAUGE, path);
			if (concreteInstrumentMap.containsKey(key)) {
				return (GaugeTemplate.GaugeInst) concreteInstrumentMap.get(key);
			} else if (exceedPathLimit()) {
				return new GaugeTemplate.GaugeInst(path, name, nullPointPrevent);
			} else {
				GaugeTemplate.GaugeInst inst =new GaugeTemplate.GaugeInst(path, name, this);
				inst.setPathKey(pathKey);
				inst.setOldPath(oldPath);
				concreteInstrumentMap.putIfAbsent(key,inst);
				return inst;
			}
		} else {
			return new GaugeTemplate.GaugeInst("-",
					"path or name is null", null);
		}
	}
	/**
	 * Same steps as createGaugeInst, keyed by the COUNTER type, which createCounter also uses.
	 */
	CounterTemplate.CounterInst createCounterInst(String pathKey,String path,String oldPath,String name){
		if (path != null && !path.trim().isEmpty() && name != null) {
			path = path.trim();
			String key = instrumentMapKey(InstrumentTypeEnum.COUNTER, path);
			if (concreteInstrumentMap.containsKey(key)) {
				return (CounterTemplate.CounterInst) concreteInstrumentMap.get(key);
			} else if (exceedPathLimit()) {
				return new CounterTemplate.CounterInst(path, name, nullPointPrevent);
			} else {
				CounterTemplate.CounterInst inst =new CounterTemplate.CounterInst(path, name, this);
				inst.setPathKey(pathKey);
				inst.setOldPath(oldPath);
				concreteInstrumentMap.putIfAbsent(key,inst);
				return inst;
			}
		} else {
			return new CounterTemplate.CounterInst("-",
					"path or name is null", null);
		}
	}
	/**
	 * Same steps keyed by HISTOGRAM; a refused instance gets an empty scale list instead of the
	 * caller's.
	 */
	HistogramTemplate.HistogramInst createHistoInst(String pathKey,String path,String oldPath,String name ,List<Long> scale)
	{
		if (path != null && !path.trim().isEmpty() && name != null) {
			path = path.trim();
			String key = instrumentMapKey(InstrumentTypeEnum.HISTOGRAM, path);
			if (concreteInstrumentMap.containsKey(key)) {
				return (HistogramTemplate.HistogramInst) concreteInstrumentMap.get(key);
			} else if (exceedPathLimit()) {
				return new HistogramTemplate.HistogramInst(path, name, nullPointPrevent,new ArrayList<Long>());
			} else {
				HistogramTemplate.HistogramInst inst =new HistogramTemplate.HistogramInst(path, name, this,scale);
				inst.setPathKey(pathKey);
				inst.setOldPath(oldPath);
				concreteInstrumentMap.putIfAbsent(key,inst);
				return inst;
			}
		} else {
			return new HistogramTemplate.HistogramInst("-",
					"path or name is null", null,scale);
		}
	}
	/**
	 * True when one more entry would push either map past pathLimit_: with 1024 entries in either
	 * map, 1025 > 1024 refuses. The error goes through this builder's LOG1 rate limiter, slot 0.
	 */
	boolean exceedPathLimit(){
		if(clientInstrumentMap.size()+1>pathLimit_||concreteInstrumentMap.size()+1>pathLimit_){
			getSafeLog(LogType.LOG1, 2).logError(log, 0, "too many path, should not more than " + pathLimit_);
			return true;
		}
		return false;
	}
	/**
	 * Returns the gauge already stored for the path or stores a new one; a blank path or name
	 * throws IllegalArgumentException rather than returning a detached gauge.
	 */
	public Gauge createGauge(String path,String name)
	{
		if(path==null||path.trim().isEmpty()||name==null||name.trim().isEmpty())
		{
			throw new IllegalArgumentException("the path is null or blank!");
		}
		path=path.trim();
		// Plain gauges use the METER key type, apart from the GAUGE type of template gauge
		// instances, so both kinds can exist on one path.
		String key=instrumentMapKey(InstrumentTypeEnum.METER, path);
		
		if(clientInstrumentMap.containsKey(key))
		{
			return (Gauge)clientInstrumentMap.get(key);
		}
		else
		{
			if(exceedPathLimit())
				return new Gauge(path,name,nullPointPrevent);
			// putIfAbsent then get hands every racing caller the same instance; only non-template
			// instruments are added to concreteInstrumentMap, which is what gets reported.
			clientInstrumentMap.putIfAbsent(key, new Gauge(path,name,this));
			Gauge gauge = (Gauge)clientInstrumentMap.get(key);
			if(!gauge.isTemplate)
				concreteInstrumentMap.putIfAbsent(key, gauge);
			return gauge;
		}
		
	}
	/**
	 * Same steps as createGauge, keyed by COUNTER.
	 */
	public Counter createCounter(String path,String name)
	{
		if(path==null||path.trim().isEmpty()||name==null||name.trim().isEmpty())
		{
			throw new IllegalArgumentException("the path is null or blank!");
		}
		path=path.trim();
		String key=instrumentMapKey(InstrumentTypeEnum.COUNTER, path);
		if(clientInstrumentMap.containsKey(key))
		{
			return (Counter)clientInstrumentMap.get(key);
		}
		else
		{
			if(exceedPathLimit())
				return new Counter(path,name,nullPointPrevent);
			clientInstrumentMap.putIfAbsent(key, new Counter(path,name,this));
			Counter counter = (Counter)clientInstrumentMap.get(key);
			if(!counter.isTemplate)
				concreteInstrumentMap.putIfAbsent(key, counter);
			return counter;
		}
	}
	
	/**
	 * Same steps as createGauge, keyed by TIMER.
	 */
	public MetricsTimer createTimer(String path,String name)
	{
		if(path==null||path.trim().isEmpty()||name==null||name.trim().isEmpty())
		{
			throw new IllegalArgumentException("the path is null or blank!");
		}
		path=path.trim();
		String key=instrumentMapKey(InstrumentTypeEnum.TIMER, path);
		
		if(clientInstrumentMap.containsKey(key))
		{
			return (MetricsTimer)clientInstrumentMap.get(key);
		}
		else
		{
			if(exceedPathLimit())
				return new MetricsTimer(path,name,nullPointPrevent);
			clientInstrumentMap.putIfAbsent(key, new MetricsTimer(path,name,this));
			MetricsTimer timer = (MetricsTimer)clientInstrumentMap.get(key);
			if(!timer.isTemplate)
				concreteInstrumentMap.putIfAbsent(key, timer);
			return timer;
		}
	}
	/**
	 * Looks up the reported instance for a type and path, creating and storing a Gauge, Counter or
	 * MetricsTimer when absent; unlike the create methods it skips the path limit. A blank path
	 * returns null.
	 */
	MeasuringInstrument findConcreteInstrument(InstrumentTypeEnum instrumentType,String path, String name){
		if(path==null||path.trim().isEmpty())
		{
			return null;
		}
		path=path.trim();

		String key=instrumentMapKey(instrumentType, path);
		if(concreteInstrumentMap.containsKey(key)){
			return concreteInstrumentMap.get(key);
		}else{
			MeasuringInstrument instrument = null;
			switch(instrumentType){
			case METER:
				instrument = new Gauge(path,name,this);
				break;
			case COUNTER:
				instrument = new Counter(path,name,this);
				break;
			case TIMER:
				instrument = new MetricsTimer(path,name,this);
				break;
			default:
				break;
			}
			concreteInstrumentMap.putIfAbsent(key, instrument);
			return concreteInstrumentMap.get(key);
		}
	}
	/**
	 * Everything it touches is static, so stopping one builder ends reporting and closes the UDP
	 * socket for all builders.
	 */
	public void stop(){
		if(timer!=null)
			timer.cancel();
		if(reportThread!=null)
			reportThread.interrupt();
		if(clientSocket!=null)
			clientSocket.close();
	}
	
	/**
	 * Writes one packet: fixed header, app name and version, then one data section per group. The
	 * buffer is allocated at packetLen, which is also the first field, so the caller's count must
	 * match what is written; a larger content throws BufferOverflowException.
	 */
	private static void packageAndReport(int packetLen,List<List<MetricsData>> groupList, short seqId,long _reportTime)
	{
		ByteBuffer bb= ByteBuffer.allocate(packetLen);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		bb.putInt(packetLen);
		// Only the low 32 bits of the random id and the low 16 bits of the day count are written.
		bb.putInt((int)sdk_runtime_randomId);
		bb.putShort((short)sdk_start_day);
		bb.putLong(180003L);
		bb.putShort(seqId);
		// Report time in milliseconds becomes microseconds and is written twice, as the report
		// timestamp and as the header time.
		long t=_reportTime*1000l;
		bb.putLong(t); //us
		// The first 30 bytes end here, so this field is the length of everything after them.
		bb.putShort((short)(packetLen-30)); // 前30字节之后的长度
		bb.putLong(t); //us
		// 终端类型
		bb.put((byte)121);
		bb.put((byte)121);
		bb.put((byte)97);
		bb.put((byte)106);
		bb.putInt(sdk_version);
		bb.putInt(server_id);
		bb.putInt(idc_id);
		bb.putShort(pri_group_id);
		bb.putShort(sec_group_id);
		bb.putInt(pid);
		// Lengths are of the default-charset byte form, the same form packetHeadLen counts.
		bb.putShort((short)appName.getBytes().length);
		bb.put(appName.getBytes());
		bb.putShort((short)appVer.getBytes().length);
		bb.put(appVer.getBytes());
		for(List<MetricsData> metricsDataList:groupList)
		{
			// The section length counts the name and version fields and all records, but not
			// itself or the record count.
			short dataSectionLen=(short)(2+metricsDataList.get(0).getServiceName().length()+2+metricsDataList.get(0).getServiceVer().length());
			short dataRecordNum=(short)metricsDataList.size();
			for(MetricsData metricsData:metricsDataList)
			{
				dataSectionLen+=metricsData.packageLen();
			}
			bb.putShort(dataSectionLen);
			bb.putShort(dataRecordNum);
			bb.putShort((short)metricsDataList.get(0).getServiceName().length());
			bb.put(metricsDataList.get(0).getServiceName().getBytes());
			bb.putShort((short)metricsDataList.get(0).getServiceVer().length());
			bb.put(metricsDataList.get(0).getServiceVer().getBytes());
			for (MetricsData metricsData:metricsDataList)
			{
				metricsData.packageRecord(bb);
			}
		}
		// TCP packets are flipped and queued for the report loop; UDP sends the backing array at
		// once.
		if(useTcp){
			bb.flip();
			sendUseTcp(bb);
		}
		else
			sendToWorkAnt(bb.array(),packetLen);
	}
	/**
	 * Sends one datagram; a failure is counted in drop_count and logged, and that packet is not
	 * retried.
	 */
	private static void sendToWorkAnt(byte[] buf,int length)
	{
		DatagramPacket packet=new DatagramPacket(buf,length,antUdpHostAddress,antUdpPort);
		try{
			clientSocket.send(packet);
			MetricsBuilder.send_count.inc(1);
		}catch(IOException e){
			MetricsBuilder.drop_count.inc(1);
			log.error("send package to workant failed!",e);
		}
	}
	/**
	 * Queues a packet; past 1024 entries one packet is dropped: the oldest if none of it has been
	 * written, otherwise the second oldest, so a partly sent packet is finished and the stream
	 * stays on packet boundaries.
	 */
	private static void sendUseTcp(ByteBuffer bb){
		outqueue.offer(bb);
		if(outqueue.size()>MAX_PATH)
		{
			if(outqueue.peek().position()==0)
				outqueue.remove();
			else
			{
				ByteBuffer head=outqueue.removeFirst();
				outqueue.remove();
				outqueue.addFirst(head);
			}
		}
	}
	/**
	 * Drains outqueue over one non-blocking TCP connection until now+1100 ms reaches the next
	 * report or now+100 ms reaches nextSched. With nextSched set by the caller to loop start plus
	 * 1000 ms, one call works for about 900 ms at most. In UDP mode it acts only while a channel
	 * is still registered.
	 */
	private static void flushOutqueue(long nextReportTime,long nextSched){
		try{
			if(sel==null||outqueue==null||(!useTcp&&sel.keys().size()==0))
				return;
			while(System.currentTimeMillis()+1100<nextReportTime&&System.currentTimeMillis()+100<nextSched){
				if(sel.keys().size()==0)
				{
					if(outqueue.size()>0){
						SocketChannel sc=SocketChannel.open();
						sc.socket().setSoTimeout(TIMER_PERIOD);
						sc.configureBlocking(false);
						sc.connect(new InetSocketAddress(antUdpHostAddress,antUdpPort));
						SelectionKey key=sc.register(sel,SelectionKey.OP_CONNECT);
						key.attach(new Long(System.currentTimeMillis()));
						if(outqueue.peek()!=null&&outqueue.peek().position()>0)
							outqueue.peek().rewind();
					}
				}
				sel.select(100);
				// Each selected key is removed before handling so it is not seen again after the
				// next select.
				for(SelectionKey key:sel.selectedKeys()){
					SocketChannel chan;
					sel.selectedKeys().remove(key);
					if(!key.isValid())
						continue;
					chan=(SocketChannel)key.channel();
					// Once connected the key waits for both writing and reading; reading is how a
					// closed peer is noticed.
					if(key.isConnectable()){
						chan.finishConnect();
						key.interestOps(SelectionKey.OP_WRITE|SelectionKey.OP_READ);
						key.attach(null);
						continue;
					}else if(!chan.isConnected()){
						Long starttime=(Long)key.attachment();
						if(starttime!=null&&(System.currentTimeMillis()-starttime)>TIMER_PERIOD){
							key.cancel();
							chan.close();
							chan.socket().close();
							if(outqueue.peek()!=null)
								outqueue.peek().position(0);
						}
						continue;
					}
					if(key.isWritable()){
						// Writes packets in order, removing each only when fully written; a
						// partial write or the last second before the next report ends the burst.
						while(outqueue.size()>0){
							ByteBuffer head=outqueue.peek();
							chan.write(head);
							if(!head.hasRemaining())
								outqueue.remove();
							if(head.hasRemaining()||System.currentTimeMillis()+1000>=nextReportTime){
								break;
							}
						}
					}
					if(key.isReadable()){
						// Incoming bytes are discarded; end of stream closes the channel and
						// resets the head so it is resent whole after reconnecting.
						if(chan.read(ByteBuffer.allocate(1024))<0){
							key.cancel();
							chan.close();
							chan.socket().close();
							if(outqueue.peek()!=null)
								outqueue.peek().position(0);
						}
					}
					// An empty queue ends the flush early.
					if(outqueue.size()==0){
						return;
					}
				}
			}			
		}catch(IOException e){
			// On any I/O error every registered channel is closed and the head is reset to its
			// start; the next flush reconnects.
			for(SelectionKey key:sel.keys()){
				key.cancel();
				try{
					((SocketChannel)key.channel()).close();
					((SocketChannel)key.channel()).socket().close();
				}catch(IOException ex2){
					;
				}
				if(outqueue.peek()!=null)
					outqueue.peek().position(0);
			}
		}
	}
	/**
	 * Reads server_id, idc_id and both group ids from the host file; a missing or non-numeric key
	 * makes the parse throw NumberFormatException and init fails.
	 */
	private static boolean loadHostinfo(){
		String hostinfo_file="/home/dspeak/yyms/hostinfo.ini";
		InputStream input=null;
		try {
			input=new FileInputStream(hostinfo_file);
			hostinfo_prop.load(input);
			try{
				server_id=Integer.parseInt(hostinfo_prop.getProperty("server_id"));
				idc_id=Integer.parseInt(hostinfo_prop.getProperty("idc_id"));
				pri_group_id=Short.parseShort(hostinfo_prop.getProperty("pri_group_id"));
				sec_group_id=Short.parseShort(hostinfo_prop.getProperty("sec_group_id"));				
			}catch(NumberFormatException e){
				log.error("bad hostinfo.ini conent format!",e);
				return false;
			}
		} catch (FileNotFoundException e) {
			log.error("not found file:"+hostinfo_file,e);
			return false;
		} catch (IOException e) {
			log.error("read file:"+hostinfo_file+" failed!",e);
			return false;
		}
		finally{
			if(input!=null)
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		return true;
	}
	private static boolean initWorkAntUdpEnv(){
		String udpPortFile="/home/dspeak/yyms/yymp/api_udp.port";
		try {
			clientSocket=new DatagramSocket();
		} catch (SocketException e) {
			log.error("init workant udp client socket failed!",e);
			return false;
		}
		try {
			antUdpHostAddress=InetAddress.getByName("127.0.0.1");
		} catch (UnknownHostException e) {
			log.error("get workant udp host address failed",e);
			return false;
		}
		BufferedReader reader=null;
		String strPort=null;
		try {
			reader=new BufferedReader(new FileReader(udpPortFile));
			strPort=reader.readLine();
		} catch (FileNotFoundException e) {
			log.error("not found file:"+udpPortFile,e);
			return false;
		} catch (IOException e) {
			log.error("read file:"+udpPortFile+" failed!",e);
			return false;
		} 
		finally{
			if(reader!=null)
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		if(strPort!=null){
			antUdpPort=Integer.parseInt(strPort.trim());
			if(antUdpPort<=0)
				return false;
		}
		return true;
	}
	
	/**
	 * The day count uses integer division on both sides, and Timestamp.valueOf reads the base date
	 * in the default time zone.
	 */
	static void setupRandomId()
	{
		long id = readUrandom();
		long t2 = System.currentTimeMillis()/1000/86400;
		long t1 = Timestamp.valueOf("2010-01-01 00:00:00").getTime()/1000/86400;
		sdk_start_day = t2-t1;
		sdk_runtime_randomId = id;
	}
	
	/**
	 * Reads 8 bytes from /dev/urandom as a big-endian long, the ByteBuffer default; when the file
	 * is missing or unreadable, or fewer bytes arrive, System.nanoTime() is used instead.
	 */
	static long readUrandom(){
		File file = null;
		FileInputStream fis = null;
		try{
			file = new File("/dev/urandom");
			if(file.exists() && file.isFile() && file.canRead()){
				fis = new FileInputStream(file);
				ByteBuffer bbuf = ByteBuffer.allocate(8);
				int len = fis.read(bbuf.array(),0,8);
				if(len == 8){
					return bbuf.asLongBuffer().get();
				}
			}
		}
		catch(Exception e){}
		finally{
			if(fis != null){
				try{
					fis.close();
				}catch(Exception e){}
				fis = null;
			}
		}
		return System.nanoTime();
	}
	/**
	 * The parent of the spawned bash is the JVM, so $PPID is this process's id. The 100-byte
	 * buffer holds zero bytes after the digits, and trim() removes them along with the newline. If
	 * bash cannot start, the part of the RuntimeMXBean name before '@' is used.
	 */
	private static boolean getPid(){
		byte[] bo=new byte[100];
		String[] cmd={"bash","-c","echo $PPID"};
		String pidStr="-1";
		try
		{
			Process p=Runtime.getRuntime().exec(cmd);
			p.getInputStream().read(bo);
			pidStr=new String(bo);
		}catch(IOException e)
		{
			RuntimeMXBean runtimeBean = ManagementFactory.getRuntimeMXBean();
		    String jvmName = runtimeBean.getName();
		    pidStr=jvmName.split("@")[0];
		}
		// A non-numeric result throws NumberFormatException; zero or negative logs and returns
		// false.
		pid=Integer.parseInt(pidStr.trim());
		if(pid>0)
		{
			return true;
		}
		else
			log.error("pid <0!");
			return false;
	}
	
	/**
	 * Example: service "pay", a type string T and path "/a" give "pay:T:/a".
	 */
	private String instrumentMapKey(InstrumentTypeEnum instrumentType,String path)
	{
		return ""+serviceName+":"+instrumentType.getStrType()+":"+path;
	}
	/**
	 * 62 fixed header bytes plus a 2-byte length and the bytes of the app name and of the app
	 * version; name "app" and version "1.0" give 62+2+3+2+3 = 72.
	 */
	private static short packetHeadLen(){
		return (short)(4+4+2+8+2+8+2+8+4 + 4+4+4+2+2+4
				+ 2+appName.getBytes().length + 2+appVer.getBytes().length);
	}
	
	/**
	 * Repeats the static block's check at init time, since appName and appVer can still be null or
	 * blank.
	 */
	private static boolean checkAppInfo(){
		if(appName==null||appName.trim().isEmpty()||appVer==null||appVer.trim().isEmpty()){
			log.error("appName or appVer not set!");
			return false;
		}
		else{
			appName=appName.trim();
			appVer=appVer.trim();
		}
		return true;
	}
	/**
	 * metrics.version from the bundled metrics.properties is scaled by 100 and truncated to int,
	 * so "2.5" becomes 250.
	 */
	private static boolean configSdkVersion(){
		InputStream is=MetricsBuilder.class.getResourceAsStream("/metrics.properties");
		if(is==null){
			log.error("not found metrics.properties in metrics jar!");
			return false;
		}
		Properties prop=new Properties();
		try {
			prop.load(is);
			String metricsVerStr=prop.getProperty("metrics.version");
			sdk_version=(int)(Double.parseDouble(metricsVerStr)*100);
			svn_version=prop.getProperty("metrics.svn");
		} catch (NumberFormatException e) {
			log.error("metrics version format failed!",e);
			return false;
		} catch (IOException e) {
			log.error("redad metrics.properties file failed!",e);
			return false;
		}finally{
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return true;
	}
	public String getServiceName(){
		return serviceName;
	}
	public String getServiceVer(){
		return serviceVer;
	}
	/**
	 * Points sending at another address and port, opens a fresh UDP socket and opens the Selector
	 * that TCP flushing needs.
	 */
	static void setWorkerAnt(String address,int port){
		try {
			MetricsBuilder.antUdpHostAddress=InetAddress.getByName(address);
			MetricsBuilder.clientSocket=new DatagramSocket();
			sel=Selector.open();
		} catch (UnknownHostException e) {
			log.error("get workant udp host address failed",e);
		} catch (SocketException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		MetricsBuilder.antUdpPort=port;
	}
	static void setTestFlag(){
		localtest=true;
	}
	static void setHostId(int serverid,int idcid){
		server_id=serverid;
		idc_id=idcid;
	}
	static void setPid(int pid_){
		pid=pid_;
	}
	/**
	 * With this set, packets are queued for the TCP flush instead of sent as datagrams.
	 */
	static void setUseTcp(){
		useTcp=true;
	}
	enum LogType{LOG1,LOG2,LOG3}
	/**
	 * Rate limiter for repeated error logs, with one counter slot per id.
	 */
	class SafeLog{
		final LogType type;
		int[] count;
		long lastLogTime;
		private SafeLog(LogType type,int ids){
			this.type=type;
			count=new int[ids];
			lastLogTime=System.currentTimeMillis()-1;
		}
		/**
		 * The first 11 messages for a slot are logged; later ones are dropped until 15 minutes
		 * have passed since creation or the last reset, or the clock went back, and then all slots
		 * reset and a new burst of 11 is allowed. Ids beyond the slot count are ignored. Only the
		 * counters are locked; the logger call runs outside.
		 */
		void logError(Logger logger,int id,String format){
			if(id>=count.length){
				return;
			}
			long t=System.currentTimeMillis();
			synchronized(this){
				if(count[id]>10){
					if(t-lastLogTime>=15*60*1000||t<lastLogTime){
						lastLogTime=t;
						for(int i=0;i<count.length;i++){
							count[i]=0;
						}
					}else{
						logger=null;
					}
				}
				count[id]++;
			}
			if(logger!=null)
				logger.error(format);
		}

		/**
		 * Equality is by owning builder and log type; the counters are not compared.
		 */
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + getOuterType().hashCode();
			result = prime * result + ((type == null) ? 0 : type.hashCode());
			return result;
		}

		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			SafeLog other = (SafeLog) obj;
			if (!getOuterType().equals(other.getOuterType()))
				return false;
			if (type != other.type)
				return false;
			return true;
		}
		MetricsBuilder getOuterType() {
			return MetricsBuilder.this;
		}
		
	}
	ConcurrentHashMap<LogType,SafeLog> logMap=
			new ConcurrentHashMap<LogType, MetricsBuilder.SafeLog>();
	/**
	 * One limiter per type for each builder; ids only sizes the limiter the first time a type is
	 * requested.
	 */
	SafeLog getSafeLog(LogType type,int ids){
		SafeLog log=logMap.get(type);
		if(log==null){
			logMap.putIfAbsent(type, new SafeLog(type,ids));
			log=logMap.get(type);
		}
		return log;
	}
	/**
	 * Constructing it registers six templates on the outer builder: four counters and two
	 * histograms with empty scales.
	 */
	class DefaultMeasure{
		public final CounterTemplate send;
		public final CounterTemplate recv;
		public final CounterTemplate bizfail;
		public final CounterTemplate drop;
		public final HistogramTemplate rettime;
		public final HistogramTemplate proctime;
		DefaultMeasure(){
			send=registerCounterTemplate("send", new SIProperty());
			recv=registerCounterTemplate("recv", new SIProperty());
			bizfail=registerCounterTemplate("biz_failed", new SIProperty());
			drop=registerCounterTemplate("drop", new SIProperty());
			rettime=registerHistoTemplate("return_time", new SIProperty(), new ArrayList<Long>());
			proctime=registerHistoTemplate("proc_time", new SIProperty(), new ArrayList<Long>());
		}
	}
	
	static class MetricsDataSendingTask extends TimerTask
	{
		long nextReportTime=firstReportTime;
		/**
		 * Reports at each minute boundary, flushes the TCP queue in between and sleeps at most one
		 * second per turn; interruption ends the loop. Other exceptions are logged only the first
		 * time, using bit 2 of logmark, and the loop goes on.
		 */
		public void run()
		{
			int logmark=0;
			while(!Thread.currentThread().isInterrupted())
			{
				try{
					long _reportTime=System.currentTimeMillis();
					if(_reportTime>=nextReportTime)
					{
						//按当前时间对齐到整分钟作为report时间
						nextReportTime=_reportTime - _reportTime%MS_OF_MINUTE;
						packAndSend(nextReportTime);
						nextReportTime+=MS_OF_MINUTE;
					}
					flushOutqueue(nextReportTime, _reportTime+1000);
					long t=nextReportTime-System.currentTimeMillis();
					if(t>0){
						Thread.sleep(t>1000?1000:t);
					}
				}catch(InterruptedException e){
					return;
				}catch(Exception e){
					if((logmark&2)==0){
						log.error("",e);
					}
					logmark|=2;
				}
					
			}
		}
		
		/**
		 * For each builder in turn, gathers the records of every reported instrument, packs them
		 * into packets under MAX_PACKET_BYTE_SIZE and sends them; each packet carries one data
		 * section for that builder.
		 */
		void packAndSend(long _reportTime)
		{
			List<List<MetricsData>> instrumentMetricsDataList=new ArrayList<List<MetricsData>>(100);
			Set<String> builderKeySet=metricsBuilderMap.keySet();
			for(String builderKey:builderKeySet)
			{
				//sdk internal metrics send by long period
				if("metrics_sdk".equals(builderKey)&&_reportTime/1000l%1800l!=0)
				{
					continue;
				}
				MetricsBuilder builder=metricsBuilderMap.get(builderKey);
				ArrayList<String> instrumentKeySet=new ArrayList<String>(builder.concreteInstrumentMap.keySet());
				// Sorted so records come out in the same key order every report.
				Collections.sort(instrumentKeySet);
				for(String instrumentKey:instrumentKeySet)
				{
					instrumentMetricsDataList.add(builder.concreteInstrumentMap.get(instrumentKey).getReportMetricsData(_reportTime, (short)("metrics_sdk".equals(builderKey)?1800:60)));
				}
				// Start length: header, then section length, record count and name length fields
				// (6 bytes), the name, the version length field and the version.
				int packetLen=packetHeadLen();
				packetLen+=6+builder.getServiceName().length()+2+builder.getServiceVer().length();
				List<List<MetricsData>> groupList=new ArrayList<List<MetricsData>>(50);
				groupList.add(new ArrayList<MetricsData>());
				int packSeqId=0;
				int builderSeqId=builder.builderSeqId;
				for(List<MetricsData> instrumentMetricsData:instrumentMetricsDataList)
				{
					if(instrumentMetricsData.size()==0){
						continue;
					}
					for(int i=0;i<instrumentMetricsData.size();){
						MetricsData metricData=instrumentMetricsData.get(i);
						int plen=metricData.packageLen();
						// A record that does not fit closes the current packet and is retried in a
						// fresh one, since i is not advanced. If the open group is already empty
						// the record alone is too big, and the rest of that instrument's records
						// are skipped.
						if((packetLen+plen)>=MetricsBuilder.MAX_PACKET_BYTE_SIZE)
						{
							if(groupList.get(groupList.size()-1).size()==0)
							{
								log.error("a single recode have more than "+MetricsBuilder.MAX_PACKET_BYTE_SIZE+" bytes");
								break;
							}
							// Builder id goes in bits 8 to 14 and packet index in bits 0 to 6, so
							// the index wraps after 128 packets; builder 5, packet 2 gives 0x0502.
							int pseq=(builderSeqId&0x7f)<<8|packSeqId&0x7f;
							packageAndReport(packetLen, groupList,(short)pseq, _reportTime);
							groupList.clear();
							log.debug("send "+packetLen+" byte in for loop,time"+System.currentTimeMillis()+","+builder.getServiceName());
							groupList.add(new ArrayList<MetricsData>());
							packetLen=packetHeadLen();
							packetLen+=6+builder.getServiceName().length()+2+builder.getServiceVer().length();
							packSeqId++;
						}
						else{
							groupList.get(groupList.size()-1).add(metricData);
							packetLen+=plen;
							i++;
						}
					}
				}
				if(groupList.get(groupList.size()-1).size()>0)
				{
					int pseq=(builderSeqId&0x7f)<<8|packSeqId&0x7f;
					// Bit 7 marks the last packet, so builder 5, packet 2 becomes 0x0582; it is
					// sent only when the last group holds records.
					pseq|=0x80;
					log.debug("send "+packetLen+" byte,time"+System.currentTimeMillis()+","+builder.getServiceName());
					packageAndReport(packetLen, groupList,(short)pseq, _reportTime);
				}
				// The list is reused for the next builder.
				instrumentMetricsDataList.clear();
			}
		}
	}
	
}
