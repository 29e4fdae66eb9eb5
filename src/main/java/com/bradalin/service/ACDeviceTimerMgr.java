package com.bradalin.service;

/**
 * Timer tasks of one device.
 */
public interface ACDeviceTimerMgr {
}
