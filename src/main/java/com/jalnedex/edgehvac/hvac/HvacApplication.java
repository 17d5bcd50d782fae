/*
 * Entry point that wires up the edge controller. It reads product info and config from one folder,
 * fills the ReallinksEventBus registry, builds the controllers, opens the device IO task and then
 * runs a control cycle on a timer. The IO task and the control cycle each get their own
 * single-thread scheduler, so they never share a thread. All shared state passes through the
 * static fields of ReallinksEventBus, which init must fill before the first cycle runs.
 */
package com.jalnedex.edgehvac.hvac;

import com.elvishew.xlog.LogLevel;
import com.elvishew.xlog.XLog;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.core.utils.EventBusUtil;
import com.jalnedex.edgehvac.hvac.business.EnergyController;
import com.jalnedex.edgehvac.hvac.business.FreshAirController;
import com.jalnedex.edgehvac.hvac.business.HMIController;
import com.jalnedex.edgehvac.hvac.business.HexController;
import com.jalnedex.edgehvac.hvac.business.ProductInfo;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;
import com.jalnedex.edgehvac.hvac.business.scene.Scene;
import com.jalnedex.edgehvac.hvac.computation.policy.action.HMIPolicy;
import com.jalnedex.edgehvac.hvac.computation.policy.action.Policy;
import com.jalnedex.edgehvac.hvac.computation.policy.model.PolicyMode;
import com.jalnedex.edgehvac.hvac.computation.policy.model.PolicyType;
import com.jalnedex.edgehvac.hvac.perception.DeviceIOTask;
import com.jalnedex.edgehvac.hvac.perception.ExecuteIOTask;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Starts the edge controller from a settings folder: productInfo.json, config.properties and
 * the scene folder scene/.
 */
public class HvacApplication {
    public static void main(String[] args) throws IOException {
        // Logs at every level. The folder is the only argument, and a missing argument throws
        // ArrayIndexOutOfBoundsException.
        XLog.init(LogLevel.ALL);
        start(args[0]);
    }

    /**
     * Loads the settings, opens the IO task and runs the control cycle every 5 seconds.
     */
    public static void start(String folder) throws IOException {
        // init runs to completion first, so the registry, the controllers and the IO task exist
        // before the first cycle.
        init(folder, Executors.newSingleThreadScheduledExecutor());
        Policy policy = new HMIPolicy();
        PolicyMode policyMode = new PolicyMode(PolicyType.HMI);
        // Fixed delay: the first cycle starts 5 s after start, and each later one starts 5 s after
        // the previous one ends, so cycles never overlap. The same policy and mode objects serve
        // every cycle.
        Executors.newSingleThreadScheduledExecutor().scheduleWithFixedDelay(() -> controlCycle(policy, policyMode), 5, 5, TimeUnit.SECONDS);
    }

    /**
     * Registers every device, opens the IO task on ioService and creates the controllers.
     */
    public static void init(String folder, ScheduledExecutorService ioService) throws IOException {
        ProductInfo productInfo = ProductInfo.load(folder + File.separator + "productInfo.json");
        Properties properties = new Properties();
        // Read as UTF-8 text instead of through Properties.load(InputStream), which assumes
        // ISO-8859-1.
        try (Reader reader = new FileReader(folder + File.separator + "config.properties", StandardCharsets.UTF_8)) {
            properties.load(reader);
        }
        Map<String, String> config = new ConcurrentHashMap<>();
        // Copied into a ConcurrentHashMap that is shared with the controllers; later changes to
        // the Properties object are not seen.
        properties.stringPropertyNames().forEach(name -> config.put(name, properties.getProperty(name)));
        Scene.setScenePath(folder + File.separator + "scene" + File.separator);
        ReallinksEventBus.setProductInfo(productInfo);
        ReallinksEventBus.setConfig(config);

        // One IO task serves every device, whichever list it comes from.
        ExecuteIOTask ioTask = new DeviceIOTask().setMark("device").setService(ioService);
        // Lists absent from the JSON stay null and are skipped. A device listed twice is added to
        // the IO task twice, and the registry keeps the last one.
        Stream.of(productInfo.getHost(), productInfo.getFreshAir(), productInfo.getHeatExchange(), productInfo.getTerminal(),
                        productInfo.getSmartHome(), productInfo.getSmartCar(), productInfo.getOther(), productInfo.getSpray())
                .flatMap(list -> list == null ? Stream.empty() : list.stream())
                .forEach(device -> {
                    ReallinksEventBus.getDevices().put(device.getDeviceId(), device);
                    ioTask.addDevice(device);
                });
        // Must be set before any controller writes, because ControllerExtend.write fetches the IO
        // task from here.
        ReallinksEventBus.setIoTask(ioTask);

        // Each controller gets its own map built from its list, but the Device objects are the
        // same ones held in the registry, so a change made through one holder is seen through all
        // of them.
        HMIController hmiController = HMIController.of(byId(productInfo.getTerminal()), config);
        FreshAirController freshAirController = FreshAirController.of(byId(productInfo.getFreshAir()), config);
        ReallinksEventBus.setHmiController(hmiController);
        ReallinksEventBus.setFreshAirController(freshAirController);
        // The hex and energy controllers are not registered on the event bus and take no part in
        // systemOn, systemOff or the control cycle.
        ReallinksEventBus.setHexController(new HexController(byId(productInfo.getHeatExchange())));
        ReallinksEventBus.setEnergyController(new EnergyController(byId(productInfo.getHost())));
        EventBusUtil.register(hmiController);
        EventBusUtil.register(freshAirController);
        // Opened last, after all devices have been added and both subscribers are registered.
        ioTask.open();
    }

    /**
     * System on: run sync of each controller, then the policy when it matches. System off: stop sync.
     */
    public static void controlCycle(Policy policy, PolicyMode policyMode) {
        try {
            // The switch is read once per cycle, so a systemOff that arrives during a run takes
            // effect in the next cycle.
            if (ReallinksEventBus.getSystemSwitch()) {
                ReallinksEventBus.getHmiController().syncRunProperties();
                ReallinksEventBus.getFreshAirController().syncRunProperties();
                if (policy.matches(policyMode)) {
                    policy.process(policyMode);
                }
            } else {
                ReallinksEventBus.getHmiController().syncStopProperties();
                ReallinksEventBus.getFreshAirController().syncStopProperties();
            }
        } catch (Exception e) {
            XLog.e("control cycle failure, exception->", e);
        }
    }

    /**
     * A null list gives an empty map. A duplicate id keeps the later device, and a null id throws
     * NullPointerException because ConcurrentHashMap refuses null keys.
     */
    private static Map<String, Device> byId(List<Device> devices) {
        Map<String, Device> map = new ConcurrentHashMap<>();
        if (devices != null) {
            devices.forEach(device -> map.put(device.getDeviceId(), device));
        }
        return map;
    }
}
