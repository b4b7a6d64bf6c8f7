package com.duowan.sysop.hawk.metrics.client2;

import java.util.concurrent.TimeUnit;

interface TimeDrive {
    /**
     * if you want to read millis() from system, nanoTime() is less efficient.
     * 
     * so, set GRAIN as large as possible. but large grain may cause uncontrolled
     * output.
     */
    long GRAIN = TimeUnit.SECONDS.toMillis(1);

    /**
     * @param milli forward time in millisecond. if error happens, forward to 1s later..
     */
    void forward(long milli);
}
