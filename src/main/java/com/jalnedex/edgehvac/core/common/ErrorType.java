/*
 * Error kinds, each with the number it carries as a message's retCode; NONE is 0 and means no
 * error.
 */
package com.jalnedex.edgehvac.core.common;

/**
 * The error a device or a message carries; code is the retCode sent with it.
 */
public enum ErrorType {
    NONE(0),
    READ(1),
    WRITE(2),
    CONNECT(3);

    public final int code;

    ErrorType(int code) {
        this.code = code;
    }
}
