package com.duowan.sysop.hawk.metrics.client2.type;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Histogram的相关操作，如打点接口
 */
public interface DistOp {

    /**
     * 以ns为单位的来打点
     *
     * @param duration
     */
    public void markNanosecond(long duration);

    /**
     * 以ms为单位的来打点
     *
     * @param duration
     */
    public void markMillisecond(long duration);

    /**
     * 以原始单位来打点，单位由mark来决定
     *
     * @param duration
     */
    public void mark(long duration);

    /**
     * 以列表的方式来传入数据的单位
     *
     * @param param
     * @param tu
     */
    public void mark(List<Long> param, TimeUnit tu);

}
