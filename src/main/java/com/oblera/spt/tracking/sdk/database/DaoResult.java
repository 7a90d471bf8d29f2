/*
 * Carries either a value or the exception that stopped a database operation. Success means only
 * that no exception was stored, so a successful result can still hold a null value.
 */
package com.oblera.spt.tracking.sdk.database;

public class DaoResult<T> {
    private T value = null;
    private Exception exception;

    public DaoResult(Exception exception) {
        this.exception = exception;
    }

    public DaoResult(T value) {
        this.value = value;
    }

    public boolean isSuccess() {
        return exception == null;
    }

    public T getValue() {
        return value;
    }

    public Exception getException() {
        return exception;
    }

    @Override
    public String toString() {
        return "DaoResult{"
                + "success=" + isSuccess()
                + ", value=" + value
                + ", exception=" + exception
                + '}';
    }
}
