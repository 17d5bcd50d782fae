/*
 * Message saying that a device went offline.
 */
package com.jalnedex.edgehvac.core.message;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class OfflineMessage extends Message {
    private String offlineAt;

    /**
     * Sets only the two ids; timestamp, offlineAt and retMsg stay null and retCode stays 0 until
     * the caller fills them.
     */
    public static OfflineMessage of(String messageId, String deviceId) {
        OfflineMessage message = new OfflineMessage();
        message.setMessageId(messageId);
        message.setDeviceId(deviceId);
        return message;
    }
}
