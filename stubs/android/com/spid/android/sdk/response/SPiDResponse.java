// Stand-in for the SPiD Android SDK's response (SPiD sign-in service): status and JSON body.
package com.spid.android.sdk.response;

import org.json.JSONException;
import org.json.JSONObject;

public class SPiDResponse {
    private final int mCode;
    private final String mBody;

    public SPiDResponse(int code, String body) {
        mCode = code;
        mBody = body;
    }

    public int getCode() {
        return mCode;
    }

    public boolean isSuccessful() {
        return mCode >= 200 && mCode < 300;
    }

    /** The body as JSON; an empty object when it is not JSON. */
    public JSONObject getJsonObject() {
        try {
            return new JSONObject(mBody);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
