/*
 * Authenticates by trying two providers in a fixed order, SPiD first and then the standard
 * provider. It returns the first response that has no error. If every provider fails, it returns
 * the first failing response instead. Login and buy fragments always come from SPiD, and logout
 * stops at the first provider that reports success.
 */
package com.velrotor.reader.spid;

import android.app.Fragment;
import android.support.annotation.Keep;

import com.velrotor.reader.model.content.parsers.AuthenticateResponse;
import com.velrotor.reader.model.network.AuthenticationProvider;
import com.velrotor.reader.model.network.StandardAuthenticationProvider;
import com.velrotor.reader.utilities.L;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

@Keep
public class AuthenticateWrapper implements AuthenticationProvider {
    private static final String TAG = AuthenticateWrapper.class.getSimpleName();

    @Override
    public AuthenticateResponse authenticate(String customer, int catalog, String email, String password, String subscriptionsNumber, String voucher, String alternativeInput, String display) throws IOException {
        // Holds the first failed response. Example: SPiD returns an error "E" and the standard
        // provider returns null, so the caller gets SPiD's error "E". If both return null, the
        // result is null.
        AuthenticateResponse returnResponse = null;
        for (AuthenticationProvider authenticationProvider : getProviders()) {
            // An IOException from a provider goes straight to the caller, so the providers after
            // it are never tried.
            AuthenticateResponse response = authenticationProvider.authenticate(customer, catalog, email, password, subscriptionsNumber, voucher, alternativeInput, display);
            if (response != null && response.getError() == null) {
                return response;
            } else {
                L.w(TAG, "AuthenticationProvider " + authenticationProvider.getClass().getSimpleName() + " returned error " + (response != null ? response.getError() : "null"));
                if (returnResponse == null) {
                    returnResponse = response;
                }
            }
        }
        return returnResponse;
    }

    @Override
    public Fragment getLoginFragment() {
        // Builds a fresh SPiDAuthenticate on each call and keeps no state between calls.
        return new SPiDAuthenticate().getLoginFragment();
    }

    @Override
    public Fragment getBuyFragment() {
        return new SPiDAuthenticate().getBuyFragment();
    }

    @Override
    public boolean logout() {
        // Returns true as soon as one provider logs out, so later providers are not asked to log
        // out.
        for (AuthenticationProvider authenticationProvider : getProviders()) {
            boolean logout = authenticationProvider.logout();
            if (logout) {
                return logout;
            }
        }
        return false;
    }

    /**
     * Builds a new list of new provider instances on each call. The order of the adds is the order
     * in which providers are tried.
     */
    private List<AuthenticationProvider> getProviders(){
        List<AuthenticationProvider> authenticationProviders = new LinkedList<AuthenticationProvider>();
        authenticationProviders.add(new SPiDAuthenticate());
        authenticationProviders.add(new StandardAuthenticationProvider());
        return authenticationProviders;
    }
}
