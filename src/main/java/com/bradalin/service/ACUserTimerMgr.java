package com.bradalin.service;

/**
 * Timer tasks of the user.
 */
public interface ACUserTimerMgr {
}
