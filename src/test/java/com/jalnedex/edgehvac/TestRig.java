/*
 * Builds sim-protocol devices from short specs, writes a settings folder and starts the program
 * with an executor that skips one-shot delays. It subscribes to the event bus and snapshots every
 * posted event into EVENTS, which events() filters. Tests then set readings through SimDevice and
 * poll with await, awaitRaw, reading and awaitIdle. They compare the program's converted values
 * with the raw values on the device side. EVENTS is static and never cleared, so it gathers events
 * from every test in the JVM.
 */
package com.jalnedex.edgehvac;

import com.elvishew.xlog.LogLevel;
import com.elvishew.xlog.XLog;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.eventbus.Subscribe;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.core.metadata.EnumValueMetadata;
import com.jalnedex.edgehvac.core.metadata.PropertyMetadata;
import com.jalnedex.edgehvac.core.metadata.types.BooleanType;
import com.jalnedex.edgehvac.core.metadata.types.EnumType;
import com.jalnedex.edgehvac.core.metadata.types.NumberType;
import com.jalnedex.edgehvac.core.utils.EventBusUtil;
import com.jalnedex.edgehvac.hvac.HvacApplication;
import com.jalnedex.edgehvac.hvac.business.ProductInfo;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;
import com.jalnedex.edgehvac.stubs.SimDevice;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * Starts the program as HvacApplication joins it, on a settings folder written from the devices
 * a test gives, with the device stand-in, and records every event posted on the bus.
 */
public class TestRig {
    /** The elements of every enum property, valued by their index. */
    public static final List<String> KEYS = List.of("close", "refrigeration", "heating", "dehumidity", "ventilate", "lowWind", "midWind", "highWind", "open");
    /**
     * Copy-on-write, so bus threads can append while a test streams over the list.
     */
    public static final List<Map<String, Object>> EVENTS = new CopyOnWriteArrayList<>();
    /**
     * Used only to flatten non-device events into maps.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * A device of protocol sim. Each property is id[=bool|enum[:key,...]|xScalingFactor][!]: a
     * number when no type is given, writable unless it ends with "!".
     */
    public static Device device(String id, String deviceType, String... properties) {
        // Each spec splits on "=" into id and type; for example, "suAirTarTemp=x0.1" is a number
        // property with scalingFactor 0.1.
        Device device = new Device();
        device.setDeviceId(id);
        device.setProtocol("sim");
        device.getDeviceMetadata().getExpands().put("deviceType", deviceType);
        for (String spec : properties) {
            // Removing "!" before the split lets "switchFdbk=bool!" give type "bool". Writability
            // is read from the original spec, so it is false there.
            String[] parts = spec.replace("!", "").split("=");
            // A spec with no "=" gets an empty type, and so becomes a plain number property.
            String type = parts.length > 1 ? parts[1] : "";
            PropertyMetadata propertyMetadata = new PropertyMetadata();
            propertyMetadata.setId(parts[0]);
            propertyMetadata.setWritable(!spec.endsWith("!"));
            if (type.equals("bool")) {
                propertyMetadata.setMetaDataType(new BooleanType());
            } else if (type.startsWith("enum")) {
                EnumType enumType = new EnumType();
                // Each key's value is its index in KEYS, so enum:close,refrigeration,dehumidity
                // gives 0, 1 and 3. A key not in KEYS gets -1.
                for (String key : type.contains(":") ? List.of(type.split(":")[1].split(",")) : KEYS) {
                    EnumValueMetadata element = new EnumValueMetadata();
                    element.setKey(key);
                    element.setValue(KEYS.indexOf(key));
                    enumType.getElements().add(element);
                }
                propertyMetadata.setMetaDataType(enumType);
            } else {
                propertyMetadata.setMetaDataType(new NumberType());
                if (type.startsWith("x")) {
                    propertyMetadata.getExpands().put("scalingFactor", Double.parseDouble(type.substring(1)));
                }
            }
            device.getProperties().add(propertyMetadata);
        }
        return device;
    }

    /** A deviceLink or bind relevancy entry. */
    public static Map<String, Object> link(String funcType, String deviceId, String sPropertyId, String tPropertyId) {
        Map<String, Object> link = new LinkedHashMap<>();
        link.put("type", "equip");
        link.put("funcType", funcType);
        link.put("deviceId", deviceId);
        link.put("sPropertyId", sPropertyId);
        link.put("tPropertyId", tPropertyId);
        return link;
    }

    /** Device as the program reads it from a product info file. */
    public static Device loaded(Device device) {
        // A round trip through ProductInfo.MAPPER gives the Device in the form the program builds
        // when it reads productInfo.json.
        return ProductInfo.MAPPER.convertValue(device, Device.class);
    }

    /**
     * Writes productInfo.json and the example config.properties (with extra lines) into folder
     * and starts the program on it with an IO loop that starts at once.
     */
    public static void start(Path folder, ProductInfo productInfo, String... configLines) throws Exception {
        // Logging and SimDevice are set up before init, so start-up already uses them.
        XLog.init(LogLevel.WARN);
        SimDevice.register();
        Files.createDirectories(folder);
        String config = Files.readString(Path.of(TestRig.class.getResource("/settings/config.properties").toURI()));
        // The extra config lines go after the example text, each followed by a newline.
        Files.writeString(folder.resolve("config.properties"), config + String.join("\n", configLines) + "\n");
        // A fixed edge id is set, replacing any edge the caller put in productInfo.
        productInfo.setEdge(new ProductInfo.Edge());
        productInfo.getEdge().setEdgeId("edge-test");
        ProductInfo.MAPPER.writeValue(folder.resolve("productInfo.json").toFile(), productInfo);
        // Registered before init, so events posted during start-up, such as the online messages,
        // are recorded.
        EventBusUtil.register(new TestRig());
        // Only schedule(Runnable, delay, unit) is overridden, with delay 0; fixed-rate and
        // fixed-delay schedules keep their timing.
        ScheduledExecutorService immediate = new ScheduledThreadPoolExecutor(1) {
            @Override
            public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
                return super.schedule(command, 0, unit);
            }
        };
        HvacApplication.init(folder.toString(), immediate);
    }

    @Subscribe
    public void record(Object event) {
        // Device events are kept by id alone. Any other event is flattened into its Jackson
        // properties beside its class name, so events() can match a deviceId wherever the event
        // carries one.
        Map<String, Object> snapshot = new LinkedHashMap<>();
        snapshot.put("event", event.getClass().getSimpleName());
        if (event instanceof Device) {
            snapshot.put("deviceId", ((Device) event).getDeviceId());
        } else {
            snapshot.putAll(JSON.convertValue(event, Map.class));
        }
        EVENTS.add(snapshot);
    }

    /** The events of that class posted for that device (any device for null). */
    public static List<Map<String, Object>> events(String eventClass, String deviceId) {
        return EVENTS.stream().filter(event -> event.get("event").equals(eventClass) && (deviceId == null || deviceId.equals(event.get("deviceId"))))
                .collect(Collectors.toList());
    }

    public static Device device(String deviceId) {
        // Reads the program's live device map, so an id it does not hold gives null.
        return ReallinksEventBus.getDevices().get(deviceId);
    }

    public static Object value(String deviceId, String propertyId) {
        return device(deviceId).getPropertyMetadataWithId(propertyId).get().getValue();
    }

    /**
     * The value SimDevice holds on the device side, before any scaling or enum mapping by the
     * program.
     */
    public static Object raw(String deviceId, String propertyId) {
        return SimDevice.get(deviceId, propertyId);
    }

    public static void await(String what, BooleanSupplier condition) {
        // Polls every 50 ms for up to 30 s; on timeout, fail throws with the awaited description.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            sleep(50);
        }
    }

    /** Waits until the device holds that raw value. */
    public static void awaitRaw(String deviceId, String propertyId, Object raw) {
        // Objects.equals needs the same boxed type, so an Integer 30 never matches a Long 30.
        await(deviceId + "." + propertyId + " = " + raw + " on the device", () -> Objects.equals(raw, raw(deviceId, propertyId)));
    }

    /** Sets a raw value on the device and waits until a poll has stored it as value. */
    public static void reading(String deviceId, String propertyId, Object raw, Object value) {
        // The program sees the new raw value only after a poll. Waiting on the converted value
        // (raw 100 reads as 10 for an x0.1 property) confirms the poll has run.
        SimDevice.set(deviceId, propertyId, raw);
        await(deviceId + "." + propertyId + " = " + value, () -> Objects.equals(value, value(deviceId, propertyId)));
    }

    /** Waits until every queued command has run. */
    public static void awaitIdle() {
        // After the IO task's command list empties, a further 700 ms pause comes before any
        // assertion reads raw values.
        await("queued commands", () -> ReallinksEventBus.getIoTask().getCommands().isEmpty());
        sleep(700);
    }

    public static void sleep(long millis) {
        // Interruption becomes an unchecked exception, so callers and lambdas need no throws
        // clause.
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
