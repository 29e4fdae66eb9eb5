package com.bradalin.cloudservice;

import com.bradalin.service.ACMsg;
import com.bradalin.service.QueryOption;

/**
 * Query of a device's past properties within a time range.
 */
class ScanQueryParameter extends ACMsg {

    /**
     * The range and limit are read from option once, here. option must not be null.
     */
    ScanQueryParameter(long deviceId, QueryOption option) {
        put("deviceId", deviceId);
        put("startTime", option.getStartTime());
        put("endTime", option.getEndTime());
        put("limit", option.getLimit());
    }
}
