/*
 * An immutable result of ValidationProvider.validateUser. It holds whether access was granted, the
 * service's message and reason, and a status telling whether an answer arrived at all.
 */
package com.velrotor.reader.activityhelper;

public class ValidationResponse {

    /** NONE: the service answered; otherwise what kept the answer from arriving or being read. */
    public enum ValidationStatus {
        NONE, NETWORK_ERROR, IO_ERROR, JSON_ERROR
    }

    private final boolean mAccessGranted;
    private final String mMessage;
    private final String mReason;
    private final ValidationStatus mStatus;

    public ValidationResponse(boolean accessGranted, String message, String reason, ValidationStatus status) {
        mAccessGranted = accessGranted;
        mMessage = message;
        mReason = reason;
        mStatus = status;
    }

    public boolean isValidationSucceeded() {
        return mAccessGranted;
    }

    public String getMessage() {
        return mMessage;
    }

    public String getReason() {
        return mReason;
    }

    public ValidationStatus getStatus() {
        return mStatus;
    }

    @Override
    public String toString() {
        // Puts all four fields on one line, for logging.
        return "granted=" + mAccessGranted + " status=" + mStatus + " reason=" + mReason + " message=" + mMessage;
    }
}
