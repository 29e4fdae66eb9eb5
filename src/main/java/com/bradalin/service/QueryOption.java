package com.bradalin.service;

/**
 * Range of a query of past device data: a time span in milliseconds and the most rows to return.
 */
public class QueryOption {

    private final long startTime;
    private final long endTime;
    private final int limit;

    /**
     * Values are kept as given; nothing here compares start with end or checks the limit.
     */
    public QueryOption(long startTime, long endTime, int limit) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.limit = limit;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public int getLimit() {
        return limit;
    }
}
