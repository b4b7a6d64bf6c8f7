package com.duowan.sysop.hawk.metrics.client2;

/**
 * Trace codes: 0-9 error, 10-19 info, 20-29 internal; 9999 codes log only their first appearance.
 */
enum TrCode {
    TooManyThread(9999, false),
    NoMoreScheme(9999, false),
    TooManyMetrics(9999, false),
    IllegalArgument(2, true),
    NullMetrics(2),
    NullProtocol(2),
    NullMetricsValue(2),     
    IllegalSchemeName(3),
    IllegalMetricsName(3),
    AtMostOneBind(2),
    OneName2OneType(2),
    err1(1),
    BufferOverflow(22),
    MsgCorrupt(23),
    StringTruncated(23),
    MAX(0);

    /**
     * from 0-9 means error, 10-19 means info, 20-29
     * means internal info
     */
    final int code;
    /**
     * if false, first appearance will be logged only. otherwise every appearance
     * will be logged.
     */
    final boolean multiPlace;

    TrCode(int code) {
        this(code, true);
    }

    TrCode(int code, boolean multiPlace) {
        this.code = code;
        this.multiPlace = multiPlace;
    }

    /**
     * Always false; no code is treated as a warning.
     */
    static boolean isWarn(int code) {
        return false;
    }

    /**
     * remembers the hash in a small ring buffer.
     * @return false if the hash is already recorded
     */
    boolean add(int hash) {
        // Linear scan of all 8 slots; unused slots hold 0, so a hash of 0 counts as already
        // recorded.
        for (int i=0; i<hm.length; i++){
            if (hm[i] == hash){
                return false;
            }
        }

        // Overwrites the oldest slot once full; hmlen wraps 0..7.
        hm[hmlen++] = hash;
        hmlen %= hm.length;
        return true;
    }

    final int[] hm = new int[8];
    int hmlen = 0;

    long lastLogTime;
    int lastCount;
}
