/*
 * Static helpers for the metrics client: OS and pid detection, opening or replacing NIO
 * connections for the uplink, bypass and test endpoints, lenient parsing and range checks of
 * configuration values, and quiet file and stream handling. Most helpers return a fallback such as
 * null, -1, 0 or an empty string instead of throwing, so callers must check for those values. The
 * connection helpers take the current connection and return the one to keep. A newly opened
 * connection is registered with the IODriver, and a replaced one is dropped.
 */
package com.duowan.sysop.hawk.metrics.client2;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.Flushable;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class Utils {
	private static Logger log = LoggerFactory.getLogger(Utils.class);
	
	/**
	 * Read once when the class loads; it is null if the security manager refuses access.
	 */
	public static final String OS_NAME = getSystemProperty("os.name");
	
	/**
	 * 读取系统属性，无权限时打印提示并返回null。
	 * @param property
	 * @return 
	 */
	private static String getSystemProperty(String property) {
        try {
            return System.getProperty(property);
        } catch (SecurityException ex) {
            // we are not allowed to look at this property
            System.err.println("Caught a SecurityException reading the system property '" + property
                    + "'; the SystemUtils property value will default to null.");
            return null;
        }
	}
	
	static boolean isLinux(){
		// A null OS name counts as not Linux.
		if (!(OS_NAME == null || !OS_NAME.toLowerCase().startsWith("linux"))) {
			return true;
		}
		return false;
	}

	static InetAddress getAddress(String ip) {
		try {
			return InetAddress.getByName(ip);
		} catch (UnknownHostException e) {
			return null;
		}
	}

	static NIOConnection getUplinkConn(NIOConnection upLink, Config conf, IODriver iodrive, NIOReadWrite rwAction) {
		return getConn(upLink, conf.getUplink(), iodrive, rwAction);
	}
	
	static NIOConnection getBypassConn(
			  NIOConnection bypass, Config conf, 
			  IODriver iodrive, NIOReadWrite rwAction) {
		return getConn(bypass, conf.getBypass(), iodrive, rwAction);
	}
	
	static NIOConnection getServConn(String ip, int port, int timeout, NIOAcceptAction acception){
		ServSocketConnection conn = new ServSocketConnection(Utils.getAddress(ip), port, timeout);
		conn.setAcception(acception);
		return conn;
	}
		
	/**
	 * A null endpoint leaves conn unchanged. An existing connection is dropped only if its
	 * endpoint changed and either it is UDP while the endpoint wants TCP, or dropIfChanged is set.
	 * For example, a TCP connection whose port changed is kept when dropIfChanged is false. A
	 * disabled endpoint also keeps any existing connection.
	 */
	static NIOConnection getConn(
			  NIOConnection conn, Conn endpoint, 
			  IODriver iodrive, NIOReadWrite rwAction) 
	{
		if(endpoint == null)
			return conn;
		boolean drop = endpoint.isDropIfChanged();
		if( conn != null && 
	        isEndpointChanged(conn, endpoint) &&
            ((conn.isUdp() && endpoint.isUseTcp()) || drop)) {
			conn.drop(); 
			conn = null;
		}
		if( endpoint.isEnabled() &&
		    conn == null) {
			// 没打开hawk，或者nio初始化失败情况下，导致获取NIOConnection失败。尽量不中断业务。
			conn = NIOConnection.open(endpoint.isUseTcp(), endpoint.getIp(), endpoint.getPort(), endpoint.getTimeout());
			// If open fails, nothing is registered and null is returned, so the next call tries
			// again.
			if( conn != null ) {
				conn.setReadWriteAction(rwAction);
				iodrive.add(conn);
			}
		}
		return conn;
	}
	
	static boolean isEndpointChanged(NIOConnection conn, Conn endpoint) {
		// A switch in protocol counts as a change before the address is compared.
		if(conn.isUdp() != endpoint.isUseUdp() )
			return true;
		else
			return endpoint.isChanged(conn.getIp(), conn.getPort());
	}
	/**
	 * A new connection is adopted only when there is no old one, and the old one is dropped when
	 * the new one is null. In every other case old is kept and conn is not registered.
	 */
	static NIOConnection getTestConn(NIOConnection old, NIOConnection conn, IODriver iodrive) {
		if( old == null && conn != null) {
			iodrive.add(conn);
			return conn;
		}
		if( old != null && conn == null ) {
			old.drop();
			return null;
		}
		return old;
	}
	
	/**
	 * Cached pid; -1 means unknown, so a failed lookup is retried on the next call.
	 */
	static volatile int pid = -1;

	static int getPid() {
		if (pid != -1)
			return pid;
		byte[] bo = new byte[100];
		// The bash child's $PPID is the JVM's own pid. A single read fills up to 100 bytes; trim()
		// removes the newline and the unused zero bytes, so "12345\n" followed by zeros parses as
		// 12345.
		String[] cmd = new String[] { "bash", "-c", "echo $PPID" };
		String pidStr = "-1";
		try {
			Process p = Runtime.getRuntime().exec(cmd);
			p.getInputStream().read(bo);
			p.destroy(); // closes the child's streams
			pidStr = new String(bo);
		} catch (IOException e) {
			// If bash cannot be run, the pid is taken as the text before '@' in the runtime MXBean
			// name.
			RuntimeMXBean runtimeBean = ManagementFactory.getRuntimeMXBean();
			String jvmName = runtimeBean.getName();
			pidStr = jvmName.split("@")[0];
		}
		try {
			int id = Integer.parseInt(pidStr.trim());
			if (id < 0) {
				id = -1;
				log.error("can not get pid");
			}
			pid = id;
			return pid;
		} catch (Exception ex) {
			log.error("can not get pid", ex);
			return -1;
		}
	}
	
	static Properties loadFileAsProperties(String file) {
		InputStream input = null;
		Properties hostinfo_prop = null;
		try {
			input = new FileInputStream(file);
			// load a properties file
			hostinfo_prop = new Properties();
			hostinfo_prop.load(input);
			return hostinfo_prop;
			
		} catch (FileNotFoundException e) {
			log.error(new StringBuilder().append("not found file:").append(file).toString(), e);
		} catch (IOException e) {
			log.error(new StringBuilder().append("read file:").append(file).append(" failed!").toString(), e);
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
				}
			}
		}
		return null;
	}

	static int checkConnType(int type) {
		if (type != Conn.TCP && type != Conn.UDP)
			type = 0;
		return type;
	}

	static int checkTimeout(int timeout) {
		// Timeouts outside 0..15000 ms become 5000; for example, 20000 becomes 5000.
		if (timeout < 0 || timeout > 15000)
			timeout = 5000;
		return timeout;
	}

	static int checkPort(int port) {
		// Ports outside 0..65535 become 0.
		if( port < 0 || port > 65535 )
			port = 0;
		return port;
	}

	static String checkIp(String ip, String validIP) {
		ip = trim(ip, "");
		boolean b1 = "".equals(ip) || "127.0.0.1".equals(ip)
				|| validIP.equals(ip);
		if (b1) {
			// skip
		} else if (!ip.matches("^\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}$")
				|| getAddress(ip) == null) {
			ip = "";
		}
		return ip;
	}

	static String trim(String s, String def) {
		if (s == null)
			return def;
		return s.trim();
	}

	static int parseInt(String text) {
		try {
			return Integer.parseInt(text);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	static int parseInt(Properties prop, String key) {
		try {
			// A null prop or a missing or non-numeric value yields -1.
			Object o = prop.getProperty(key);
			if( o instanceof Number )
				return ((Number)o).intValue();
			return Integer.parseInt((String)o);
		} catch (NumberFormatException | NullPointerException e) {
			return -1;
		}
	}
	/**
	 * Every dot is removed before parsing, so "1.5" gives 15 and "1.2.3" gives 123. A missing key
	 * or bad text gives 0.
	 */
	static int parseDouble2Int(Properties prop, String key) {
		try {
			String s =  prop.getProperty(key);
			if( s!= null)
				s = s.replaceAll("\\.", "");
			
			BigDecimal d = new BigDecimal(s);
			
			return  d.intValue();
		} catch (Exception e) {
			return 0;
		}
	}

	static double parseDouble(Properties prop, String key) {
		try {
			return Double.parseDouble(prop.getProperty(key));
		} catch (NumberFormatException | NullPointerException e) {
			return 0.0D;
		}
	}

	/**
	 * A null prop gives "", but a missing key gives null.
	 */
	static String getString(Properties prop, String key) {
		if (prop != null)
			return prop.getProperty(key);
		else
			return "";
	}

	/**
	 * file is a classpath resource path; a missing or unreadable resource gives null.
	 */
	static Properties loadProperties(String file) {
		InputStream is = null;
		Properties prop = new Properties();
		try {
			is = Utils.class.getResourceAsStream(file);
			if (is == null)
				return null;
			prop.load(is);
			return prop;
		} catch (IOException e) {
			return null;
		} finally {
			try {
				if (is != null)
					is.close();
			} catch (IOException e) {
			}
		}
	}
	
	static String readLine(BufferedReader reader) {
		try {
			if (reader == null)
				return null;
			return reader.readLine();
		} catch (IOException e) {
			return null;
		}
	}
	
	/**
	 * Returns null unless file is an existing regular file that opens; the caller owns and must
	 * close the reader.
	 */
	static BufferedReader open(String file) {
		BufferedReader reader = null;
		try {
			File f = new File(file);
			if (f.exists() && f.isFile()) {
				reader = new BufferedReader(new FileReader(file));
			}
		} catch (Exception e) {
		}
		return reader;
	}

	static long getLastModified(String file) {
		try {
			File f = new File(file);
			if (f.exists() && f.isFile())
				return f.lastModified();
			else
				return -1L;
		} catch (Exception e) {
			return -1L;
		}
	}

	static boolean createdAfter(String file, long startup) {
		long m = getLastModified(file);
		// True only for a modification time after startup and before now; a missing file gives -1
		// and so false.
		if (m > startup && m < System.currentTimeMillis()) {
			return true;
		}
		return false;
	}

	static void close(Closeable closeable) {
		if (closeable != null)
			try {
				closeable.close();
			} catch (Exception e) {
			}
	}
	
	static void flush(Flushable f){
		try{
			if(f != null)
				f.flush();
			}catch(Exception e){}
	}
	
	/**
	 * Collects the part after ':' in each comma-separated entry; duplicates collapse and entries
	 * without ':' are skipped. For example, "a:tel, b:cnc,c:tel" gives "tel:cnc:" in HashSet
	 * order, with a trailing colon.
	 */
	static String parseISPList(String list) {
		StringBuilder sb = new StringBuilder(24);
		Set<String> set = new HashSet<String>();
		if (list != null) {
			String[] isps = list.split(",");
			for (String ips : isps) {
				String[] ss = ips.split(":");
				if (ss.length > 1)
					set.add(ss[1].trim());
			}
		}
		for (String s : set) {
			sb.append(s).append(':');
		}
		return sb.toString();
	}

	static String substring(String str, String f, int start, boolean tail) {
		int end = str.indexOf(f, start);
		// When f is absent and tail is true, the rest of str from start is returned.
		if (end < 0 && tail)
			return str.substring(start);
		return str.substring(start, end);
	}
	
	static boolean sleep(long t) {
		try {
			Thread.sleep(t);
			return true;
		} catch (InterruptedException e) {
			// Restores the interrupt flag so callers can still see it, and reports false.
			Thread.currentThread().interrupt();
			return false;
		}
	}

	static String timestampString() {
		// Keeps the first 19 characters of "yyyy-mm-dd hh:mm:ss.f" and strips spaces, dashes and
		// colons, giving 14 digits in yyyyMMddHHmmss order.
		return new java.sql.Timestamp(System.currentTimeMillis()).toString().substring(0,19).replaceAll("[ \\-\\:]", "");
	}
	static int getMtu() {
		try {
			// Looks up the loopback interface by the name "lo"; it returns 0 when the interface is
			// absent or the query fails.
			NetworkInterface itf = NetworkInterface.getByName("lo");
			if (itf == null) {
				return 0;
			}
			return itf.getMTU();
		} catch (SocketException e) {
			return 0;
		}
	}
}
