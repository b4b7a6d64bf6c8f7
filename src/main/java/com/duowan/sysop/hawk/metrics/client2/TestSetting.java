package com.duowan.sysop.hawk.metrics.client2;

/**
 * 1, start fakeServer() to create a server on local machine
 * 2, set(testConf) to set testConfig to uplink
 *
 */
public class TestSetting {
    static volatile NIOConnection fakeSrv;
    static volatile Config testConf;

    /**
     * set server's ip and port
     * @param ip
     * @param port
     */
    public static synchronized void startFakeServer(String ip, int port){
        // Listener with a 5000 ms timeout; it only takes effect if set before TimerThread starts,
        // since initTest() reads it once.
        fakeSrv = Utils.getServConn(ip, port, 5000, new MetricsDeserialize());
        setServerIpPort(ip, port, false);
    }

    static synchronized void startBypassServer(String ip, int port){
        fakeSrv = Utils.getServConn(ip, port, 5000, new MetricsDeserialize());
        setBypassIpPort(ip, port, false);
    }

    /**
     * only set uplink's ip and port. udp or tcp decided by unit test case.
     * 
     * call me if you need to connect to your own server.
     * 
     * @param ip
     * @param port
     */
    public synchronized static void setServerIpPort(String ip, int port, boolean udp){
        if (testConf == null) {
            testConf = new Config(true);
        }
        Config conf = testConf;
        // Replaces any uplink set earlier on the shared test config.
        conf.uplink = new Conn(udp ? Conn.UDP : Conn.TCP, ip, port, 5000);
    }

    static synchronized void setBypassIpPort(String ip, int port, boolean udp){
        if (testConf == null) {
            testConf = new Config(true);
        }
        Config conf = testConf;
        conf.bypass = new Conn(udp ? Conn.UDP : Conn.TCP, ip, port, 5000);
    }



}
