package com.bradalin.service;

/**
 * The user an account call logged in, registered or reset.
 */
public class ACUserInfo {

    private final long userId;
    private final String nickName;

    /**
     * Values come from the account call; nothing is checked.
     */
    public ACUserInfo(long userId, String nickName) {
        this.userId = userId;
        this.nickName = nickName;
    }

    public long getUserId() {
        return userId;
    }

    public String getNickName() {
        return nickName;
    }
}
