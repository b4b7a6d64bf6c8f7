/*
 * Measures the time since construction or the last reset or mark; each mark reports it in
 * microseconds to the HistogramOp and starts a new interval.
 */
package com.duowan.sysop.hawk.metrics.client;

public class TimerContext {

    private HistogramOp op;
    private long ns = -1L;

    public TimerContext(HistogramOp op) {
        this.op = op;
        reset();
    }

    public void reset() {
        ns = System.nanoTime();
    }

    public void mark() {
        if (ns > -1L && op != null) {
            long now = System.nanoTime();
            op.mark( (now - ns)/1000L );
            ns = now;
        }
    }

}
