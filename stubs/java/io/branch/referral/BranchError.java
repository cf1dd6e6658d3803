// Stand-in for the Branch SDK's BranchError (io.branch.referral), written from the app's callers.
package io.branch.referral;

public class BranchError {
    private final String message;
    private final int errorCode;

    public BranchError(String message, int errorCode) {
        // Kept verbatim; the SDK appends code-specific text.
        this.message = message;
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return message;
    }
}
