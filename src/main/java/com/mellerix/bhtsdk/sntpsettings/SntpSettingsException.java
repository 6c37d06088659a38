package com.mellerix.bhtsdk.sntpsettings;

/**
 * An error of the SNTP settings library or of its service.
 */
public class SntpSettingsException extends Exception {

    /**
     * The errors; a service reports each by its ordinal as an error code of 0 or more.
     */
    public enum ErrorCode {
        UNKNOWN,
        SERVICE_HAS_STOPPED,
        SERVICE_DISABLE,
        SERVICE_NO_SUCCESS_TIME,
        SERVICE_VERSION_TOO_OLD,
        SERVICE_NOT_INSTALLED
    }

    private final ErrorCode errorCode;

    public SntpSettingsException(ErrorCode errorCode) {
        super(errorCode.name());
        this.errorCode = errorCode;
    }

    public SntpSettingsException(String message, ErrorCode errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public SntpSettingsException(Throwable cause, ErrorCode errorCode) {
        super(errorCode.name(), cause);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    /** The error that a service's code of 0 or more stands for; UNKNOWN for a code it doesn't know. */
    static ErrorCode getErrorCode(int serviceCode) {
        ErrorCode[] codes = ErrorCode.values();
        return serviceCode >= 0 && serviceCode < codes.length ? codes[serviceCode] : ErrorCode.UNKNOWN;
    }
}
