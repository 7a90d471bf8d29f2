package com.oblera.spt.tracking.sdk.rest;

/**
 * Internal {@link DataCollector} response class.
 */
public class Response {
    /**
     * exception is non-null only when built from an exception; type is then ERROR.
     */
    private final Type type;
    private final Exception exception;
    private final String responseBody;
    private final String errorBody;

    /**
     *
     * @param type response type
     * @param responseBody result body
     * @param errorBody error information
     */
    public Response(Type type, String responseBody, String errorBody) {
        this.type = type;
        this.exception = null;
        this.responseBody = responseBody;
        this.errorBody = errorBody;
    }

    /**
     *
     * @param type response type
     * @param responseBody result body
     */
    public Response(Type type, String responseBody) {
        // errorBody is always null for this constructor.
        this.type = type;
        this.responseBody = responseBody;
        this.exception = null;
        this.errorBody = null;
    }

    /**
     *
     * @param e retrofit exception
     */
    public Response(Exception e) {
        this.type = Type.ERROR;
        this.exception = e;
        this.errorBody = null;
        // The empty string, not null, so the body can be read without a null check.
        this.responseBody = "";
    }

    /**
     *
     * @return response type
     */
    public Type getType() {
        return type;
    }

    /**
     *
     * @return related exception in case of failure
     */
    public Exception getException() {
        return exception;
    }

    /**
     *
     * @return result body
     */
    public String getResponseBody() {
        return responseBody;
    }

    /**
     *
     * @return detailed result body
     */
    public String getErrorBody() {
        return errorBody;
    }

    /**
     * Type of possible result of a postEvent
     */
    public static enum Type {
        /**
         * ERROR covers both serialization failures and failed requests.
         */
        ERROR,
        OK
    }
}
