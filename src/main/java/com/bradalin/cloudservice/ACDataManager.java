package com.bradalin.cloudservice;

import com.bradalin.service.ACDataMgr;

/**
 * Custom data stored in the cloud.
 */
class ACDataManager implements ACDataMgr {
}
