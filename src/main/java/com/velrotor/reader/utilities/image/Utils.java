/*
 * Close helpers that accept null: one closes an OkHttp Response, the other any Closeable.
 */
package com.velrotor.reader.utilities.image;

import com.velrotor.reader.utilities.L;

import java.io.Closeable;
import java.io.IOException;

import okhttp3.Response;

public class Utils {
    private static final String TAG = Utils.class.getSimpleName();

    public static void closeResponse(Response response) {
        if (response != null) {
            response.close();
        }
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                // An IOException from close is only logged, so this can run in a finally block
                // without hiding an earlier exception.
                closeable.close();
            } catch (IOException e) {
                L.w(TAG, "Close failed: " + e.getMessage());
            }
        }
    }
}
