package com.bradalin.service;

/**
 * Error reported by the SDK, either raised on the phone or returned by the cloud. The code tells
 * them apart; the message is for logs only.
 */
public class ACException extends Exception {

    /**
     * Unexpected failure inside the SDK: I/O, security or malformed data.
     */
    public static final int INTERNAL_ERROR = 1980;
    /**
     * Arguments rejected before anything was sent.
     */
    public static final int INVALID_PARAMETERS = 1981;
    /**
     * The call needs a logged-in user.
     */
    public static final int NO_LOGIN = 1982;
    /**
     * The phone is not on a Wi-Fi network.
     */
    public static final int NO_WIFI_CONNECTED = 1984;
    /**
     * No local entry matches the request, e.g. a device not found on the local network.
     */
    public static final int ENTRY_EMPTY = 1985;
    /**
     * No network available.
     */
    public static final int NO_NETWORK_AVAILABLE = 1986;
    /**
     * The push connection must be opened first.
     */
    public static final int CONNECTED_FIRST = 1987;
    /**
     * A downloaded file failed its CRC check.
     */
    public static final int CHECK_CRC_FAILURE = 1988;
    /**
     * No answer in time, from the network or from a local device.
     */
    public static final int TIMEOUT = 1993;

    /**
     * Cloud: too many verification codes sent for this account.
     */
    public static final int VERIFY_CODE_LIMIT = 3004;
    /**
     * Cloud: the account does not exist.
     */
    public static final int ACCOUNT_NOT_EXIST = 3501;
    /**
     * Cloud: wrong account or password.
     */
    public static final int PASSWORD_WRONG = 3504;
    /**
     * Cloud: the device is offline.
     */
    public static final int DEVICE_OFFLINE = 3807;

    private final int errorCode;

    public ACException(int errorCode) {
        // The message is then only the code, e.g. "error 1993".
        super("error " + errorCode);
        this.errorCode = errorCode;
    }

    public ACException(int errorCode, String errorMsg) {
        super(errorMsg);
        this.errorCode = errorCode;
    }

    /**
     * @param errorDesc detail sent by the cloud, appended to the message
     */
    public ACException(int errorCode, String errorMsg, String errorDesc) {
        // A null or empty detail leaves the message alone; otherwise "wrong password" with detail
        // "locked" becomes "wrong password (locked)".
        super(errorDesc == null || errorDesc.length() == 0 ? errorMsg : errorMsg + " (" + errorDesc + ")");
        this.errorCode = errorCode;
    }

    public ACException(int errorCode, Throwable cause) {
        // The message is the cause's toString(); a null cause gives a null message.
        super(cause == null ? null : cause.toString(), cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        // Prints the code with the message, so logs show which constant was raised.
        return "ACException{errorCode=" + errorCode + ", message=" + getMessage() + "}";
    }
}
