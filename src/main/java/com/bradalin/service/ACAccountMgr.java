package com.bradalin.service;

import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.cloudservice.VoidCallback;

/**
 * User accounts: registration, verification codes, login and the user's profile.
 */
public interface ACAccountMgr {

    /**
     * Send a verification code to the account (e-mail address or phone number).
     *
     * @param account  e-mail address or phone number
     * @param template code template in the console
     * @param callback callback
     */
    void sendVerifyCode(String account, int template, VoidCallback callback);

    /**
     * Check a verification code sent by {@link #sendVerifyCode}.
     *
     * @param callback gets true when the code is right
     */
    void checkVerifyCode(String account, String verifyCode, PayloadCallback<Boolean> callback);

    /**
     * Check whether an account exists.
     *
     * @param callback gets true when it exists
     */
    void checkExist(String account, PayloadCallback<Boolean> callback);

    /**
     * Register a new account and log it in.
     *
     * @param email      e-mail address, or "" when registering by phone
     * @param phone      phone number, or "" when registering by e-mail
     * @param password   password
     * @param nickName   nick name, may be ""
     * @param verifyCode verification code sent to the account
     * @param callback   callback
     */
    void register(String email, String phone, String password, String nickName, String verifyCode, PayloadCallback<ACUserInfo> callback);

    /**
     * Set a new password with a verification code, and log in with it.
     */
    void resetPassword(String account, String password, String verifyCode, PayloadCallback<ACUserInfo> callback);

    /**
     * Log in.
     */
    void login(String account, String password, PayloadCallback<ACUserInfo> callback);

    /**
     * Whether a user is logged in; checked locally.
     */
    boolean isLogin();

    /**
     * Id of the logged-in user; 0 or less when none.
     */
    long getUserId();

    /**
     * Log out locally.
     */
    void logout();

    /**
     * Get a new access token with the refresh token, synchronously.
     *
     * @throws ACException if the refresh token is no longer valid
     */
    void updateAccessToken() throws ACException;

    /**
     * Get the user's profile, e.g. "nick_name".
     */
    void getUserProfile(PayloadCallback<ACObject> callback);

    /**
     * Change the user's nick name.
     */
    void changeNickName(String nickName, VoidCallback callback);
}
