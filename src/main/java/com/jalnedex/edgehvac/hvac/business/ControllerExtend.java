/*
 * Shared base of the device controllers. Subclasses supply their device map, their config and the
 * mode, scene and sync behavior. This class keeps the bind routes and enable flags of each device
 * and turns every control call into a WritePropertyCommand on the IO task held by
 * ReallinksEventBus. A device enters through addDevice, which records the device, its bind routes
 * and its enable map in that order; every later write looks up its route by device id and property
 * id.
 */
package com.jalnedex.edgehvac.hvac.business;

import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.core.device.WritePropertyCommand;
import com.jalnedex.edgehvac.core.metadata.EnumValueMetadata;
import com.jalnedex.edgehvac.core.metadata.PropertyMetadata;
import com.jalnedex.edgehvac.core.metadata.types.EnumType;
import com.jalnedex.edgehvac.hvac.business.scene.AutoScene;
import com.jalnedex.edgehvac.hvac.business.scene.Scene;
import com.jalnedex.edgehvac.hvac.common.ModeType;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A controller of one kind of device. The system state lives in ReallinksEventBus, which calls
 * the hooks below; every write goes to the device through the IO task.
 */
public abstract class ControllerExtend {
    /**
     * For each device id, the device that a write of a bound property goes through, by property id.
     */
    private final Map<String, Map<String, String>> bindRS = new ConcurrentHashMap<>();

    /**
     * Each controller starts in its own AutoScene, and setCurrentScene replaces it.
     */
    private Scene currentScene = new AutoScene();

    public abstract Map<String, Device> getDevices();

    public abstract Map<String, String> getConfig();

    protected abstract void open(ModeType modeType);

    protected abstract void close();

    public abstract void createBaseSceneConfig();

    public abstract void syncRunProperties();

    public abstract void syncStopProperties();

    protected abstract void updateDeviceState(Device device, Boolean state);

    public abstract void changeScene(Scene scene);

    protected abstract String getControllerType();

    /**
     * Replaces any device already held under the same id and rebuilds its bind routes.
     */
    public void addDevice(Device device) {
        getDevices().put(device.getDeviceId(), device);
        handleBindRS(device);
        handleEnable(device);
    }

    /**
     * Each bind relevancy entry binds the device's property sPropertyId to the device deviceId.
     */
    protected void handleBindRS(Device device) {
        // A fresh map is built on each call, so routes from an earlier bind of this device are
        // dropped.
        Map<String, String> referDevices = new ConcurrentHashMap<>();
        device.getMetaExpand("bind").ifPresent(bind -> {
            // bind must be a map and relevancy a list of maps; any other shape throws
            // ClassCastException. Example: relevancy [{sPropertyId: switch, deviceId: gw1}] sends
            // writes of switch through gw1.
            Object relevancy = ((Map<?, ?>) bind).get("relevancy");
            if (relevancy != null) {
                ((List<Map<?, ?>>) relevancy).stream()
                        .filter(entry -> entry.get("sPropertyId") != null && entry.get("deviceId") != null)
                        .forEach(entry -> referDevices.put(entry.get("sPropertyId").toString(), entry.get("deviceId").toString()));
            }
        });
        // A device with no bind gets an empty map, and its writes carry no referDeviceId.
        bindRS.put(device.getDeviceId(), referDevices);
    }

    /**
     * The enable device expand becomes a map from every mode to Boolean; a missing mode is enabled.
     */
    protected static void handleEnable(Device device) {
        // A present enable must be a map. It is filled in place, so the device keeps the same map
        // object.
        Map<String, Object> enable = (Map<String, Object>) device.getDeviceExpand("enable").orElseGet(LinkedHashMap::new);
        for (ModeType modeType : ModeType.values()) {
            // putIfAbsent keeps a mode that is already set to false; only missing modes become
            // true.
            enable.putIfAbsent(modeType.toStr(), true);
        }
        device.addExpand("enable", enable);
    }

    /**
     * A mode is visible when it is set and at least one device is enabled for it.
     */
    protected boolean checkIsVisible(ModeType modeType) {
        // The flag must be Boolean.TRUE itself, so a string "true" does not count, and a device
        // without an enable map counts as disabled. A controller with no devices makes every mode
        // invisible.
        return modeType != null && getDevices().values().stream()
                .anyMatch(device -> Boolean.TRUE.equals(((Map<?, ?>) device.getDeviceExpand("enable").orElse(Map.of())).get(modeType.toStr())));
    }

    protected ModeType getCurrentModeType() {
        return ReallinksEventBus.getCurrentModeType();
    }

    protected SysState getCurrentSysState() {
        return ReallinksEventBus.getCurrentSysState();
    }

    protected Scene getCurrentScene() {
        return currentScene;
    }

    protected void setCurrentScene(Scene currentScene) {
        this.currentScene = currentScene;
    }

    /**
     * Every writable mode property but the feedback ones gets the mode's key.
     */
    protected void setMode(Device device, ModeType modeType) {
        // The match is case-sensitive. An id such as modeFdbk is skipped by the suffix test, a
        // read-only mode property is never written, and each matching property gets its own write
        // command.
        device.getProperties().stream()
                .filter(propertyMetadata -> propertyMetadata.getId().contains("mode") && !propertyMetadata.getId().endsWith("Fdbk") && propertyMetadata.isWritable())
                .forEach(propertyMetadata -> controlEnumTypeProperty(device, propertyMetadata, modeType.toStr()));
    }

    protected void setSwitch(Device device, Boolean state) {
        // A device without a switch property is left untouched.
        device.getPropertyMetadataWithId("switch").ifPresent(propertyMetadata -> controlBoolTypeProperty(device, propertyMetadata, state));
    }

    protected void controlBoolTypeProperty(Device device, PropertyMetadata propertyMetadata, Boolean value) {
        write(device, propertyMetadata, value);
    }

    protected void controlNumTypeProperty(Device device, PropertyMetadata propertyMetadata, Object value) {
        write(device, propertyMetadata, value);
    }

    /**
     * The key is written as its element's value.
     */
    protected void controlEnumTypeProperty(Device device, PropertyMetadata propertyMetadata, String key) {
        // Falls back to writing the key itself when the type is not EnumType or no element has
        // that key. Example: with the element {key: auto, value: 3}, key auto writes 3.
        Object value = key;
        if (propertyMetadata.getMetaDataType() instanceof EnumType) {
            value = ((EnumType) propertyMetadata.getMetaDataType()).getElements().stream()
                    .filter(element -> Objects.equals(element.getKey(), key))
                    .map(EnumValueMetadata::getValue).findFirst().orElse(key);
        }
        write(device, propertyMetadata, value);
    }

    private void write(Device device, PropertyMetadata propertyMetadata, Object value) {
        // sValue is set before queuing because the command carries this same PropertyMetadata
        // object.
        propertyMetadata.setSValue(value);
        // A missing bind for the device or the property gives a null referDeviceId.
        String referDeviceId = bindRS.getOrDefault(device.getDeviceId(), Map.of()).get(propertyMetadata.getId());
        // Controller writes carry an empty message id, unlike ReallinksEventBus.writeProperty,
        // which passes the caller's id and never a referDeviceId.
        ReallinksEventBus.getIoTask().addCommand(WritePropertyCommand.of("", device, propertyMetadata, referDeviceId));
    }
}
