/*
 * Per-device protocol driver, built by DeviceOperatorFactory, that reads raw values in batches and
 * writes single properties.
 */
package com.jalnedex.edgehvac.core.device;

import com.jalnedex.edgehvac.core.metadata.PropertyMetadata;

import java.util.List;
import java.util.Map;

/**
 * Reads and writes the raw values of one device over its field protocol.
 */
public interface IOOperator {
    /**
     * Raw values by property id; a property the device does not answer is left out.
     */
    Map<String, Object> batchRead(Device device, List<PropertyMetadata> properties) throws Exception;

    /**
     * Writes value to one property; a failure is thrown, for example as ConnectException.
     */
    void control(Device device, PropertyMetadata propertyMetadata, Object value) throws Exception;

    /**
     * The device's expands, which carry its protocol settings.
     */
    void setExpands(Map<String, Object> expands);
}
