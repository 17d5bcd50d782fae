/*
 * Holds the heat exchangers by id and answers per-area temperature lookups; EnergyController
 * shares the same lookup.
 */
package com.jalnedex.edgehvac.hvac.business;

import com.jalnedex.edgehvac.core.device.Device;

import java.util.Map;
import java.util.Objects;

/**
 * Holds the heat exchangers, whose water temperatures the zone policy reads.
 */
public class HexController {
    private final Map<String, Device> devices;

    public HexController(Map<String, Device> devices) {
        this.devices = devices;
        // Fills the enable map of each device in place, in the Device objects that the registry
        // also holds.
        devices.values().forEach(ControllerExtend::handleEnable);
    }

    public Map<String, Device> getDevices() {
        return devices;
    }

    /**
     * The suTemp of this controller's device whose areaPath is areaPath, else null.
     */
    public Object getDefaultSuTemp(String areaPath) {
        return getAreaValue(devices, areaPath, "suTemp");
    }

    /**
     * The reTemp of this controller's device whose areaPath is areaPath, else null.
     */
    public Object getDefaultReTemp(String areaPath) {
        return getAreaValue(devices, areaPath, "reTemp");
    }

    /**
     * Devices match by equal areaPath, so a null areaPath matches the devices that have none. A
     * matching device whose property is missing or has no value yet is passed over for the next
     * one. When several devices answer, the first in ConcurrentHashMap iteration order wins, and
     * that order is not fixed.
     */
    static Object getAreaValue(Map<String, Device> devices, String areaPath, String propertyId) {
        return devices.values().stream()
                .filter(device -> Objects.equals(device.getDeviceExpand("areaPath").orElse(null), areaPath))
                .map(device -> device.getPropertyMetadataWithId(propertyId).map(propertyMetadata -> propertyMetadata.getValue()).orElse(null))
                .filter(Objects::nonNull).findFirst().orElse(null);
    }
}
