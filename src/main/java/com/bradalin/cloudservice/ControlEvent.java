package com.bradalin.cloudservice;

import com.bradalin.service.ACDeviceMsg;

import org.json.JSONException;

/**
 * Event of one message sent to a device.
 */
class ControlEvent extends ACEvent {

    /**
     * @param mode             how the message goes, e.g. "LAN"
     * @param subDomain        sub domain of the device, may be null
     * @param physicalDeviceId physical id of the device
     * @param msg              the message sent
     */
    ControlEvent(String mode, String subDomain, String physicalDeviceId, ACDeviceMsg msg) {
        super("apm_app_control", mode, null);
        try {
            // JSONObject.put with a null value removes the key, so a null subDomain leaves
            // sub_domain out.
            data.put("sub_domain", subDomain);
            data.put("physical_device_id", physicalDeviceId);
            data.put("msg_code", msg.getCode());
        } catch (JSONException e) {
            // A failed put is only logged, and the event keeps the fields set before it.
            e.printStackTrace();
        }
    }
}
