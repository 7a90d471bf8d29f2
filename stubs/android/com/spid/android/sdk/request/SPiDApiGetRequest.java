// Stand-in for the SPiD Android SDK's API GET request (SPiD sign-in service): path under the
// configured server's /api/2.
package com.spid.android.sdk.request;

import com.spid.android.sdk.SPiDClient;
import com.spid.android.sdk.listener.SPiDRequestListener;

public class SPiDApiGetRequest extends SPiDRequest {
    public SPiDApiGetRequest(String path, SPiDRequestListener listener) {
        super("GET", SPiDClient.getInstance().getConfig().getServerURL() + "/api/2" + path, listener);
    }
}
