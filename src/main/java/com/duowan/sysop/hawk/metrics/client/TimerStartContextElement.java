/*
 * Holds one timer start: a start time, the concrete path of the timer it was forwarded to, and
 * that timer's slot index. A null path and a child index of -1 mark a start with no forwarded
 * child.
 */
package com.duowan.sysop.hawk.metrics.client;

class TimerStartContextElement {

    private long startTime;
    private String concretePath;
    private int childIndex;

    TimerStartContextElement(long startTime, String concretePath, int childIndex)
    {
        this.startTime = startTime;
        this.concretePath = concretePath;
        this.childIndex = childIndex;
    }

    /**
     * Copies all three fields, so the copy is unaffected when the source slot is reused.
     */
    TimerStartContextElement(TimerStartContextElement source)
    {
        this.startTime = source.startTime;
        this.concretePath = source.concretePath;
        this.childIndex = source.childIndex;
    }

    public int getChildIndex() {
        return childIndex;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setConcretePath(String concretePath) {
        this.concretePath = concretePath;
    }

    public void setChildIndex(int childIndex) {
        this.childIndex = childIndex;
    }

    public long getStartTime() {
        return startTime;
    }

    public String getConcretePath() {
        return concretePath;
    }

}
