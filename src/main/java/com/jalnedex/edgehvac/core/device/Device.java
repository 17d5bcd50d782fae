/*
 * Holds one field device as loaded from product info and gives null-tolerant lookups into its
 * property list and its two expand maps.
 */
package com.jalnedex.edgehvac.core.device;

import com.jalnedex.edgehvac.core.common.ErrorType;
import com.jalnedex.edgehvac.core.metadata.DeviceMetadata;
import com.jalnedex.edgehvac.core.metadata.PropertyMetadata;

import lombok.Data;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * A field device as product info lists it: its id, protocol, metadata (properties and meta
 * expands such as bind and deviceType) and device expands (deviceLink, enable, areaPath,
 * runtime). State, error type and detail are run-time values and are not written to disk.
 */
@Data
public class Device {
    private String deviceId;
    private String protocol;
    private DeviceMetadata deviceMetadata = new DeviceMetadata();
    private Map<String, Object> expands = new LinkedHashMap<>();
    private transient DeviceState state;
    private transient ErrorType errorType = ErrorType.NONE;
    private transient String detail = "";

    /**
     * Replaces the Lombok getter, so callers get an Optional and an unset protocol is empty rather
     * than null; the Lombok setter still takes a plain String.
     */
    public Optional<String> getProtocol() {
        return Optional.ofNullable(protocol);
    }

    public List<PropertyMetadata> getProperties() {
        return deviceMetadata.getProperties();
    }

    /**
     * Searches the metadata's property list in order, and the first equal id wins, so a duplicate
     * id hides the later properties.
     */
    public Optional<PropertyMetadata> getPropertyMetadataWithId(String id) {
        return getProperties().stream().filter(propertyMetadata -> propertyMetadata.getId().equals(id)).findFirst();
    }

    /**
     * A missing key and a key mapped to null both give an empty Optional.
     */
    public Optional<Object> getMetaExpand(String key) {
        return Optional.ofNullable(deviceMetadata.getExpands().get(key));
    }

    public Optional<Object> getDeviceExpand(String key) {
        return Optional.ofNullable(expands.get(key));
    }

    /**
     * Replaces any earlier value stored under key.
     */
    public void addExpand(String key, Object value) {
        expands.put(key, value);
    }
}
