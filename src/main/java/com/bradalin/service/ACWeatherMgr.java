package com.bradalin.service;

/**
 * Weather and air quality services.
 */
public interface ACWeatherMgr {
}
