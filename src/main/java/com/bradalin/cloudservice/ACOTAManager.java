/*
 * Checks for and confirms firmware updates through the OTA service, version 1, with signed calls.
 * Both requests carry the device's sub domain. The check reply is turned into an ACOTAUpgradeInfo,
 * while the confirm reports only success or failure.
 */
package com.bradalin.cloudservice;

import com.bradalin.service.ACMsg;
import com.bradalin.service.ACOTACheckInfo;
import com.bradalin.service.ACOTAMgr;
import com.bradalin.service.ACOTAUpgradeInfo;

/**
 * Firmware updates through the cloud's OTA service.
 */
class ACOTAManager extends ACBaseManager implements ACOTAMgr {

    ACOTAManager() {
        super("zc-ota", 1, false);
    }

    /**
     * The reply holds the device's currentVersion and the targetVersion available for it.
     */
    @Override
    public void checkUpdate(String subDomain, ACOTACheckInfo checkInfo, final PayloadCallback<ACOTAUpgradeInfo> callback) {
        ACMsg msg = ACMsg.getACMsg(subDomain);
        msg.setName("checkUpdate");
        msg.put("deviceId", checkInfo.getDeviceId());
        msg.put("type", checkInfo.getType());
        sendReq(msg, callback, new ACMsgListener() {
            @Override
            public void finish(ACMsg reply) {
                // Both versions are passed through as the reply's strings, with no comparison
                // here.
                callback.success(new ACOTAUpgradeInfo(reply.getString("currentVersion"), reply.getString("targetVersion")));
            }
        });
    }

    @Override
    public void confirmUpdate(String subDomain, long deviceId, String targetVersion, int type, VoidCallback callback) {
        ACMsg msg = ACMsg.getACMsg(subDomain);
        msg.setName("confirmUpdate");
        msg.put("deviceId", deviceId);
        msg.put("targetVersion", targetVersion);
        msg.put("type", type);
        // The update type is sent as given. Only success or failure comes back.
        sendReq(msg, callback);
    }
}
