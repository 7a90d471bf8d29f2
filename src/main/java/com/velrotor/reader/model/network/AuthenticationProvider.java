package com.velrotor.reader.model.network;

import android.app.Fragment;

import com.velrotor.reader.model.content.parsers.AuthenticateResponse;

import java.io.IOException;

/**
 * A sign-in service: decides access to a catalog and supplies the login and buy screens.
 */
public interface AuthenticationProvider {
    AuthenticateResponse authenticate(String customer, int catalog, String email, String password, String subscriptionsNumber, String voucher, String alternativeInput, String display) throws IOException;

    Fragment getLoginFragment();

    Fragment getBuyFragment();

    boolean logout();
}
