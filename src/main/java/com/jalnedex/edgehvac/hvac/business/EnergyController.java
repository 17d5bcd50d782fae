/*
 * Looks up the supply and return water temperatures of the host devices by area path. Unlike
 * HexController, it does not fill the enable expand of its devices.
 */
package com.jalnedex.edgehvac.hvac.business;

import com.jalnedex.edgehvac.core.device.Device;

import java.util.Map;

/**
 * Holds the energy plant, whose water temperatures the zone policy falls back on.
 */
public class EnergyController {
    private final Map<String, Device> devices;

    public EnergyController(Map<String, Device> devices) {
        this.devices = devices;
    }

    public Object getDefaultSuTemp(String areaPath) {
        return HexController.getAreaValue(devices, areaPath, "suTemp");
    }

    public Object getDefaultReTemp(String areaPath) {
        return HexController.getAreaValue(devices, areaPath, "reTemp");
    }
}
