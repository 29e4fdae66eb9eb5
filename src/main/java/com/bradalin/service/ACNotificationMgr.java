package com.bradalin.service;

/**
 * Messages sent to users by the cloud.
 */
public interface ACNotificationMgr {
}
