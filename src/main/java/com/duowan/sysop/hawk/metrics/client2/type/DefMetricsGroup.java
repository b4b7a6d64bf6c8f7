/*
 * Group state shared by DefMetricsValue instances: a two-slot index pair and the set of success
 * return codes. Values write into slot ridx while collection reads slot widx, and
 * prepareSerialization swaps the two. DefMetricsValue updates lock on this same object, so a swap
 * never interleaves with an update.
 */
package com.duowan.sysop.hawk.metrics.client2.type;

import com.duowan.sysop.hawk.metrics.client2.MetricsGroup;
import com.duowan.sysop.hawk.metrics.client2.Schema;
import com.duowan.sysop.hawk.metrics.client2.TimeoutPoint;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.locks.Lock;

final class DefMetricsGroup extends MetricsGroup {
    int ridx;
    int widx;
    Schema schema;
    String dimDesc;
    TimeScale scale;
    HashSet<String> successCodeSet;

    DefMetricsGroup(Schema schema, TimeScale scale, String[] successReturnCodes) {
        synchronized (this) {
            ridx = 0;
            widx = 1;
            this.schema = schema;
            this.scale = scale;
            successCodeSet = new HashSet<String>();
            if (successReturnCodes != null) {
                successCodeSet.addAll(Arrays.asList(successReturnCodes));
            }
        }
    }

    @Override
    public Lock getLock() {
        return null;
    }

    @Override
    public boolean prepareSerialization(TimeoutPoint tmo) {
        synchronized (this) {
            // Example: ridx 0, widx 1 become ridx 1, widx 0. New marks then go to slot 1 while
            // slot 0, just filled, is read.
            ridx ^= 1;
            widx ^= 1;
        }
        return true;
    }

    @Override
    public void prepareDone() {
    }

    /**
     * Any code absent from the constructor array counts as failure, and so does every code when
     * that array was null.
     */
    boolean isSuccessCode(String code) {
        return successCodeSet.contains(code);
    }
}
