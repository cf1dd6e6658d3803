/*
 * Numbers call errors 100 to 109, outside the 1 to 38 range of Errors, so a parsed message number
 * matches at most one of the two enums. There is no lookup from number to constant, so callers
 * compare against getCode.
 */
package com.lanlelor.android.raw;

/**
 * Error codes of the call cloud functions, sent as the message of a ParseException with code
 * 141 (Errors.UnhandledError).
 */
public enum VideoCallErrors {
    DataError(100),
    DataError2(101),
    NotAbleToNotifyPro(102),
    NotAbleToNotifyPro2(103),
    NotEnoughBalance(104),
    ProInCall(105),
    ProNotAvailableForCall(106),
    ProNotFound(107),
    UserBalanceNotFound(108),
    UserInCall(109);

    private final int value;

    VideoCallErrors(int value) {
        this.value = value;
    }

    public int getCode() {
        return value;
    }
}
