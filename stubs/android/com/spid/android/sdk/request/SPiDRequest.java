// Stand-in for the SPiD Android SDK's HTTP request (SPiD sign-in service): sends the request to
// the configured server; execute() works off the main thread and answers on the main looper.
package com.spid.android.sdk.request;

import android.os.Handler;
import android.os.Looper;

import com.spid.android.sdk.listener.SPiDRequestListener;
import com.spid.android.sdk.response.SPiDResponse;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class SPiDRequest {
    private static final OkHttpClient sClient = new OkHttpClient();
    private final String mMethod;
    private final String mUrl;
    private final SPiDRequestListener mListener;
    private final Map<String, String> mBody = new LinkedHashMap<>();

    public SPiDRequest(String method, String url, SPiDRequestListener listener) {
        mMethod = method;
        mUrl = url;
        mListener = listener;
    }

    public void addBodyParameter(String key, String value) {
        mBody.put(key, value);
    }

    public SPiDResponse executeSync() throws IOException {
        Request.Builder builder = new Request.Builder().url(mUrl);
        if ("POST".equals(mMethod)) {
            FormBody.Builder form = new FormBody.Builder();
            for (Map.Entry<String, String> entry : mBody.entrySet()) {
                form.add(entry.getKey(), entry.getValue());
            }
            builder.post(form.build());
        }
        try (Response response = sClient.newCall(builder.build()).execute()) {
            return new SPiDResponse(response.code(), response.body().string());
        }
    }

    /** An error status reaches the listener's onError, as a failed connection does. */
    public void execute() {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                SPiDResponse response = null;
                Exception error = null;
                try {
                    response = executeSync();
                    if (!response.isSuccessful()) {
                        error = new IOException("SPiD answered " + response.getCode() + ": " + response.getJsonObject());
                    }
                } catch (IOException e) {
                    error = e;
                }
                final SPiDResponse result = response;
                final Exception failure = error;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (failure != null) {
                            mListener.onError(failure);
                        } else {
                            mListener.onComplete(result);
                        }
                    }
                });
            }
        }).start();
    }
}
