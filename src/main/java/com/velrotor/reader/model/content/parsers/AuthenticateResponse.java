package com.velrotor.reader.model.content.parsers;

/**
 * The answer to "may this reader open this catalog": no error means access granted.
 */
public class AuthenticateResponse {
    private final String mError;

    public AuthenticateResponse(String error) {
        mError = error;
    }

    public String getError() {
        return mError;
    }
}
