package com.bradalin.service;

/**
 * Querying and modifying the user's devices.
 */
public interface ACDeviceMgr {
}
