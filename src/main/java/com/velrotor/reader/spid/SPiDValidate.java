/*
 * Validates a user against SPiD using only the email and password. If the SPiD client is already
 * authorized and the stored user credentials have not changed, that authorization is reused.
 * Otherwise the access token is cleared and a synchronous login decides the result.
 */
package com.velrotor.reader.spid;

import com.spid.android.sdk.SPiDClient;
import com.spid.android.sdk.response.SPiDResponse;
import com.velrotor.reader.Application;
import com.velrotor.reader.activityhelper.ValidationProvider;
import com.velrotor.reader.activityhelper.ValidationResponse;

public class SPiDValidate implements ValidationProvider {

    @Override
    public ValidationResponse validateUser(String email, String password, String subscriptionNumber, String voucher, String alternativeInput) {
        ValidationResponse validationResponse;
        SPiDClient spidClient = SPiDUtilities.getClient();

        if (spidClient.isAuthorized() && !SPiDUtilities.hasUserCredentialsChanged(Application.getAppContext())) {
            // This branch runs only when the client is authorized, so the first argument is always
            // true here.
            validationResponse = new ValidationResponse(spidClient.isAuthorized(), "", "", ValidationResponse.ValidationStatus.NONE);
        } else {
            // The old token is cleared first so that a failed login cannot leave an earlier
            // authorization in force.
            spidClient.clearAccessToken();
            SPiDResponse spidResponse = SPiDUtilities.loginSync(email, password);
            // A null response from loginSync counts as a failed validation.
            validationResponse = new ValidationResponse(spidResponse != null && spidResponse.isSuccessful(), "", "", ValidationResponse.ValidationStatus.NONE);
        }
        return validationResponse;
    }

}
