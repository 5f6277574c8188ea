package com.velvatia.protocol;

/**
 * Used for any Velvatia related exception.
 */
public class SCSException extends Exception {

    /**
     * Codes in the 1xxxx and 2xxxx ranges are error codes, as carried by SCSResponse. 30000 marks
     * failures raised on the client, such as JSON encoding.
     */
    public final static int    AUTHENTICATION_FAILED    = 20000;
    public final static int    WRONG_ACCOUNT_TYPE       = 20001;
    public final static int    ACCOUNT_SUSPENDED        = 20002;
    public final static int    EMAIL_NOT_VERIFIED       = 20003;
    public final static int    ACCOUNT_ALREADY_EXISTS   = 20100;
    public final static int    EMAIL_ADDRESS_NOT_VALID  = 20101;
    public final static int    PASSWORD_TOO_WEAK        = 20102;
    public final static int    NAME_IS_NOT_VALID        = 20103;
    public final static int    INTERNAL_SERVER_ERROR    = 10001;
    public final static int    BAD_REQUEST              = 10000;
    public final static int    INVALID_COUNTRY          = 10104;

    public final static int    PHOTO_ALREADY_UPLOADED   = 10200;
    public final static int    UPLOAD_FAILED            = 10201;

    public final static int    UNKNOWN_PHOTO            = 10300;

    public final static int    NO_SUCH_USER             = 10400;
    public final static int    BAD_FACEBOOK_TOKEN       = 10401;

    /**
     * This is the code the one-argument constructor uses.
     */
    public final static int    INTERNAL_ERROR           = 30000;

    public static final int FACEBOOK_ACCOUNT_NOT_ATTACHED = 20401;

    private int errorCode;
    private String errorMessage;
    private String body;

    /**
     * Generates a Velvatia generic exception with the internal error code
     * @param msg the message linked to the exception.
     */
    SCSException(String msg) {
        // Client-side failures all share INTERNAL_ERROR, so callers can tell them apart only by
        // message.
        this(INTERNAL_ERROR, msg);
    }

    /**
     * Generates a Velvatia exception with a custom error code and a custom message
     *
     * @param errorCode the custom error code.
     * @param errorMessage the corresponding custom message
     */
    public SCSException(int errorCode, String errorMessage) {
        // The body defaults to "", so getBody does not return null through this path.
        this(errorCode, errorMessage, "");
    }

    /**
     * Generates a Velvatia exception using provided {@link SCSResponse}.
     *
     * @param scsres Velvatia response with error code & message.
     */
    public SCSException(SCSResponse scsres) {
        // No response body is kept here; getBody returns "".
        this(scsres.getErrorCode(), scsres.getErrorMessage());
    }

    /**
     * Generate a Velvatia exception with the error code, the message and the body
     * of the response that generated the error
     *
     * @param errorCode the corresponding error code
     * @param errorMessage the corresponding error message
     * @param body the body of the response that generated the error.
     */
    public SCSException(int errorCode, String errorMessage, String body) {
        // The detail message joins all three values, e.g. "Server error: code=30000,
        // message=Failed to encode JSON, body=...".
        super("Server error: code=" + errorCode + ", message=" + errorMessage
                + ", body=" + body);
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.body = body;
    }

    /**
     * Getter for the error code of the exception
     * @return the error code (int)
     */
    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Getter for the error message of the exception
     * @return the error message (String)
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Getter for the body of the response that generated the exception
     * @return the body (String)
     */
    public String getBody() {
        return body;
    }
}
