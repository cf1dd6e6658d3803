// Stand-in for the OpenTok Android SDK's OpentokError (com.opentok.android), written from the
// app's callers: an error code and a message.
package com.opentok.android;

public class OpentokError {

    public enum ErrorCode {
        InvalidSessionId(1005),
        SessionDisconnected(1010),
        SubscriberFailed(1600);

        private final int code;

        ErrorCode(int code) {
            this.code = code;
        }

        public int getErrorCode() {
            return code;
        }
    }

    private final ErrorCode errorCode;
    private final String message;

    OpentokError(ErrorCode errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
