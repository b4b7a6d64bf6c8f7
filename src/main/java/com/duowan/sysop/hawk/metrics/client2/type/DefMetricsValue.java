/*
 * Per-key value behind the default model, recording call counts, processing times, return codes
 * and success and failure tallies. Every series is kept in two slots. Mark methods write into the
 * slot chosen by the group's ridx, and periodic collection reads the slot chosen by widx, with
 * DefMetricsGroup swapping the two. A bit mask per slot records which series have seen data. The
 * requested topic name picks the series that one collection returns.
 */
package com.duowan.sysop.hawk.metrics.client2.type;

import com.duowan.sysop.hawk.metrics.client2.MetricsData;
import com.duowan.sysop.hawk.metrics.client2.MetricsGroup;
import com.duowan.sysop.hawk.metrics.client2.MetricsValue;
import com.duowan.sysop.hawk.metrics.client2.Schema;
import com.duowan.sysop.hawk.metrics.client2.TimeoutPoint;
import com.duowan.sysop.hawk.metrics.client2.TopicProtocol;
import com.duowan.sysop.hawk.metrics.client2.attribute.Attribute;

public class DefMetricsValue extends MetricsValue {
    /**
     * Topic names matched in getPeriodicDiffData; the first five, except rcode, recv and send, are
     * also registered by addSuccessRate.
     */
    static final String TopicProcTime = "proc_time";
    static final String TopicRetCode = "retcode";
    static final String TopicRCode = "rcode";
    static final String TopicProcCount = "proc_count";
    static final String TopicBizSuccess = "biz_success";
    static final String TopicBizFailed = "biz_failed";
    static final String TopicRecv = "recv";
    static final String TopicSend = "send";

    /**
     * SuccessRate and success_rate both select the rate data; TopicDefault has the same text as
     * TopicSuccessRate.
     */
    static final String TopicSuccessRate = "SuccessRate";
    static final String TopicSuccessRate2 = "success_rate";

    static final String TopicDefault = "SuccessRate";
    /**
     * Bits for atomicUpdate and metrics_flag. 1, 2, 4 and 8 say which inputs a call carries, while
     * 16, 32 and 64 mark the derived rate and business counters. Example: markDurationAndCode
     * passes 4|8|1 = 13.
     */
    static final int F_PROC_COUNT = 1;
    static final int F_PROC_TIME_NANO = 2;

    static final int F_RCODE = 4;
    static final int F_PROC_TIME = 8;


    static final int F_SUCCESS_RATE = 1 << 4;

    static final int F_BIZ_SUCCESS = 1 << 5;

    static final int F_BIZ_FAILED = 1 << 6;

    /**
     * Supplies the slot indices, histogram scale and success codes; when null, every update method
     * returns without recording.
     */
    protected final DefMetricsGroup group;

    /**
     * Each two-element array is indexed by slot: writers use group.ridx & 1 and collection uses
     * group.widx & 1.
     */
    long[] proc_count;

    long[] biz_success;

    long[] biz_failed;

    HistogramData[] proctimeData;
    RetCodeData[] rcodeData;
    SuccessRateData[] rateData;
    /**
     * Per-slot mask of series that have received data. Bits are only ever set, and collection
     * copies a slot's bits into the other slot, so once a series is marked, collection keeps
     * returning data for it in later periods.
     */
    int[] metrics_flag;

    /**
     * Each slot gets its own histogram, return-code and rate objects, so writes to one slot never
     * touch what is read from the other. The constructor reads group.scale, so it needs a non-null
     * group.
     */
    DefMetricsValue(DefMetricsGroup group, Attribute attr) {
        super(attr);
        this.group = group;
        proc_count = new long[2];
        biz_success = new long[2];
        biz_failed = new long[2];
        proctimeData = new HistogramData[2];
        proctimeData[0] = new HistogramData(group.scale);
        proctimeData[1] = new HistogramData(group.scale);
        rcodeData = new RetCodeData[2];
        rcodeData[0] = new RetCodeData();
        rcodeData[1] = new RetCodeData();
        rateData = new SuccessRateData[2];
        rateData[0] = new SuccessRateData();
        rateData[1] = new SuccessRateData();
        metrics_flag = new int[2];
    }

    /**
     * 打点成功率时调用的方法
     * @param code
     */
    public void markCodeNoCount(int code){
        // Records only the return code and its outcome, leaving proc_count alone. The -1 duration
        // is ignored because no time bit is set.
        atomicUpdate(F_RCODE, -1, Integer.toString(code));
    }

    /**
     * 打点成功率时调用的方法
     * @param code
     */
    public void markCodeNoCount(String code){
        atomicUpdate(F_RCODE, -1, code);
    }

    /**
     * 打点成功率时调用的方法
     * @param code
     */
    public void markCodeNoCount(int code, boolean isSuccessCode){
        // Same, but the caller states success instead of the group's set deciding it.
        atomicUpdate(F_RCODE, -1, Integer.toString(code), isSuccessCode);
    }
    /**
     * 打点成功率时调用的方法
     * @param code
     */
    public void markCodeNoCount(String code, boolean isSuccessCode){
        atomicUpdate(F_RCODE, -1, code, isSuccessCode);
    }


    /**
     * Adds a duration through HistogramData.mark without counting a call; the null code keeps the
     * return-code branch skipped.
     */
    public void markDurationNoCount(long duration) {
        atomicUpdate(F_PROC_TIME, duration, null, false);
    }

    public void markNanoDurationNoCount(long duration) {
        atomicUpdate(F_PROC_TIME_NANO, duration, null, false);
    }
    /**
     * These variants also set F_PROC_COUNT, so each call adds one to the call count alongside
     * whatever else it records.
     */
    public void markCode(int code) {
        atomicUpdate((F_RCODE | F_PROC_COUNT), -1, Integer.toString(code));
    }

    public void markCode(String code) {
        atomicUpdate((F_RCODE | F_PROC_COUNT), -1, code);
    }

    public void markCode(int code, boolean isSuccessCode) {
        atomicUpdate((F_RCODE | F_PROC_COUNT), -1, Integer.toString(code), isSuccessCode);
    }

    public void markCode(String code, boolean isSuccessCode) {
        atomicUpdate((F_RCODE | F_PROC_COUNT), -1, code, isSuccessCode);
    }

    public void markDuration(long duration) {
        atomicUpdate((F_PROC_TIME | F_PROC_COUNT), duration, null, false);
    }

    public void markNanoDuration(long duration) {
        atomicUpdate((F_PROC_TIME_NANO | F_PROC_COUNT), duration, null, false);
    }

    /**
     * Time, code and one call are applied in a single locked update, so the three series land in
     * the same slot.
     */
    public void markDurationAndCode(long duration, String code) {
        atomicUpdate(F_RCODE | F_PROC_TIME | F_PROC_COUNT, duration, code);
    }
    public void markDurationAndCode(long duration, int code) {
        atomicUpdate(F_RCODE | F_PROC_TIME | F_PROC_COUNT, duration, Integer.toString(code));
    }

    public void markNanoDurationAndCode(long duration, String code) {
        atomicUpdate(F_RCODE | F_PROC_TIME_NANO | F_PROC_COUNT, duration, code);
    }

    public void markNanoDurationAndCode(long duration, int code) {
        atomicUpdate(F_RCODE | F_PROC_TIME_NANO | F_PROC_COUNT, duration, Integer.toString(code));
    }
    public void markDurationAndCode(long duration, String code, boolean isSuccessCode) {
        atomicUpdate(F_RCODE | F_PROC_TIME | F_PROC_COUNT, duration, code, isSuccessCode);
    }
    public void markDurationAndCode(long duration, int code, boolean isSuccessCode) {
        atomicUpdate(F_RCODE | F_PROC_TIME | F_PROC_COUNT, duration, Integer.toString(code), isSuccessCode);
    }

    public void markNanoDurationAndCode(long duration, String code, boolean isSuccessCode) {
        atomicUpdate(F_RCODE | F_PROC_TIME_NANO | F_PROC_COUNT, duration, code, isSuccessCode);
    }

    public void markNanoDurationAndCode(long duration, int code, boolean isSuccessCode) {
        atomicUpdate(F_RCODE | F_PROC_TIME_NANO | F_PROC_COUNT, duration, Integer.toString(code), isSuccessCode);
    }
    /**
     * 统计成功率的打点方法,如果返回码类型为字符串，默认其返回码是success返回码的规则，跟group中声明的一致
     * @param code
     */
    void atomicUpdate(int flag,long duration, String code) {
        if (group == null) {
            return;
        }
        // The success set is consulted only after the null-group check, so a null group never
        // reaches isSuccessCode.
        atomicUpdate(flag, duration, code, group.isSuccessCode(code));
    }

    /**
     * Example: flag 13 with a code the group lists as success adds 1 to proc_count, marks the
     * histogram, records the code, and adds 1 to total, success and biz_success.
     */
    void atomicUpdate(int flag, long duration, String code, boolean isSuccess) {
        if (group == null) {
            return;
        }

        synchronized (group) {
            // Reading ridx inside the group lock means the swap in prepareSerialization cannot
            // move the slot mid-update.
            int idx = group.ridx & 1;
            if ((flag & F_PROC_COUNT) == F_PROC_COUNT) {
                proc_count[idx]++;
                metrics_flag[idx] |= F_PROC_COUNT;
            }

            if ((flag & F_PROC_TIME_NANO) == F_PROC_TIME_NANO) {
                proctimeData[idx].markNano(duration);
                metrics_flag[idx] |= F_PROC_TIME_NANO;
            }

            if ((flag & F_PROC_TIME) == F_PROC_TIME) {
                proctimeData[idx].mark(duration);
                metrics_flag[idx] |= F_PROC_TIME;
            }

            // A null code skips this branch even with F_RCODE set, so nothing is tallied and no
            // rate bits are set.
            if ((flag & F_RCODE) == F_RCODE && code != null) {
                metrics_flag[idx] |= F_RCODE;
                // A return code also feeds the rate and business counters, so all their bits are
                // set together.
                metrics_flag[idx] |= F_SUCCESS_RATE;
                metrics_flag[idx] |= (F_BIZ_SUCCESS|F_BIZ_FAILED);
                rcodeData[idx].mark(code, isSuccess);
                rateData[idx].total++;
                if (isSuccess) {
                    rateData[idx].success++;
                    biz_success[idx]++;
                } else {
                    rateData[idx].failed++;
                    biz_failed[idx]++;
                }
            }
        }
    }


    /**
     * 更新成功率及成功、失败计数
     */
    void updateSuccessFail(int flag, int success, int fail) {
        if (group == null) {
            return;
        }

        synchronized (group) {
            int idx = group.ridx & 1;
            if ((flag & F_PROC_COUNT) == F_PROC_COUNT){
                proc_count[idx]++;
                metrics_flag[idx] |= F_PROC_COUNT;
            }
            metrics_flag[idx] |= F_SUCCESS_RATE;
            metrics_flag[idx] |= (F_BIZ_SUCCESS|F_BIZ_FAILED);
            // Example: success 3 and fail 2 add 5 to total, 3 to success and biz_success, and 2 to
            // failed and biz_failed. proc_count rises by one only when F_PROC_COUNT is passed,
            // whatever the batch size.
            rateData[idx].total += success+fail;
            rateData[idx].success += success;
            rateData[idx].failed += fail;
            biz_success[idx] += success;
            biz_failed[idx] += fail;
        }
    }

    /**
     * Adds count calls at once and sets the proc_count bit, even when count is zero.
     */
    void updateProccount(int count){
        if (group == null) {
            return;
        }

        synchronized (group) {
            int idx = group.ridx & 1;
            metrics_flag[idx] |= F_PROC_COUNT;
            proc_count[idx] += count;
        }
    }

    /**
     * Returns one topic's data from the read slot, or null when that topic's bit is clear.
     * Counters are copied into fresh Counter objects and their slot is zeroed. Histogram,
     * return-code and rate objects are returned themselves.
     */
    @Override
    protected MetricsData getPeriodicDiffData(TimeoutPoint tmo, TopicProtocol tp, String key, MetricsGroup group) {
        int idx = this.group.widx & 1;
        int flag = 0;

        synchronized (group) {
            flag = metrics_flag[idx];
            // Copies this slot's bits into the write slot, so series seen now are still returned
            // after the next swap even without new marks.
            metrics_flag[idx ^ 1] |= flag;
            MetricsData data = null;
            // The one-pass loop lets a matched topic break out. The first two checks fall through,
            // which has no effect because one topic string matches at most one check.
            do {
                if (DefMetricsValue.TopicProcCount.equals(tp.getTopic()) && (flag & F_PROC_COUNT) != 0) {
                    Counter c = new Counter();
                    c.delta = proc_count[idx];
                    data = c;
                    proc_count[idx] = 0;
                }

                if (DefMetricsValue.TopicBizSuccess.equals(tp.getTopic()) && (flag & F_BIZ_SUCCESS) != 0) {
                    Counter c = new Counter();
                    c.delta = biz_success[idx];
                    data = c;
                    biz_success[idx] = 0;
                }

                if (DefMetricsValue.TopicBizFailed.equals(tp.getTopic()) && (flag & F_BIZ_FAILED) != 0) {
                    Counter c = new Counter();
                    c.delta = biz_failed[idx];
                    data = c;
                    biz_failed[idx] = 0;
                    break;
                }

                if (DefMetricsValue.TopicProcTime.equals(tp.getTopic()) && (flag & (F_PROC_TIME | F_PROC_TIME_NANO)) != 0) {
                    data = proctimeData[idx];
                    break;
                }

                if (DefMetricsValue.TopicRetCode.equals(tp.getTopic()) && (flag & F_RCODE) != 0) {
                    data = rcodeData[idx];
                    break;
                }

                if (DefMetricsValue.TopicSuccessRate.equals(tp.getTopic()) && (flag & F_SUCCESS_RATE) != 0) {
                    data = rateData[idx];
                    break;
                }

                if (DefMetricsValue.TopicSuccessRate2.equals(tp.getTopic()) && (flag & F_SUCCESS_RATE) != 0) {
                    data = rateData[idx];
                    break;
                }

            } while (false);

            // On an initial or repeated timeout point the period's data is discarded: it is reset
            // and null is returned.
            if (data != null) {
                if (tmo.isInitial() || tmo.isRepeated()) {
                    data.reset();
                    return null;
                }
            }
            return data;
        }
    }

    /**
     * Registers this same value in the group's schema under five companion topics that share the
     * caller's protocol and dimension description, so one value serves them all. Does nothing when
     * the group or its schema is null.
     */
    void addSuccessRate(TopicProtocol tp, String key, DefMetricsGroup group) {
        if (group == null || group.schema == null) {
            return;
        }

        Schema schema = group.schema;
        schema.put(new TopicProtocol(TopicProcTime, tp.getProto(), tp.getDimDescription()), key, this, group);
        schema.put(new TopicProtocol(TopicRetCode, tp.getProto(), tp.getDimDescription()), key, this, group);
        schema.put(new TopicProtocol(TopicProcCount, tp.getProto(), tp.getDimDescription()), key, this, group);
        schema.put(new TopicProtocol(TopicBizFailed, tp.getProto(), tp.getDimDescription()), key, this, group);
        schema.put(new TopicProtocol(TopicBizSuccess, tp.getProto(), tp.getDimDescription()), key, this, group);
    }

    /**
     * Always passes F_PROC_COUNT, so each call counts as one call whatever the batch sizes; a null
     * value is ignored.
     */
    public static void updateSuccessFail(DefMetricsValue val, int success, int fail) {
        if (val != null) {
            val.updateSuccessFail(F_PROC_COUNT, success, fail);
        }
    }

    /**
     * Forwards to updateProccount; a null value is ignored.
     */
    public static void updateProccount(DefMetricsValue val, int count) {
        if (val != null) {
            val.updateProccount(count);
        }
    }
}
