package com.velrotor.reader.activityhelper;

import com.velrotor.reader.Application;
import com.velrotor.reader.model.network.AuthenticationProvider;
import com.velrotor.reader.model.network.StandardAuthenticationProvider;
import com.velrotor.reader.utilities.DebugPrefsUtil;
import com.velrotor.reader.utilities.L;

public class AuthenticateFactory {
    private static final String TAG = AuthenticateFactory.class.getSimpleName();

    /**
     * The SPiD wrapper, loaded by reflection, when SPID is the provider in force; otherwise (or if
     * it does not load) the standard provider.
     */
    public static AuthenticationProvider getAuthenticationProvider() {
        if (DebugPrefsUtil.isAuthProvider(Application.getAppContext(), "SPID")) {
            try {
                Class<?> wrapperClass = Class.forName("com.velrotor.reader.spid.AuthenticateWrapper");
                return (AuthenticationProvider) wrapperClass.newInstance();
            } catch (Exception e) {
                L.d(TAG, "No SPiD authentication wrapper available");
            }
        }
        return new StandardAuthenticationProvider();
    }
}
