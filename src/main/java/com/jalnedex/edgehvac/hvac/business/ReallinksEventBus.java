/*
 * Global static hub of the edge box. HvacApplication.init fills the device registry, the config,
 * the IO task and the controllers through the setters. The public calls then change the shared
 * system state, pass it on to the HMI and fresh-air controllers, and queue read or write commands
 * on the IO task.
 */
package com.jalnedex.edgehvac.hvac.business;

import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.core.device.ReadPropertyCommand;
import com.jalnedex.edgehvac.core.device.WritePropertyCommand;
import com.jalnedex.edgehvac.hvac.business.scene.AutoScene;
import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.perception.ExecuteIOTask;

import lombok.Getter;
import lombok.Setter;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

/**
 * The edge box's registry: every device by id, the system state, the IO task and the
 * controllers. The cloud platform that commands the box makes the public calls at the end.
 */
public class ReallinksEventBus {
    /**
     * Every device of every list, by id; the controllers hold their own maps of the same Device
     * objects.
     */
    @Getter
    private static final Map<String, Device> devices = new ConcurrentHashMap<>();
    @Getter
    private static final SysState currentSysState = new SysState();
    @Getter
    @Setter
    private static ProductInfo productInfo;
    @Getter
    @Setter
    private static Map<String, String> config;
    @Getter
    @Setter
    private static ExecuteIOTask ioTask;
    @Getter
    @Setter
    private static HMIController hmiController;
    @Getter
    @Setter
    private static FreshAirController freshAirController;
    @Getter
    @Setter
    private static HexController hexController;
    @Getter
    @Setter
    private static EnergyController energyController;

    public static boolean getSystemSwitch() {
        return currentSysState.getSystemSwitch();
    }

    public static ModeType getCurrentModeType() {
        return currentSysState.getModeType();
    }

    /**
     * HMI first, then fresh air; a controller that is not yet set is skipped, and the hex and
     * energy controllers never take part.
     */
    private static Stream<ControllerExtend> controllers() {
        return Stream.of(hmiController, freshAirController).filter(Objects::nonNull);
    }

    public static void systemOn(ModeType modeType, String fanSpeed) {
        // Mode and fan speed are stored before open runs, so a controller that reads the current
        // mode during open sees the new one.
        currentSysState.setModeType(modeType);
        currentSysState.setFanSpeed(fanSpeed);
        currentSysState.setSystemSwitch(true);
        controllers().forEach(controller -> controller.open(modeType));
    }

    public static void systemOff() {
        // The switch is turned off first, so the next control cycle runs the stop sync even if a
        // close throws.
        currentSysState.setSystemSwitch(false);
        controllers().forEach(ControllerExtend::close);
    }

    public static void changeScene() {
        // Each controller gets its own new AutoScene.
        controllers().forEach(controller -> controller.changeScene(new AutoScene()));
    }

    /**
     * Switches one device on or off through the controller that holds it.
     */
    public static void updateDeviceState(String deviceId, Boolean state) {
        // An unknown id does nothing; a device held by both controllers is switched by both.
        controllers().filter(controller -> controller.getDevices().containsKey(deviceId))
                .forEach(controller -> controller.updateDeviceState(controller.getDevices().get(deviceId), state));
    }

    /**
     * Commissions a device of a product info list: terminal devices go to the HMI controller,
     * freshAir devices to the fresh-air controller.
     */
    public static void addDevice(String list, Device device) {
        // The registry and the IO task take every device, but only the terminal and freshAir lists
        // reach a controller; nothing is written to the product info file here.
        devices.put(device.getDeviceId(), device);
        ioTask.addDevice(device);
        ControllerExtend controller = "terminal".equals(list) ? hmiController : "freshAir".equals(list) ? freshAirController : null;
        if (controller != null) {
            controller.addDevice(device);
        }
    }

    public static void readProperties(String messageId, String deviceId, List<String> propertyIds) {
        // An unknown deviceId throws NullPointerException in the next lines.
        Device device = devices.get(deviceId);
        ReadPropertyCommand command = new ReadPropertyCommand();
        command.setMessageId(messageId);
        command.setDeviceId(deviceId);
        command.setProtocol(device.getProtocol().orElse(null));
        // Unknown property ids are dropped silently; if none are left, an empty command is still
        // queued.
        propertyIds.forEach(id -> device.getPropertyMetadataWithId(id).ifPresent(propertyMetadata -> command.getProperties().put(id, propertyMetadata)));
        ioTask.addCommand(command);
    }

    public static void writeProperty(String messageId, String deviceId, String propertyId, Object value) {
        Device device = devices.get(deviceId);
        // An unknown property id queues nothing. The value is sent as given, with no enum key
        // lookup and no bind route, unlike controller writes.
        device.getPropertyMetadataWithId(propertyId).ifPresent(propertyMetadata -> {
            propertyMetadata.setSValue(value);
            ioTask.addCommand(WritePropertyCommand.of(messageId, device, propertyMetadata, null));
        });
    }
}
