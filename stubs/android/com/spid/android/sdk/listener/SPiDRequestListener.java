// Stand-in for the SPiD Android SDK's request listener (SPiD sign-in service).
package com.spid.android.sdk.listener;

import com.spid.android.sdk.response.SPiDResponse;

public interface SPiDRequestListener {
    void onComplete(SPiDResponse response);

    void onError(Exception exception);
}
