package com.calroto.transport.thrift.scrlk.badging;

/**
 * Error codes of the badging service.
 */
public enum ErrorCode implements org.apache.thrift.TEnum {
    UNSPECIFIED_ERROR(1),
    USER_NOT_READY(2),
    SERVICE_UNAVAILABLE(3);

    private final int value;

    private ErrorCode(int value) {
        this.value = value;
    }

    /**
     * Get the integer value of this enum value.
     */
    public int getValue() {
        return value;
    }

    /**
     * Finds the enum value by its integer value.
     * @return null if the value is not found.
     */
    public static ErrorCode findByValue(int value) { 
        switch (value) {
            case 1:
                return UNSPECIFIED_ERROR;
            case 2:
                return USER_NOT_READY;
            case 3:
                return SERVICE_UNAVAILABLE;
            default:
                return null;
        }
    }
}
