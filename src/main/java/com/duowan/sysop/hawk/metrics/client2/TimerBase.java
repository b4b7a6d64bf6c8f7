/*
 * Base for timers that fire execute() once per wall-clock period boundary. watch() decides whether
 * the current millis crossed into a new period, or whether the clock jumped, and reset() then
 * marks the timer SCHEDULED. schedule() runs execute() at most once per reset and returns the wait
 * in ms, which is capped at one second. watch() must precede schedule() on each round.
 */
package com.duowan.sysop.hawk.metrics.client2;

abstract class TimerBase extends TimeoutPoint implements Timer {

    final long periodMi;
    /**
     * unit: milli seconds.
     */
    long timeout;

    /**
     * unit: nano seconds
     */
    long elapsed;

    int state;
    static final int VIRGIN = 0;
    static final int SCHEDULED = 1;
    static final int EXECUTED = 2;
    static final int CANCELLED = 3;

    TimerBase(int period) {
        super(period);
        periodMi = period * SECOND_MI;
        this.baseNano = System.nanoTime();
    }

    /**
     * state transfer from 
     * VIRGIN-->SCHEDULED-->EXECUTED-->SCHEDULED-->...
     * or any state-->CANCELLED
     */
    public void watch(long nano, long t) {
        // First call: reset() records the time, but state is forced back to VIRGIN, so nothing
        // executes until the next boundary.
        if (scheduled == 0){
            reset(nano, t);
            state = VIRGIN;
        }

        if (t > passed) {
            passed = t;
        }

        // Start of the period holding scheduled, e.g. periodMi 60000 and scheduled 125000 give
        // 120000; t up to 179999 stays in the else branch, and 180000 resets.
        long lastScheduledTime = scheduled - (scheduled % periodMi);
        if (t < lastScheduledTime){
            // time jump backward
            InternalLog.get().info1("!!time jump backward");
            reset(nano, t);
        } else if (t >= lastScheduledTime + periodMi){
            // normal expiration. or time forward
            if(t - lastScheduledTime > 2*periodMi){
                // jump forward too much.
                InternalLog.get().info1("!!jump forward too much");
            }
            reset(nano, t);
        } else {
            // t in [lastScheduledTime, lastScheduledTime + periodMi)
            if (nano - baseNano >= (100 + periodMi)/* +100 ms */ * 1000*1000){
                reset(nano, t);
            }

            // Ms until the next boundary, e.g. t 125000 with periodMi 60000 gives 55000, which the
            // cap below cuts to 1000.
            timeout = periodMi - (t % periodMi);
        }

        if (timeout > SECOND_MI || timeout == 0){
            // do not sleep too long! like clock moved forward to 1 minutes later.
            timeout = SECOND_MI;
        }
    }

    abstract void execute();

    public long schedule() {
        // Moving to EXECUTED before execute() means a second schedule() without a new reset
        // returns only the timeout.
        if (state == SCHEDULED){
            state = EXECUTED;
            execute();
        }
        return timeout;
    }

    void reset(long nano, long t){
        // After a reset, timeout holds the ms past the boundary rather than the ms until the next
        // one; the cap below still bounds it.
        timeout = t % periodMi;
        scheduled = t;
        elapsed = nano - baseNano;
        baseNano = nano;
        state = SCHEDULED;
    }

    boolean isExpired() {
        if (state == SCHEDULED) {
            return true;
        } else {
            return false;
        }
    }

    TimeoutPoint getTimeout(){
        TimeoutPoint r = new TimeoutPoint(this.period);
        r.baseNano = this.baseNano;
        r.passed = this.passed;
        r.scheduled = this.scheduled;
        return r;
    }



}
