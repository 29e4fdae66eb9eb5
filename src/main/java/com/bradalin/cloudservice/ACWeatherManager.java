package com.bradalin.cloudservice;

import com.bradalin.service.ACWeatherMgr;

/**
 * Weather and air quality services.
 */
class ACWeatherManager implements ACWeatherMgr {
}
