package com.bradalin.cloudservice;

import com.bradalin.service.ACRankingMgr;

/**
 * Ranking services.
 */
class ACRankingManager implements ACRankingMgr {
}
