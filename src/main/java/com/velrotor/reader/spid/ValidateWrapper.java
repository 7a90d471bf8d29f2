/*
 * Validates a user by trying SPiD and then the standard provider, and returns the first response
 * that reports success. If none succeeds, it returns whatever the last provider returned.
 */
package com.velrotor.reader.spid;

import com.velrotor.reader.activityhelper.StandardValidationProvider;
import com.velrotor.reader.activityhelper.ValidationProvider;
import com.velrotor.reader.activityhelper.ValidationResponse;

import java.util.LinkedList;
import java.util.List;

public class ValidateWrapper implements ValidationProvider {
    @Override
    public ValidationResponse validateUser(String email, String password, String subscriptionNumber, String voucher, String alternativeInput) {
        // Each call overwrites this value, so the result on failure is the last provider's answer.
        // Example: SPiD fails and the standard provider returns null, so the result is null.
        // AuthenticateWrapper differs because it keeps the first failure.
        ValidationResponse validationResponse = null;
        List<ValidationProvider> validationProviders = getProviders();
        for (ValidationProvider validationProvider : validationProviders) {
            validationResponse = validationProvider.validateUser(email, password, subscriptionNumber, voucher, alternativeInput);
            if (validationResponse != null && validationResponse.isValidationSucceeded()) {
                return validationResponse;
            }
        }
        return validationResponse;
    }

    /**
     * The order of the adds decides which provider's success wins first.
     */
    private List<ValidationProvider> getProviders() {
        List<ValidationProvider> validationProviders = new LinkedList<ValidationProvider>();
        validationProviders.add(new SPiDValidate());
        validationProviders.add(new StandardValidationProvider());
        return validationProviders;
    }
}
