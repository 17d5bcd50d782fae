/*
 * Message saying that a device came online.
 */
package com.jalnedex.edgehvac.core.message;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class OnlineMessage extends Message {
    private String onlineAt;

    /**
     * Sets only the two ids; timestamp, onlineAt and retMsg stay null and retCode stays 0 until
     * the caller fills them.
     */
    public static OnlineMessage of(String messageId, String deviceId) {
        OnlineMessage message = new OnlineMessage();
        message.setMessageId(messageId);
        message.setDeviceId(deviceId);
        return message;
    }
}
