package com.velrotor.reader.exception;

import java.io.IOException;

/**
 * Thrown when a feature is asked for that the app's configuration does not enable.
 */
public class InvalidConfigurationException extends IOException {
    private static final long serialVersionUID = -3170262711549811530L;

    public InvalidConfigurationException(String message) {
        super(message);
    }
}
