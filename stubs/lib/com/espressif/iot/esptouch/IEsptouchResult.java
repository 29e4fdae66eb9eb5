/*
 * Stand-in for com.espressif.iot.esptouch.IEsptouchResult (the Espressif ESP-TOUCH library, not
 * served by any registry): the element type of EsptouchTask's results. No member of it is used.
 */
package com.espressif.iot.esptouch;

public interface IEsptouchResult {
}
