/*
 * Snapshot of a timer's period-aligned clock readings, handed out by TimerBase.getTimeout().
 */
package com.duowan.sysop.hawk.metrics.client2;

public class TimeoutPoint {

    /**
     * in second
     */
    final int period;

    /**
     * current time
     */
    long passed;

    /**
     * scheduled time
     */
    long scheduled;

    /**
     * nano time of beginning period
     */
    long baseNano;

    boolean isInitial;

    public TimeoutPoint(int period) {
        this.period = period;
    }

    public boolean isRepeated(){
        // Compares offsets within one period, e.g. period 60, scheduled 120500 and passed 125000
        // give 500 < 5000, so true.
        if (scheduled % (1000 * period) < passed % (1000 * period)){
            return true;
        }

        return false;
    }

    public boolean isInitial(){
        return isInitial;
    }

    void setInitial(boolean isInitial) {
        this.isInitial = isInitial;
    }


}
