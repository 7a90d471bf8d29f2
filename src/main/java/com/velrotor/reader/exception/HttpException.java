package com.velrotor.reader.exception;

import java.io.IOException;

/**
 * An HTTP reply with an error status; the code tells which.
 */
public class HttpException extends IOException {
    private final int mCode;

    public HttpException(int code, String message) {
        super(message);
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }
}
