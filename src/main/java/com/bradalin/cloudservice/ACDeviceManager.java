package com.bradalin.cloudservice;

import com.bradalin.service.ACDeviceMgr;

/**
 * Querying and modifying the user's devices.
 */
class ACDeviceManager implements ACDeviceMgr {
}
