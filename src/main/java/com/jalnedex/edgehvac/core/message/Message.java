/*
 * Common fields of device messages; retCode takes an ErrorType code, and timestamp is kept as
 * text.
 */
package com.jalnedex.edgehvac.core.message;

import lombok.Data;

/**
 * What every message posted about a device carries.
 */
@Data
public abstract class Message {
    private String deviceId;
    private String messageId;
    private String timestamp;
    private int retCode;
    private String retMsg;
}
