/*
 * Gives each reply outcome an int code, read through the public code field; NONE carries 0.
 */
package com.jalnedex.edgehvac.hvac.common;

/**
 * The retCode of the controller's own replies.
 */
public enum HVACError {
    NONE(0);

    public final int code;

    HVACError(int code) {
        this.code = code;
    }
}
