/*
 * Checked exception that carries only a message saying a device could not be reached.
 */
package com.jalnedex.edgehvac.core.exception;

/**
 * Thrown by an IOOperator when the device cannot be reached.
 */
public class ConnectException extends Exception {
    public ConnectException(String message) {
        super(message);
    }
}
