/*
 * Describes one reporting endpoint: a connection type, address, port and timeout, each passed
 * through Utils on construction, plus a one-shot drop flag. isEnabled needs a TCP or UDP type, a
 * non-empty ip and a non-zero port.
 */
package com.duowan.sysop.hawk.metrics.client2;

class Conn {
	public static final int TCP = 1;
	public static final int UDP = 2;

	final int type;
	final String ip;
	final int port;
	final int timeout;
	/**
	 * Not carried by copy(); set by dropOn and consumed by isDropIfChanged.
	 */
	boolean drop;

	Conn(int type, String ip, int port, int timeout) {
		this.type = Utils.checkConnType(type);
		this.ip = Utils.trim(ip, "");
		this.port = Utils.checkPort(port);
		this.timeout = Utils.checkTimeout(timeout);
	}

	Conn copy() {
		return new Conn(type, ip, port, timeout);
	}

	/**
	 * ip must be non-null, since equals is called on it.
	 */
	boolean isChanged(String ip, int port) {
		if (port != this.port || !ip.equals(this.ip))
			return true;
		return false;
	}

	/**
	 * Returns the flag and clears it, so one drop request is reported once.
	 */
	boolean isDropIfChanged() {
		boolean b = drop;
		drop = false;
		return b;
	}

	void dropOn() {
		this.drop = true;
	}

	// 只有tcp/udp两种连接类型是有效的
	boolean isConnEnabled() {
		if (type == TCP || type == UDP)
			return true;
		return false;
	}

	boolean isUseTcp() {
		if (type == TCP)
			return true;
		return false;
	}

	boolean isUseUdp() {
		if (type == UDP)
			return true;
		return false;
	}

	boolean isEnabled() {
		if (isConnEnabled()) {
			if ("".equals(ip) || port == 0)
				return false;
			return true;
		}
		return false;
	}

	public int getConnType() {
		return type;
	}

	public String getIp() {
		return ip;
	}

	public int getPort() {
		return port;
	}

	public int getTimeout() {
		return timeout;
	}

	@Override
	public String toString() {
		// Any type other than TCP prints as udp.
		return String.format("%s:%d/%s", ip, port, isUseTcp() ? "tcp" : "udp");
	}

}
