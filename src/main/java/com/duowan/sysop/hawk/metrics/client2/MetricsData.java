/*
 * Contract for metric data that writes itself to a Serialize and resets its values.
 */
package com.duowan.sysop.hawk.metrics.client2;

import com.duowan.sysop.hawk.metrics.client2.ser.Serialize;

public interface MetricsData {

    void serialize(Serialize ser);
    
    void reset();
}
