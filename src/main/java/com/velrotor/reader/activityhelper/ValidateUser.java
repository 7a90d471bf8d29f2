/*
 * An AsyncTask that checks the user's credentials off the main thread. It passes the
 * ValidationResponse to an optional callback on the UI thread in onPostExecute.
 */
package com.velrotor.reader.activityhelper;

import android.net.Uri;
import android.os.AsyncTask;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.User;

public class ValidateUser extends AsyncTask<Void, Void, ValidationResponse> {
    private final static String TAG = ValidateUser.class.getSimpleName();

    private final String mEmail;
    private final String mPassword;
    private final String mSubscriptionNumber;
    private final String mVoucher;
    private final ValidateUserResponse mResponseCallback;

    public interface ValidateUserResponse {
        public void onResponse(ValidationResponse validationResponse);
    }

    public ValidateUser(String email, String password, String subscriptionNumber, String voucher, ValidateUserResponse responseCallback) {
        mEmail = email;
        mPassword = password;
        mSubscriptionNumber = subscriptionNumber;
        mVoucher = voucher;
        mResponseCallback = responseCallback;
    }

    @Override
    protected ValidationResponse doInBackground(Void... params) {
        // The success flag is cleared before validation starts, so it stays false while this task
        // is running.
        User.setCredentialsBeenUsedWithSuccess(false);
        ValidationResponse validationResponse;
        // When use_validate_user is false, access is granted without any network call, with empty
        // message and reason.
        if (!Application.getVR().getBoolean(R.bool.use_validate_user)) {
            validationResponse = new ValidationResponse(true, "", "", ValidationResponse.ValidationStatus.NONE);
        } else {
            // Each value is percent-encoded because the provider inserts it straight into a URL.
            // The alternative input is passed as "", so composeExtra still applies its template
            // when one is configured.
            String email = Uri.encode(mEmail);
            String password = Uri.encode(mPassword);
            String subscriptionNumber = Uri.encode(mSubscriptionNumber);
            String voucher = Uri.encode(mVoucher);

            validationResponse = ValidateFactory.getValidationProvider().validateUser(email, password, subscriptionNumber, voucher, "");
            L.d(TAG, "Validation response: " + validationResponse);
        }

        return validationResponse;
    }

    @Override
    protected void onPostExecute(ValidationResponse validationResponse) {
        // A null callback is allowed and means the result is simply dropped.
        if (validationResponse != null && mResponseCallback != null) {
            mResponseCallback.onResponse(validationResponse);
        }
    }
}
