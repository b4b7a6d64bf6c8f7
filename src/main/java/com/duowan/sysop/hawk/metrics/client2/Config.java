/*
 * Holds the process-wide reporting configuration: host identity from the host info file, the local
 * TCP or UDP uplink port, an optional bypass endpoint, the SDK version and the application name
 * and version. The static instance is built by the no-argument constructor, which loads the
 * version, app info and Linux host settings in that order, then publishes the ISP list to the
 * process attributes. refresh can run again later, and checkConfChanged compares against an older
 * instance through equals, which covers identity and version fields but not uplink, bypass or
 * isLocalTest.
 */
package com.duowan.sysop.hawk.metrics.client2;

import java.io.BufferedReader;
import java.util.Properties;

/**
 * 注意，如果有修改相关属性，则需要对应修改hashCode/equals/toString..
 * 
 */
public class Config {

	/*
	 * hostinfo.ini属性
	 */
	public static final String SERVER_ID = "server_id";// 1024 //领域，对于视频服来说就是业务类型了
	public static final String IDC_ID = "idc_id";// 2070 //所属idc
	public static final String PRI_GROUP_ID = "pri_group_id";// 10 //所属idc上的private group
	public static final String AREA_ID = "area_id";// 1013
	// ip知识库文件顿号隔开,例：电信:203.0.113.5 移动:203.0.113.222
	public static final String IP_ISP_LIST = "ip_isp_list";

	/**
	 * 统一使用/home/dspeak目录下的路径，目的在于统一linux运维处理原则，多多少少可能有点bug，但是容易维护
	 * <hr/>
	 * IP相关属性是从这个文件得到
	 */
	public static final String LINUX_HOSTINFO = "/home/dspeak/yyms/hostinfo.ini";
	/**
	 * udp上报端口从该文件读取
	 */
	public static final String LINUX_UDP_PORT = "/home/dspeak/yyms/yymp/api_udp.port";
	/**
	 * tcp上报端口从该文件读取
	 */
	public static final String LINUX_TCP_PORT = "/home/dspeak/yyms/yymp/api_tcp.port";
	/**
	 * 没有上报数据时的log放这：log会默认的输出到stdout/stderr（就是控制台），运维那边的已配置/data/yyms/yymp/metrics/sdk_log/java
	 */
	public static final String LOG_TOPDIR = "/data/yyms/yymp/metrics/sdk_log/java";

	/*
	 * Metrics Protocol Version
	 */
	int sdk_version;
	String svn_revision;

	/*
	 * hostinfo.ini属性
	 */
	protected int server_id;
	protected int idc_id;
	protected int pri_group_id;
	protected int area_id;
	protected String isplist = "";

	/*
	 * udb里的属性
	 */
	String appName;
	String appVer;

	// 必须在conf之前初始化，构造函数会用到
	static long startuptime = System.currentTimeMillis();

	/**
	 * Config为大容量总是共享一个对象，此处作为了单例
	 */
	static Config conf = new Config();

	static Config getConf() {
		return conf;
	}

	/**
	 * isLocalTest is set false before refresh, so refreshLinux also reads the port files, drop
	 * marker and bypass file; the last call publishes the ISP list that refresh just read.
	 */
	Config() {
		isLocalTest = false;
		loadSdkVersion();
		loadUdbAppInfo();
		refresh();
		SchemaAttributes.procAttrs.updateISPList(isplist);
	}

	/**
	 * 本地测试使用
	 * 
	 * @param isLocalTest
	 */
	Config(boolean isLocalTest) {
		this.isLocalTest = true;
	}

	/**
	 * clone
	 * 
	 */
	Config(Config other) {
		sdk_version = other.sdk_version;
		svn_revision = other.svn_revision;
		appName = other.appName;
		appVer = other.appVer;
		useLogFacility = other.useLogFacility;
		isLocalTest = other.isLocalTest;
		saveConf(other);
	}

	/**
	 * 保存为新配置
	 * 
	 * @param other
	 */
	void saveConf(Config other) {
		// Passing this object skips the copy but still normalizes isplist.
		if (this != other) {
			server_id = other.server_id;
			idc_id = other.idc_id;
			pri_group_id = other.pri_group_id;
			area_id = other.area_id;
			isplist = other.isplist;
			uplink = other.uplink.copy();
			bypass = other.bypass.copy();
			isLocalTest = other.isLocalTest;
		}
		checkData();
	}

	void checkData() {
		isplist = Utils.trim(isplist, "");
	}

	public void refresh() {
		if (Utils.isLinux())
			refreshLinux();
	}

	/**
	 * Starts at process start time, so only a drop marker modified after startup counts; each
	 * accepted time becomes the new bar.
	 */
	long dropFileLastModTime = startuptime;

	/**
	 * <ol>
	 * <li>读取hostinfo.ini变更
	 * <li>读取conn/tcp连接信息
	 * <li>检查&lt;接收端&gt;得到&lt;丢包&gt;请求
	 * </ol>
	 */
	void refreshLinux() {
		Properties prop = Utils.loadFileAsProperties(LINUX_HOSTINFO);
		server_id = Utils.parseInt(prop, SERVER_ID);
		idc_id = Utils.parseInt(prop, IDC_ID);
		pri_group_id = Utils.parseInt(prop, PRI_GROUP_ID);
		area_id = Utils.parseInt(prop, AREA_ID);
		isplist = Utils.parseISPList(Utils.getString(prop, IP_ISP_LIST));
		// Kept non-null because checkConfChanged calls isplist.equals directly.
		if (isplist == null)
			isplist = "";

		if (!isLocalTest) {
			BufferedReader reader = Utils.open(LINUX_UDP_PORT);
			int udpport = Utils.parseInt(Utils.readLine(reader));
			Utils.close(reader);

			reader = Utils.open(LINUX_TCP_PORT);
			int tcpport = Utils.parseInt(Utils.readLine(reader));
			Utils.close(reader);

			// A drop is requested only when the marker's time is newer than the last accepted one
			// and not in the future. Example: with the mark at 1000 and the file at 1500, drop
			// becomes true and 1500 becomes the mark, so the next refresh sees no drop unless the
			// file is touched again.
			boolean drop = false;
			int pid = Utils.getPid();
			if (pid > 0) {
				String file = String.format("/tmp/hawkeye_metrics_%d.uplink.drop", pid);
				long lastModified = Utils.getLastModified(file);
				if (lastModified > dropFileLastModTime && lastModified < System.currentTimeMillis()) {
					dropFileLastModTime = lastModified;
					drop = true;
				}
			}
			// tcp比较适用
			if (tcpport > 0 && tcpport < 65535) {
				// Ports must lie in 1..65534, and TCP wins whenever its port qualifies, even if
				// the UDP port does too.
				uplink = new Conn(Conn.TCP, "127.0.0.1", tcpport, 5000);
			}
			// 无tcp使用udp
			else if (udpport > 0 && udpport < 65535) {
				uplink = new Conn(Conn.UDP, "127.0.0.1", udpport, 5000);
			} else {
				// Fallback when neither port file yields a usable port: no type, address or port.
				uplink = new Conn(0, "", 0, 5000);
			}
			// Set after the assignment because each refresh replaces uplink with a new Conn whose
			// flag starts cleared.
			if (drop)
				uplink.dropOn();

			loadBypassConf();
			// File logging is turned on only when Utils.createdAfter reports the per-pid log file
			// as newer than startup.
			useLogFacility = Utils.createdAfter(String.format("/tmp/hawkeye_metrics_%d.log", pid), startuptime);
		}
		checkData();
	}

	/**
	 * 读取bypass/conn/tcp连接信息
	 */
	void loadBypassConf() {
		// The previous bypass ip is saved before the reset so the new ip can be checked against
		// it; the reset to an empty connection with drop set is what every early return leaves
		// behind.
		String ip2 = bypass.getIp();
		bypass = new Conn(0, "", 0, 5000);
		bypass.dropOn();
		int pid = Utils.getPid();
		if (pid > 0) {
			String file = String.format("/tmp/hawkeye_metrics_%d.bypass", pid);
			if (!Utils.createdAfter(file, startuptime))
				return;
			BufferedReader reader = Utils.open(file);
			String bypassconf = Utils.readLine(reader);
			Utils.close(reader);
			if (bypassconf == null)
				return;
			try {
				bypassconf = bypassconf.trim();
				// The ip is taken up to a colon and the port text is read from just past the ip;
				// any exception here keeps the reset bypass.
				String ip = Utils.substring(bypassconf, ":", 0, false);
				String sport = Utils.substring(bypassconf, ",", ip.length() + 1, true);
				int port = Utils.parseInt(sport);
				// 使用bind时这2个ip一定不一样，否则没有任何通信保证下就不产生数据了
				if (!"".equals(Utils.checkIp(ip, ip2)) && port > 0 && port < 65535) {
					// Only a TCP bypass is built, and only when Utils.checkIp returns a non-empty
					// result for the new and old ip and the port lies in 1..65534.
					bypass = new Conn(Conn.TCP, ip, port, 5000);
				}
			} catch (Exception e) {
				// ignore, 不影响sdk的运行
			}
		}
	}

	/**
	 * The version property is read as a double and converted to int by Utils.
	 */
	void loadSdkVersion() {
		Properties prop = Utils.loadProperties("/metrics.properties");
		sdk_version = Utils.parseDouble2Int(prop, "metrics.version");
		svn_revision = Utils.getString(prop, "metrics.svn");
	}

	/**
	 * System properties are used only when both appName and appVer are non-blank; otherwise both
	 * come from the classpath file, even if one property was set. Values are trimmed and cut to
	 * the Restriction limits, and a value failing NameVerifier is logged and becomes empty; if
	 * either is null no check runs.
	 */
	void loadUdbAppInfo() {
		appName = System.getProperty("appName");
		appVer = System.getProperty("appVer");
		if (appName == null || appName.trim().isEmpty() || appVer == null || appVer.trim().isEmpty()) {
			Properties prop = Utils.loadProperties("/app_metrics.properties");
			appName = Utils.getString(prop, "appName");
			appVer = Utils.getString(prop, "appVer");
		}
		if (appName != null && appVer != null) {
			appName = appName.trim();
			appVer = appVer.trim();

			if (appName.length() > Restriction.MaxCharOfAppName)
				appName = appName.substring(0, Restriction.MaxCharOfAppName);
			if (appVer.length() > Restriction.MaxCharOfVersion)
				appVer = appVer.substring(0, Restriction.MaxCharOfVersion);

			String err;
			if ((err = NameVerifier.checkAppName(appName, Restriction.MaxCharOfAppName)) != null) {
				InternalLog.temp().error1(err);
				appName = "";
			}
			if ((err = NameVerifier.checkVersion(appVer, Restriction.MaxCharOfVersion)) != null) {
				InternalLog.temp().error1(err);
				appVer = "";
			}
		}
	}

	// 默认设置
	Conn uplink = new Conn(Conn.TCP, "127.0.0.1", 11002, 5000);
	Conn bypass = new Conn(0, "", 0, 5000);

	// 日志文件，默认不支持
	boolean useLogFacility;
	boolean isLocalTest;

	/**
	 * A changed ISP list is published before the comparison, whatever the result. Returns true
	 * when equals finds any compared field different, so changes only to uplink or bypass return
	 * false.
	 */
	boolean checkConfChanged(Config old) {
		if (!isplist.equals(old.isplist))
			SchemaAttributes.procAttrs.updateISPList(isplist);
		if (equals(old))
			return false;
		return true;
	}

	public Conn getUplink() {
		return uplink;
	}

	public Conn getBypass() {
		return bypass;
	}

	public int getServer_id() {
		return server_id;
	}

	public void setServer_id(int server_id) {
		this.server_id = server_id;
	}

	public int getIdc_id() {
		return idc_id;
	}

	public void setIdc_id(int idc_id) {
		this.idc_id = idc_id;
	}

	public int getPri_group_id() {
		return pri_group_id;
	}

	public void setPri_group_id(int pri_group_id) {
		this.pri_group_id = pri_group_id;
	}

	public int getArea_id() {
		return area_id;
	}

	public void setArea_id(int area_id) {
		this.area_id = area_id;
	}

	public String getIsplist() {
		return isplist;
	}

	public void setIsplist(String isplist) {
		this.isplist = isplist;
	}

	/**
	 * Hashes the same ten fields equals compares, leaving out uplink, bypass and isLocalTest in
	 * both.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((appName == null) ? 0 : appName.hashCode());
		result = prime * result + ((appVer == null) ? 0 : appVer.hashCode());
		result = prime * result + area_id;
		result = prime * result + idc_id;
		result = prime * result + ((isplist == null) ? 0 : isplist.hashCode());
		result = prime * result + pri_group_id;
		result = prime * result + sdk_version;
		result = prime * result + server_id;
		result = prime * result + (useLogFacility ? 1 : 0);
		result = prime * result + ((svn_revision == null) ? 0 : svn_revision.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Config other = (Config) obj;
		if (appName == null) {
			if (other.appName != null)
				return false;
		} else if (!appName.equals(other.appName))
			return false;
		if (appVer == null) {
			if (other.appVer != null)
				return false;
		} else if (!appVer.equals(other.appVer))
			return false;
		if (area_id != other.area_id)
			return false;
		if (idc_id != other.idc_id)
			return false;
		if (isplist == null) {
			if (other.isplist != null)
				return false;
		} else if (!isplist.equals(other.isplist))
			return false;
		if (pri_group_id != other.pri_group_id)
			return false;
		if (sdk_version != other.sdk_version)
			return false;
		if (server_id != other.server_id)
			return false;
		if (svn_revision == null) {
			if (other.svn_revision != null)
				return false;
		} else if (!svn_revision.equals(other.svn_revision))
			return false;
		if (useLogFacility != other.useLogFacility)
			return false;
		return true;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Config [server_id=");
		builder.append(server_id);
		builder.append(", idc_id=");
		builder.append(idc_id);
		builder.append(", pri_group_id=");
		builder.append(pri_group_id);
		builder.append(", area_id=");
		builder.append(area_id);
		builder.append(", isplist=");
		builder.append(isplist);
		builder.append(", appName=");
		builder.append(appName);
		builder.append(", appVer=");
		builder.append(appVer);
		builder.append(", useLogFacility=");
		builder.append(useLogFacility);
		builder.append("]");
		return builder.toString();
	}

}
