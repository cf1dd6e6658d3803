/*
 * Maps each business error name to the number the cloud functions send. getCode and code return
 * the same value. The numbers are unique, 1 to 38 plus 141, so a received number matches exactly
 * one constant here.
 */
package com.lanlelor.android.raw;

/**
 * Application error codes of the cloud functions. A business error comes back either as a
 * ParseException with code 141 (SCRIPT_ERROR, the code of UnhandledError) whose message is the
 * number of the error, or as {hasError: true, errorCode: number} in a function's result.
 */
public enum Errors {
    /**
     * 141 is the ParseException code that carries the other numbers, not a business number itself.
     * It lies outside 1 to 38, so it cannot clash with them.
     */
    UnhandledError(141),

    DataError(1),
    // Purchases
    VoicePackageNotFound(2),
    UserBalanceNotFound(3),
    ProfessionalNotFound(4),
    CouldNotCreateCharge(5),
    InsufficientFunds(6),
    /**
     * A different number from VoicePackageNotFound (2), so matching on one does not catch the
     * other.
     */
    VoicePackageNotFound2(7),
    TransactionIdAlreadyExist(8),
    InvalidReceipt(9),
    NotEnoughBalance(10),
    AlreadyBought(11),
    // Tips
    AlreadyTipped(12),
    NotEnoughBalanceTip(13),
    DataErrorTip1(14),
    DataErrorTip2(15),
    DataErrorTip3(16),
    // Account
    LanguageChanged(17),
    ErrorModifyingUserData(18),
    // Professional availability
    HavePendingRequests(19),
    InvalidPro(20),
    NotLoggedIn(21),
    // Campaigns
    CampaignTakenByUserBefore(22),
    CampaignTakenByDeviceBefore(23),
    CampaignNotForThisUser(24),
    CampaignNotFoundOrHasEnded(25),
    // Call me back
    ExistingPendingRequest(26),
    RequestNotFound(27),
    UserNotAvailableToReceiveCall(28),
    ProAlreadyHaveACall(29),
    // Phone verification
    VerificationUnhandledError(30),
    InvalidKey(31),
    ExceededHourlyLimit(32),
    SmsFailed(33),
    VerificationWrongSecret(34),
    VerificationNotFound(35),
    CallAlreadyInitiated(36),
    InvalidCode(37),
    VerificationNotAllowed(38);

    /**
     * Fixed per constant by the constructor. The cloud functions compare against this number, so
     * it must not be renumbered.
     */
    private final int value;

    Errors(int value) {
        this.value = value;
    }

    public int getCode() {
        return value;
    }

    /**
     * Alias of getCode, returning the same number.
     */
    public int code() {
        return value;
    }
}
