package com.duowan.sysop.hawk.metrics.client2;

/**
 * note: invoking watch() is not guaranteed at second-boundary.
 * 
 * check whether timeout or not.
 * 
 * 
 */
interface Timer {
    /**
     * milliseconds per second
     */
    int SECOND_MI = 1000;

    /**
     * 1 second. the minimum duration.
     */
    int _1Sec = 1;
    /**
     * Periods in seconds; TimerBase multiplies them by SECOND_MI to get milliseconds.
     */
    int _30Sec = 30;
    int _1Min = 60;
    int _5Min = 5 * 60;

    /**
     * call me before schedule. you are free to call schedule() to retrieve next timeout. 
     * 
     * internal data-structure will be changed after call this method. such as timer expired?/how long to next timeout.
     * but it's OK if you don't call shedule() immediately.
     */
    void watch(long nano, long milli);

    /**
     * @return how long (millis) to next expectation. return 0 to remove this task.
     */
    long schedule();

}
