package com.bradalin.service;

/**
 * Custom data stored in the cloud.
 */
public interface ACDataMgr {
}
