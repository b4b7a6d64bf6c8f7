/*
 * Single daemon worker that drives the metrics client. run() loops watch, schedule and
 * driver.forward over a list of Timers: the per-minute scheme timer, the package drain, a
 * five-minute config timer, the IODriver itself and a one-minute log timer. schedule() takes the
 * smallest positive wait among them and removes any timer that returns zero or less. Collections
 * queued by add2SendQueue() are written to the uplink and bypass connections from the drain timer.
 * An interrupt or stopRunning ends the loop, and the exit path shuts the pool and clears shared
 * state.
 */
package com.duowan.sysop.hawk.metrics.client2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

class TimerThread extends Thread implements Timer {
    static final InternalLog log = InternalLog.get();
    static final TimerThread worker = new TimerThread();
    final Tracer tracer = Tracer.gt;

    /**
     * Starting at -1 means only the first start() call sees 0 and launches the thread; every call,
     * earlier or later, still adds its tree to the one-minute scheme timer.
     */
    final AtomicInteger startCalls = new AtomicInteger(-1);

    void start(SchemaDataTree dt) {
        getSchemeTimer(_1Min).add(dt);
        if (startCalls.incrementAndGet() == 0){
            startCalls.incrementAndGet();
            ex.prestartAllCoreThreads();
            setDaemon(true);
            setName("MetricsWorker_" + Utils.timestampString());
            initTest();
            super.start();
            log.info(getName() + " started");
        }
    }

    /**
     * Sleeps for the requested ms, but values over 1000 or below 0 sleep 1000; an interrupt during
     * sleep sets this thread's flag again, so isKeepRunning() ends the loop.
     */
    final IODriver driver = new IODriver(new TimeDrive(){
        @Override
        public void forward(long milli) {
            try {
                Thread.sleep((milli > SECOND_MI || milli < 0)? SECOND_MI : milli);
            } catch (InterruptedException e) {
                interrupt();
            }

        }});

    List<Timer> timers;

    @Override
    public void run() {
        // The list is built on the worker thread, and its order is the order in which timers are
        // watched and scheduled.
        timers = new ArrayList<Timer>();
        timers.add(getSchemeTimer(_1Min));
        timers.add(getIOPackageDrain());
        timers.add(getMiscTimer());
        timers.add(driver);
        timers.add(getLogTimer());
        while(isKeepRunning()){
            try{
                watch(System.nanoTime(), System.currentTimeMillis());
                long timeout = schedule();
                driver.forward(timeout);
            } catch(Throwable ex){
                tracer.unknown(ex.getClass().getName() + ":" + ex.getMessage());
            }

        }

        log.warn(getName() + " stopped!");
    }

    @Override
    public void watch(long nano, long t) {
        Iterator<Timer> it = timers.iterator();
        while(it.hasNext()){
            Timer timer = it.next();
            try{
                timer.watch(nano, t);
            } catch(Exception ex){
                log.error1(ex.getClass().getName() + ":" + ex.getMessage());
            }
        }
    }

    @Override
    public long schedule() {
        long timeout = Long.MAX_VALUE;
        List<Timer> temp = timers;
        // During the loop, timers points at an empty list, so DelayTasks that execute() adds (see
        // getLogTimer) land there and are appended after the originals; they first run in the next
        // round.
        timers = new ArrayList<Timer>(temp.size());
        Iterator<Timer> it = temp.iterator();
        while (it.hasNext()) {
            Timer timer = it.next();
            try {
                long tmo = timer.schedule();
                if (tmo <= 0/* cancel this task */) {
                    it.remove();
                    continue;
                } else {
                    if (tmo < timeout) {
                        timeout = tmo;
                    }
                }
            } catch (Exception ex) {
                log.error1(ex.getClass().getName() + ":" + ex.getMessage());
            }
        }
        temp.addAll(timers);
        timers = temp;
        return timeout;
    }

    public void shutdown(){
        log.warn("shutdown " + getName());
        interrupt();
        // The interrupt wakes a sleeping forward(); the 200 ms pause gives the loop time to notice
        // and exit.
        stopRunning = true;
        try{
            Thread.sleep(200);
        } catch(Exception ex){}
    }

    volatile boolean stopRunning;
    boolean isKeepRunning() {
        if (stopRunning || this.isInterrupted()){
            // The stop path also shuts the pool and clears the scheme timers and the send queue
            // under the same lock that getSchemeTimer() uses.
            try{
                ex.shutdown();
                ex.awaitTermination(100, TimeUnit.MICROSECONDS);
            } catch(InterruptedException ie){}

            synchronized(this){
                this.schemeTimerMap.clear();
                this.packCollQueue.clear();
            }
            return false;
        } else {
            return true;
        }

    }

    /**
     * One core and at most two threads with 63 queued tasks; once all are busy, rejected work is
     * logged and counted as dropped through SelfMetrics.
     */
    ThreadPoolExecutor ex = new ThreadPoolExecutor(1, 2, 60, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(63),
            new ThreadFactory() {
                int i = 0;

                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r);
                    t.setName("MetricsPooledThread_" + i++);
                    t.setDaemon(true);
                    log.info1("start " + t.getName());
                    return t;
                }
            }, new RejectedExecutionHandler() {
                @Override
                public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                    log.error1("!! seems all pooled thread are blocked. discard data of minute "
                            + (System.currentTimeMillis() / 1000));
                    SelfMetrics.sdkMetrics.drop(null);
                }
            });

    Map<Integer, SchemeTimer> schemeTimerMap = new HashMap<Integer, SchemeTimer>();

    /**
     * @param period time period in seconds
     */
    synchronized SchemeTimer getSchemeTimer(int period) {
        // One SchemeTimer per period, created on first use, and all of them share the pool ex.
        if (!schemeTimerMap.containsKey(period)) {
            schemeTimerMap.put(period, new SchemeTimer(period, ex));
        }

        return schemeTimerMap.get(period);
    }

    final Config conf = Config.getConf();
    /**
     * Snapshot of conf used to detect changes; it is replaced whenever a change is seen.
     */
    Config updatedConf = new Config(conf);

    Timer getMiscTimer() {
        return new TimerBase(_5Min) {
            @Override
            void execute() {
                conf.refresh();
                // Every five minutes the config is refreshed and compared with the snapshot, so
                // each change is logged once before the snapshot catches up.
                if (conf.checkConfChanged(updatedConf)){
                    log.info1("config changed: " + conf);
                    updatedConf = new Config(conf);
                }

                log.onoff(conf.useLogFacility);
                log.checkDiskSpace();
            }
        };
    }

    Timer getLogTimer() {
        return new TimerBase(_1Min) {
            // Counts log-timer runs: after 60 one-minute runs, about an hour, a purge of logs
            // older than seven days is queued.
            int min = 60;

            @Override
            void execute() {
                log.flushLog();

                // schedule flush. for async log, maybe longer delay needed!
                timers.add(new DelayTask(500 * 3) {
                    @Override
                    void execute() {
                        log.flushLog();
                    }
                });

                // schedule purge
                min--;
                if (min <= 0) {
                    min = 60;
                    // nextInt(7000) + 917 gives a delay between 917 and 7916.
                    timers.add(new DelayTask(new Random(System.nanoTime()).nextInt(7000) + 917 /*break same cycle*/) {
                        @Override
                        void execute() {
                            log.removeDaysAgo(7);
                        }
                    });
                }
            }
        };
    }

    /***************************************** connection part *****************************************/
    NIOConnection upLink;
    NIOConnection bypass;
    NIOConnection fakeSrv;

    LinkedBlockingQueue<PackageCollection> packCollQueue = new LinkedBlockingQueue<PackageCollection>();

    NIOReadWrite rwAction = new NIOReadWrite(true);

    NIOReadWrite bypassAction = new NIOReadWrite(false);

    /**
     * Passes in the current connections, so Utils can hand back the same ones or build new ones
     * from conf.
     */
    void buildIO(){
        this.upLink = Utils.getUplinkConn(this.upLink, this.conf, this.driver, this.rwAction);
        this.bypass = Utils.getBypassConn(this.bypass, this.conf, this.driver, this.bypassAction);
    }

    /**
     * @param packColl
     */
    void add2SendQueue(PackageCollection packColl) {
        // Only collections whose swapTo() into a new PackageCollection returns a positive count
        // are queued, so the queue holds the new object and not the caller's.
        if (packColl != null) {
            PackageCollection np = new PackageCollection();
            if (packColl.swapTo(np) > 0){
                this.packCollQueue.offer(np);
            }
        }
    }

    /**
     * Running sequence counters, touched only by the drain timer on the worker thread.
     */
    int smallPackTotalSeqNo = 0;
    int bigPackTotalSeqNo = 0;

    Timer getIOPackageDrain(){
        return new Timer(){

            @Override
            public void watch(long nano, long t) {
                // Every round, both read/write actions check their connections for timeouts, using
                // the monotonic clock.
                if (rwAction != null){
                    rwAction.checkTimeout(upLink, nano);
                }
                if (bypassAction != null){
                    bypassAction.checkTimeout(bypass, nano);
                }
            }

            @Override
            public long schedule() {
                // Connections are built only when data is waiting. Each collection gets the
                // running small-pack total (setTotalSeqNo returns the next value) and a big-pack
                // number that grows by one per collection. The bypass gets a copy, so the two
                // writers never share one object. Returning 1000 keeps this timer from ever being
                // removed.
                if (packCollQueue.size() > 0){
                    buildIO();

                    for (PackageCollection pc = packCollQueue.poll(); pc != null;pc = packCollQueue.poll()){
                        SelfMetrics.sdkMetrics.run(pc);
                        smallPackTotalSeqNo = pc.setTotalSeqNo(smallPackTotalSeqNo);
                        pc.setBigPackSeqNo(bigPackTotalSeqNo++);
                        if (upLink != null){
                            ((NIOReadWrite)upLink.getReadWriteAction()).append2Write(upLink, pc);
                        }
                        if (bypass != null){
                            ((NIOReadWrite)bypass.getReadWriteAction()).append2Write(bypass, pc.copy());
                        }
                    }

                }
                return SECOND_MI;
            }

        };
    }


    /**
     * fake server and config for tests.
     */
    void initTest(){
        // Runs once from start(), before the thread starts. It adds the test server to the driver
        // and saves the test config into conf, marked as a local test. The snapshot is then
        // retaken, so the test config is not reported as a change.
        if (TestSetting.fakeSrv != null){
            fakeSrv = TestSetting.fakeSrv;
            driver.add(fakeSrv);
        }

        if (TestSetting.testConf != null){
            conf.saveConf(TestSetting.testConf);
            conf.isLocalTest = true;
        }

        updatedConf = new Config(conf);
    }



}
