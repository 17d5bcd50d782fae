/*
 * Command that writes property values and may be routed through another device's operator.
 */
package com.jalnedex.edgehvac.core.device;

import com.jalnedex.edgehvac.core.metadata.PropertyMetadata;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Writes the sValue of each property. A referDeviceId sends the write through that device's
 * operator.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class WritePropertyCommand extends Command {
    private String referDeviceId;
    /**
     * Set by of to the id of the property being written.
     */
    private String capabilityId;

    /**
     * Builds a one-property write. The PropertyMetadata object itself goes into the map, so the
     * sValue the caller set beforehand is what the command carries. referDeviceId may be null when
     * no bind applies.
     */
    public static WritePropertyCommand of(String messageId, Device device, PropertyMetadata propertyMetadata, String referDeviceId) {
        WritePropertyCommand command = new WritePropertyCommand();
        command.setMessageId(messageId);
        command.setDeviceId(device.getDeviceId());
        // A device without a protocol gives a null protocol here.
        command.setProtocol(device.getProtocol().orElse(null));
        command.setReferDeviceId(referDeviceId);
        command.setCapabilityId(propertyMetadata.getId());
        command.getProperties().put(propertyMetadata.getId(), propertyMetadata);
        return command;
    }
}
