package com.bradalin.service;

/**
 * Ranking services.
 */
public interface ACRankingMgr {
}
