/*
 * Base of the commands queued for the IO task: the target device, its protocol, a message id and
 * the properties to act on, keyed by property id.
 */
package com.jalnedex.edgehvac.core.device;

import com.jalnedex.edgehvac.core.metadata.PropertyMetadata;

import lombok.Data;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A command queued on the IO task for one device and some of its properties.
 */
@Data
public abstract class Command {
    private String deviceId;
    private String protocol;
    private String messageId;
    /**
     * Iteration follows the order in which property ids were added.
     */
    private Map<String, PropertyMetadata> properties = new LinkedHashMap<>();
}
