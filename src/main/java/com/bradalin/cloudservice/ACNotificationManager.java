package com.bradalin.cloudservice;

import com.bradalin.service.ACNotificationMgr;

/**
 * Messages sent to users by the cloud.
 */
class ACNotificationManager implements ACNotificationMgr {
}
