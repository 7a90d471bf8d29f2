/*
 * Stores and reads the reader's login details as four string preferences plus a success flag, each
 * under a fixed key through ReaderPreferenceUtilities. The getters read one key each, while
 * setCredentials writes all four details together.
 */
package com.velrotor.reader.utilities;

import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;

/**
 * The reader's credentials, kept in the preferences; "" when none are stored.
 */
public class User {
    private static final String KEY_USERNAME = "com.velrotor.reader.user.username";
    private static final String KEY_PASSWORD = "com.velrotor.reader.user.password";
    private static final String KEY_SUBSCRIPTION_NUMBER = "com.velrotor.reader.user.subscription_number";
    private static final String KEY_VOUCHER = "com.velrotor.reader.user.voucher";
    private static final String KEY_USED_WITH_SUCCESS = "com.velrotor.reader.user.used_with_success";

    public static String getUsername() {
        return ReaderPreferenceUtilities.getPreferencesString(KEY_USERNAME);
    }

    public static String getPassword() {
        return ReaderPreferenceUtilities.getPreferencesString(KEY_PASSWORD);
    }

    public static String getSubscriptionNumber() {
        return ReaderPreferenceUtilities.getPreferencesString(KEY_SUBSCRIPTION_NUMBER);
    }

    public static String getVoucher() {
        return ReaderPreferenceUtilities.getPreferencesString(KEY_VOUCHER);
    }

    /**
     * Writes all four keys on every call, one after the other, so a caller changing only one field
     * must pass the current values of the other three.
     */
    public static void setCredentials(String username, String password, String subscriptionNumber, String voucher) {
        ReaderPreferenceUtilities.setPreferenceValue(KEY_USERNAME, username);
        ReaderPreferenceUtilities.setPreferenceValue(KEY_PASSWORD, password);
        ReaderPreferenceUtilities.setPreferenceValue(KEY_SUBSCRIPTION_NUMBER, subscriptionNumber);
        ReaderPreferenceUtilities.setPreferenceValue(KEY_VOUCHER, voucher);
    }

    /**
     * The flag has its own key and is written apart from the credentials, so saving new
     * credentials leaves it as it was. It goes through applyPreferenceValue, not the
     * setPreferenceValue used for the credentials.
     */
    public static void setCredentialsBeenUsedWithSuccess(boolean success) {
        ReaderPreferenceUtilities.applyPreferenceValue(KEY_USED_WITH_SUCCESS, success);
    }
}
