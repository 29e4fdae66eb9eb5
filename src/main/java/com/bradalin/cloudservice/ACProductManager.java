package com.bradalin.cloudservice;

import com.bradalin.service.ACProductMgr;

/**
 * Products defined in the console.
 */
class ACProductManager implements ACProductMgr {
}
