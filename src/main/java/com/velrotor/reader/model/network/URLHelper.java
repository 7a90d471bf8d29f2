package com.velrotor.reader.model.network;

import com.velrotor.reader.exception.HttpException;
import com.velrotor.reader.utilities.image.Utils;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class URLHelper {
    private static OkHttpClient sClient;

    private static synchronized OkHttpClient getClient() {
        if (sClient == null) {
            sClient = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();
        }
        return sClient;
    }

    /**
     * GETs the url. The caller reads the body and closes the response; on an HTTP error status
     * the response is closed here and an HttpException with the status is thrown.
     */
    public static Response getHttpResponse(String url) throws IOException {
        Response response = getClient().newCall(new Request.Builder().url(url).build()).execute();
        if (!response.isSuccessful()) {
            int code = response.code();
            Utils.closeResponse(response);
            throw new HttpException(code, "HTTP " + code + " from " + url.replaceAll("\\?.*", ""));
        }
        return response;
    }
}
