package com.bradalin.common;

import com.bradalin.service.ACDeviceFind;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * State shared across the SDK.
 */
public class ACConstant {

    /**
     * Devices last found on the local network. Written by the search and by device reports from
     * other threads, hence a copy-on-write list.
     */
    public static List<ACDeviceFind> deviceFinds = new CopyOnWriteArrayList<>();
}
