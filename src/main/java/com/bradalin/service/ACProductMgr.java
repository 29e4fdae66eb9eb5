package com.bradalin.service;

/**
 * Products defined in the console.
 */
public interface ACProductMgr {
}
