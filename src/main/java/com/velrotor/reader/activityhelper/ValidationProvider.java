package com.velrotor.reader.activityhelper;

/**
 * Checks a reader's credentials with a sign-in service.
 */
public interface ValidationProvider {
    ValidationResponse validateUser(String email, String password, String subscriptionNumber, String voucher, String alternativeInput);
}
