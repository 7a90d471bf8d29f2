/*
 * Each run picks the provider through AuthenticateFactory, so the provider in force when the task
 * runs is the one used. A successful answer sets the shared User success flag before the callback
 * sees it. As an AsyncTask, an instance can be executed only once.
 */
package com.velrotor.reader.activityhelper;

import android.os.AsyncTask;

import com.velrotor.reader.model.content.parsers.AuthenticateResponse;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.User;

import java.io.IOException;

/**
 * Asks the authentication provider in force whether the user may read a catalog, in the
 * background, and hands the answer to the callback on the main thread. A failed request gives
 * a response carrying its error.
 */
public class AuthenticateUser extends AsyncTask<Void, Void, AuthenticateResponse> {
    private final static String TAG = AuthenticateUser.class.getSimpleName();

    private final String mCustomer;
    private final int mCatalog;
    private final String mEmail;
    private final String mPassword;
    private final String mSubscriptionNumber;
    private final String mVoucher;
    private final AuthenticateUserResponse mResponseCallback;

    public interface AuthenticateUserResponse {
        public void onResponse(AuthenticateResponse response);
    }

    public AuthenticateUser(String customer, int catalog, String email, String password, String subscriptionNumber,
            String voucher, AuthenticateUserResponse responseCallback) {
        mCustomer = customer;
        mCatalog = catalog;
        mEmail = email;
        mPassword = password;
        mSubscriptionNumber = subscriptionNumber;
        mVoucher = voucher;
        mResponseCallback = responseCallback;
    }

    @Override
    protected AuthenticateResponse doInBackground(Void... params) {
        AuthenticateResponse response;
        try {
            // The two trailing empty strings fill the provider's remaining parameters.
            response = AuthenticateFactory.getAuthenticationProvider().authenticate(mCustomer, mCatalog,
                    mEmail, mPassword, mSubscriptionNumber, mVoucher, "", "");
        } catch (IOException ex) {
            L.e(TAG, ex.getMessage(), ex);
            // String.valueOf turns a null exception message into "null", so the failure still
            // carries a non-null error and is not mistaken for success.
            response = new AuthenticateResponse(String.valueOf(ex.getMessage()));
        }
        // A null response from the provider sets no flag, and the callback then receives null.
        if (response != null && response.getError() == null) {
            User.setCredentialsBeenUsedWithSuccess(true);
        }
        return response;
    }

    @Override
    protected void onPostExecute(AuthenticateResponse response) {
        // The callback is optional; without one the answer is dropped.
        if (mResponseCallback != null) {
            mResponseCallback.onResponse(response);
        }
    }
}
