/*
 * Orders ACObject records by their start_time long, earliest first; Long.compare avoids the
 * overflow that subtracting the values could cause.
 */
package com.brarerex.brarerexX901.utils;

import com.bradalin.service.ACObject;

import java.util.Comparator;

public class OderByTime implements Comparator<ACObject> {

    @Override
    public int compare(ACObject o1, ACObject o2) {
        //按开始时间升序排列
        return Long.compare(o1.getLong("start_time"), o2.getLong("start_time"));
    }
}
