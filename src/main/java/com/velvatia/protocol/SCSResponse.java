package com.velvatia.protocol;

/**
 * The reply of every API call, parsed by Gson: an error code (0 means no error, the others are
 * listed in SCSException), its message and the call's data.
 */
public class SCSResponse<T> {
    private int errorCode;
    private String errorMessage;
    private T data;

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public T getData() {
        return data;
    }

    public boolean hasErrors() {
        return errorCode != 0;
    }

    public boolean noErrors() {
        return !hasErrors();
    }

    @Override
    public String toString() {
        return "SCSResponse{errorCode=" + errorCode + ", errorMessage=" + errorMessage + ", data=" + data + "}";
    }
}
