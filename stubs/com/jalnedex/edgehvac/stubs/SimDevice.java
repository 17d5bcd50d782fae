package com.jalnedex.edgehvac.stubs;

import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.core.device.DeviceOperatorFactory;
import com.jalnedex.edgehvac.core.device.IOOperator;
import com.jalnedex.edgehvac.core.exception.ConnectException;
import com.jalnedex.edgehvac.core.metadata.PropertyMetadata;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the field devices (floor units, panels, fresh-air units, heat exchangers, the
 * energy plant), which cannot be had here. Registered as the operator of protocol "sim": it
 * keeps raw values in memory per device and property; batchRead returns them, control stores
 * them, a property its metadata marks read-only refuses writes, and a device made unreachable
 * throws ConnectException for every call made through it.
 */
public class SimDevice implements IOOperator {
    private static final Map<String, Map<String, Object>> VALUES = new ConcurrentHashMap<>();
    private static final Set<String> UNREACHABLE = ConcurrentHashMap.newKeySet();

    private final String deviceId;
    private Map<String, Object> expands;

    public SimDevice(String deviceId) {
        this.deviceId = deviceId;
    }

    public static void register() {
        DeviceOperatorFactory.register("sim", SimDevice::new);
    }

    public static void set(String deviceId, String propertyId, Object raw) {
        VALUES.computeIfAbsent(deviceId, id -> new ConcurrentHashMap<>()).put(propertyId, raw);
    }

    public static Object get(String deviceId, String propertyId) {
        return VALUES.getOrDefault(deviceId, Map.of()).get(propertyId);
    }

    public static void setReachable(String deviceId, boolean reachable) {
        if (reachable) {
            UNREACHABLE.remove(deviceId);
        } else {
            UNREACHABLE.add(deviceId);
        }
    }

    @Override
    public Map<String, Object> batchRead(Device device, List<PropertyMetadata> properties) throws Exception {
        checkReachable();
        Map<String, Object> raw = new HashMap<>();
        properties.forEach(propertyMetadata -> {
            Object value = get(device.getDeviceId(), propertyMetadata.getId());
            if (value != null) {
                raw.put(propertyMetadata.getId(), value);
            }
        });
        return raw;
    }

    @Override
    public void control(Device device, PropertyMetadata propertyMetadata, Object value) throws Exception {
        checkReachable();
        if (!propertyMetadata.isWritable()) {
            throw new IOException("device " + device.getDeviceId() + " refuses to write read-only " + propertyMetadata.getId());
        }
        set(device.getDeviceId(), propertyMetadata.getId(), value);
    }

    @Override
    public void setExpands(Map<String, Object> expands) {
        this.expands = expands;
    }

    private void checkReachable() throws ConnectException {
        if (UNREACHABLE.contains(deviceId)) {
            throw new ConnectException("device " + deviceId + " does not answer");
        }
    }
}
