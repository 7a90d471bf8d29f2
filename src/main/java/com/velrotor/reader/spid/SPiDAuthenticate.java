/*
 * Grants access through the SPiD client instead of the reader server. A catalog may be opened only
 * when the client holds an authorization and the stored user is the one it was given to. Login
 * reuses the standard screen with a terms link added, buying reuses the standard no-purchase
 * screen, and logout drops the access token.
 */
package com.velrotor.reader.spid;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.spid.android.sdk.SPiDClient;
import com.velrotor.reader.Application;
import com.velrotor.reader.model.content.parsers.AuthenticateResponse;
import com.velrotor.reader.model.network.AuthenticationProvider;
import com.velrotor.reader.model.network.StandardAuthenticationProvider;

/**
 * Sign-in through SPiD: a reader whose SPiD authorization is valid (and still for the stored
 * user) has access.
 */
@Keep
public class SPiDAuthenticate implements AuthenticationProvider {

    @Override
    public AuthenticateResponse authenticate(String customer, int catalog, String email, String password, String subscriptionsNumber, String voucher, String alternativeInput, String display) {
        SPiDClient client = SPiDUtilities.getClient();
        // The customer, catalog and credential arguments are not consulted. An authorization given
        // to a user other than the one stored in User is refused, which forces a new login.
        if (client.isAuthorized() && !SPiDUtilities.hasUserCredentialsChanged(Application.getAppContext())) {
            return new AuthenticateResponse(null);
        }
        return new AuthenticateResponse(Application.getVR().getString(R.string.spid_not_authorized));
    }

    @Override
    public Fragment getLoginFragment() {
        return new SPiDLoginFragment();
    }

    @Override
    public Fragment getBuyFragment() {
        return new StandardAuthenticationProvider.BuyFragment();
    }

    /**
     * Drops the SPiD token; true when there was an authorization to drop.
     */
    @Override
    public boolean logout() {
        SPiDClient client = SPiDUtilities.getClient();
        boolean wasAuthorized = client.isAuthorized();
        // The token is cleared even when there was none, so the return value only reports the
        // state before the call.
        client.clearAccessToken();
        return wasAuthorized;
    }

    /**
     * The standard login screen plus a link to the SPiD terms of use.
     */
    public static class SPiDLoginFragment extends StandardAuthenticationProvider.LoginFragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = super.onCreateView(inflater, container, savedInstanceState);
            View terms = view.findViewById(R.id.login_terms);
            // The terms view is made visible here; it belongs to the shared login layout.
            terms.setVisibility(View.VISIBLE);
            terms.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getActivity(), SPiDTermsActivity.class));
                }
            });
            return view;
        }
    }
}
