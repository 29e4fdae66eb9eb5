/*
 * Calls the account service for verification codes, registration, login, password reset, profile
 * and nickname. Each call is sent off the calling thread through sendReq, except the token
 * refresh, which runs on the caller's thread. Replies that sign a user in pass through one
 * listener. It writes the user id and then the four token values to preferences before the
 * caller's success runs. isLogin and getUserId read the stored id, and logout only deletes the
 * stored values without telling the service.
 */
package com.bradalin.cloudservice;

import com.bradalin.common.ACConfiguration;
import com.bradalin.service.ACAccountMgr;
import com.bradalin.service.ACException;
import com.bradalin.service.ACMsg;
import com.bradalin.service.ACObject;
import com.bradalin.service.ACUserInfo;
import com.bradalin.utils.PreferencesUtils;

/**
 * Accounts through the cloud's account service. Login, registration and password reset store the
 * user id and tokens in the SDK's preferences, where the signature and the service calls read
 * them; logout removes them.
 */
class ACAccountManager extends ACBaseManager implements ACAccountMgr {

    /**
     * Service name, then the preference keys under which the signed-in user's id, tokens and their
     * expiry times are kept.
     */
    private static final String SERVICE = "zc-account";
    private static final String USER_ID = "ablecloud_private_userId";
    private static final String TOKEN = "ablecloud_private_token";
    private static final String TOKEN_EXPIRE = "ablecloud_private_token_expire";
    private static final String REFRESH_TOKEN = "ablecloud_private_refresh_token";
    // Spelled as ACPushManager reads it.
    private static final String REFRESH_TOKEN_EXPIRE = "ablecloud_private_fefresh_token_expire";

    ACAccountManager() {
        // Version 1 and signed calls, so sendReq leaves the message's context as it is.
        super(SERVICE, 1, false);
    }

    @Override
    public void sendVerifyCode(String account, int template, VoidCallback callback) {
        ACMsg msg = new ACMsg();
        msg.setName("sendVerifyCode");
        msg.put("account", account);
        msg.put("template", template);
        // Success is reported for any successful reply, since the reply holds nothing the caller
        // needs.
        sendReq(msg, callback);
    }

    @Override
    public void checkVerifyCode(String account, String verifyCode, final PayloadCallback<Boolean> callback) {
        ACMsg msg = new ACMsg();
        msg.setName("checkVerifyCode");
        msg.put("account", account);
        msg.put("verifyCode", verifyCode);
        sendReq(msg, callback, new ACMsgListener() {
            @Override
            public void finish(ACMsg reply) {
                // A successful call can still report an invalid code: the boolean comes from the
                // reply's valid field.
                callback.success(reply.getBoolean("valid"));
            }
        });
    }

    @Override
    public void checkExist(String account, final PayloadCallback<Boolean> callback) {
        ACMsg msg = new ACMsg();
        msg.setName("checkExist");
        msg.put("account", account);
        sendReq(msg, callback, new ACMsgListener() {
            @Override
            public void finish(ACMsg reply) {
                callback.success(reply.getBoolean("exist"));
            }
        });
    }

    @Override
    public void register(String email, String phone, String password, String nickName, String verifyCode, PayloadCallback<ACUserInfo> callback) {
        ACMsg msg = new ACMsg();
        msg.setName("register");
        msg.put("email", email);
        msg.put("phone", phone);
        msg.put("password", password);
        msg.put("nickName", nickName);
        msg.put("verifyCode", verifyCode);
        // Success leaves the new user signed in, the same as login, because the shared login
        // listener stores the id and tokens.
        sendReq(msg, callback, loginListener(callback));
    }

    @Override
    public void resetPassword(String account, String password, String verifyCode, PayloadCallback<ACUserInfo> callback) {
        ACMsg msg = new ACMsg();
        msg.setName("resetPassword");
        msg.put("account", account);
        msg.put("password", password);
        msg.put("verifyCode", verifyCode);
        // A successful reset also signs the user in, with the id and tokens from the reply.
        sendReq(msg, callback, loginListener(callback));
    }

    @Override
    public void login(String account, String password, PayloadCallback<ACUserInfo> callback) {
        ACMsg msg = new ACMsg();
        msg.setName("login");
        msg.put("account", account);
        msg.put("password", password);
        sendReq(msg, callback, loginListener(callback));
    }

    @Override
    public boolean isLogin() {
        // With no stored id, the default 0 makes this false. After logout the id key is gone, so
        // it is false again.
        return getUserId() > 0;
    }

    @Override
    public long getUserId() {
        return PreferencesUtils.getLong(AC.context, USER_ID, 0);
    }

    @Override
    public void logout() {
        // Only local: no request reaches the service, and any tokens issued stay valid there until
        // they expire.
        PreferencesUtils.remove(AC.context, USER_ID);
        PreferencesUtils.remove(AC.context, TOKEN);
        PreferencesUtils.remove(AC.context, TOKEN_EXPIRE);
        PreferencesUtils.remove(AC.context, REFRESH_TOKEN);
        PreferencesUtils.remove(AC.context, REFRESH_TOKEN_EXPIRE);
    }

    @Override
    public void updateAccessToken() throws ACException {
        ACMsg msg = new ACMsg();
        msg.setName("updateAccessToken");
        // Without a stored refresh token the request carries an empty string.
        msg.put("refreshToken", PreferencesUtils.getString(AC.context, REFRESH_TOKEN, ""));
        // send() runs on the calling thread with no callbacks. Any ACException from it reaches the
        // caller, and the stored tokens change only after a successful reply. The user id is not
        // touched.
        saveTokens(new ACServiceClient(SERVICE, 1, ACConfiguration.getRouterAddr(), msg, null, null).send());
    }

    @Override
    public void getUserProfile(final PayloadCallback<ACObject> callback) {
        ACMsg msg = new ACMsg();
        msg.setName("getUserProfile");
        sendReq(msg, callback, new ACMsgListener() {
            @Override
            public void finish(ACMsg reply) {
                // The whole reply is handed over as the profile object.
                callback.success(reply);
            }
        });
    }

    @Override
    public void changeNickName(String nickName, VoidCallback callback) {
        ACMsg msg = new ACMsg();
        msg.setName("changeNickName");
        msg.put("nickName", nickName);
        sendReq(msg, callback);
    }

    /**
     * A login reply holds userId, nickName and the tokens with their expiry times (ms since the
     * epoch).
     */
    private ACMsgListener loginListener(final PayloadCallback<ACUserInfo> callback) {
        return new ACMsgListener() {
            @Override
            public void finish(ACMsg reply) {
                // The id is stored before the callback runs, so code in success already sees
                // isLogin true.
                PreferencesUtils.putLong(AC.context, USER_ID, reply.getLong("userId"));
                saveTokens(reply);
                callback.success(new ACUserInfo(reply.getLong("userId"), reply.getString("nickName")));
            }
        };
    }

    private void saveTokens(ACMsg reply) {
        // Overwrites all four token values. Used for login-type replies and for token refresh.
        PreferencesUtils.putString(AC.context, TOKEN, reply.getString("token"));
        PreferencesUtils.putLong(AC.context, TOKEN_EXPIRE, reply.getLong("tokenExpire"));
        PreferencesUtils.putString(AC.context, REFRESH_TOKEN, reply.getString("refreshToken"));
        PreferencesUtils.putLong(AC.context, REFRESH_TOKEN_EXPIRE, reply.getLong("refreshTokenExpire"));
    }
}
