/*
 * Checks the device polling and command loop against SimDevice registers, using a rig started once
 * with three devices. They are a sensor with a runtime schedule, a panel whose temperature is
 * bound to the sensor, and a freshAir unit. Tests change raw values with reading or SimDevice.set,
 * let the loop poll them, and check what it posts on the event bus: reports, online and offline
 * messages, notices, Device events and replies. TestRig.EVENTS is cleared before each test, so
 * each test sees only its own events.
 */
package com.jalnedex.edgehvac.hvac.perception;

import com.jalnedex.edgehvac.TestRig;
import com.jalnedex.edgehvac.core.common.ErrorType;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.core.device.DeviceState;
import com.jalnedex.edgehvac.core.device.ReadPropertyCommand;
import com.jalnedex.edgehvac.core.device.WritePropertyCommand;
import com.jalnedex.edgehvac.hvac.business.ProductInfo;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;
import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.stubs.SimDevice;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import static com.jalnedex.edgehvac.TestRig.await;
import static com.jalnedex.edgehvac.TestRig.events;
import static com.jalnedex.edgehvac.TestRig.reading;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ExecuteIOTaskTest {
    @TempDir
    static Path folder;

    @BeforeAll
    static void start() throws Exception {
        Device sensor = TestRig.device("sensor", "tempHumiSensor", "switch=bool", "temperature=x0.1!", "mode=enum");
        // A mutable map, because the switch test expects enable to end up false here and in the
        // saved file.
        sensor.addExpand("runtime", new java.util.LinkedHashMap<>(Map.of("enable", true, "start", "08:00")));
        Device bound = TestRig.device("bound", "panel", "temperature!", "coTempSet=x0.1");
        // bound's temperature comes from the sensor through this link, and its changes are noticed
        // under the link name tempSet.
        bound.getDeviceMetadata().getExpands().put("bind", Map.of("relevancy", List.of(TestRig.link("tempSet", "sensor", "temperature", "temperature"))));
        Device fresh = TestRig.device("fresh", "freshAir", "suAirTarTempRGT=x0.1", "reTarTemp", "label=bool!");
        ProductInfo productInfo = new ProductInfo();
        productInfo.setOther(List.of(sensor, bound));
        productInfo.setFreshAir(List.of(fresh));
        TestRig.start(folder, productInfo);
    }

    @BeforeEach
    void clear() {
        TestRig.EVENTS.clear();
    }

    @Test
    void pollReportsChangedValuesConvertedAndGoesOnlineOnce() {
        // Raw 265 is reported converted, as 26.5.
        reading("sensor", "temperature", 265, 26.5);
        await("report", () -> events("ReportPropertyMessage", "sensor").stream()
                .anyMatch(report -> Map.of("temperature", 26.5).equals(report.get("properties"))));
        // Spans several polls; an unchanged value must not be reported again.
        TestRig.sleep(1500);
        assertEquals(1, events("ReportPropertyMessage", "sensor").size(), "an unchanged value is not reported again");
        assertTrue(events("OnlineMessage", "sensor").isEmpty(), "online is posted on the change only");
        assertEquals(DeviceState.ONLINE, TestRig.device("sensor").getState());
    }

    @Test
    void failingDeviceGoesOfflineOnceWithItsErrorAndComesBack() {
        reading("fresh", "reTarTemp", 3, 3);
        // Failed reads take fresh offline with a single OfflineMessage carrying CONNECT, not one
        // per failed poll.
        SimDevice.setReachable("fresh", false);
        await("offline", () -> TestRig.device("fresh").getState() == DeviceState.OFFLINE);
        TestRig.sleep(1000);
        List<Map<String, Object>> offline = events("OfflineMessage", "fresh");
        assertEquals(1, offline.size());
        assertEquals(ErrorType.CONNECT.code, offline.get(0).get("retCode"));

        SimDevice.setReachable("fresh", true);
        await("online again", () -> TestRig.device("fresh").getState() == DeviceState.ONLINE);
        assertEquals(ErrorType.NONE, TestRig.device("fresh").getErrorType());

        // A raw value that cannot be parsed is a READ error. It posts a second offline message
        // naming NumberFormatException and leaves error type READ until a good read brings fresh
        // back online.
        SimDevice.set("fresh", "reTarTemp", "not a number");
        await("offline on a bad value", () -> events("OfflineMessage", "fresh").size() == 2);
        Map<String, Object> readError = events("OfflineMessage", "fresh").get(1);
        assertEquals(ErrorType.READ.code, readError.get("retCode"));
        assertTrue(readError.get("retMsg").toString().contains("NumberFormatException"));
        assertEquals(ErrorType.READ, TestRig.device("fresh").getErrorType());
        SimDevice.set("fresh", "reTarTemp", 3);
        await("online after a good read", () -> TestRig.device("fresh").getState() == DeviceState.ONLINE);
    }

    @Test
    void boundPropertyTakesTheBoundDeviceValueAndIsNoticedUnderItsFunction() {
        // bound's own register is set to 999 to show that it is ignored in favour of the sensor's
        // 25.
        SimDevice.set("bound", "temperature", 999);
        reading("sensor", "temperature", 250, 25);
        await("bound value", () -> Integer.valueOf(25).equals(TestRig.value("bound", "temperature")));
        reading("bound", "coTempSet", 235, 23.5);
        // With the sensor at 27.5, the notice for bound is keyed tempSet, not temperature.
        reading("sensor", "temperature", 275, 27.5);
        await("notice under funcType", () -> events("HashMap", "bound").contains(Map.of("event", "HashMap", "deviceId", "bound", "tempSet", 27.5)));
    }

    @Test
    void watchedChangesArePostedAsNoticesAndSlaveDevicesThemselves() {
        // Primes earlier values and then clears the events, so only the changes below count.
        reading("sensor", "mode", 1, 1);
        reading("fresh", "suAirTarTempRGT", 180, 18);
        reading("fresh", "reTarTemp", 5, 5);
        TestRig.EVENTS.clear();
        reading("sensor", "mode", 2, 2);
        reading("fresh", "suAirTarTempRGT", 190, 19);
        // This change raises no notice. Only mode (raw 2, shown as heating) and suAirTarTempRGT
        // (19) do, as the exact list below requires.
        reading("sensor", "temperature", 301, 30.1);
        await("notices", () -> events("HashMap", null).size() == 2);
        assertEquals(List.of(Map.of("event", "HashMap", "deviceId", "sensor", "mode", "heating"),
                Map.of("event", "HashMap", "deviceId", "fresh", "suAirTarTempRGT", 19)), events("HashMap", null));
        assertFalse(events("Device", "sensor").isEmpty());
        assertFalse(events("Device", "fresh").isEmpty());
        // Device events are posted for the sensor and fresh but not for bound.
        assertTrue(events("Device", "bound").isEmpty());
    }

    @Test
    void switchChangeWhileSystemOnDisablesTheRuntimeScheduleOnce() throws Exception {
        reading("sensor", "switch", true, true);
        ReallinksEventBus.systemOn(ModeType.REFRIGERATION, "lowWind");
        // Switching off while the system is on disables the runtime schedule. It posts one
        // deviceRuntimeSet reply and saves enable false to productInfo.json.
        reading("sensor", "switch", false, false);
        await("runtime reply", () -> events("OthersMessageReply", null).size() == 1);
        Map<String, Object> reply = events("OthersMessageReply", null).get(0);
        assertEquals("deviceRuntimeSet", reply.get("type"));
        assertEquals(Map.of("enable", false, "start", "08:00", "deviceId", "sensor"), reply.get("data"));
        Device saved = ProductInfo.load(folder.resolve("productInfo.json").toString()).getOther().get(0);
        assertEquals(false, ((Map<?, ?>) saved.getDeviceExpand("runtime").get()).get("enable"));
        // Switching back on posts no second reply.
        reading("sensor", "switch", true, true);
        TestRig.sleep(700);
        assertEquals(1, events("OthersMessageReply", null).size());
        // Leaves the system off for later tests.
        ReallinksEventBus.systemOff();
    }

    @Test
    void readCommandRepliesConvertedValuesAndSurvivesAnUnknownDevice() {
        reading("sensor", "temperature", 212, 21.2);
        // A read for a device the rig lacks is queued first; the sensor read after it must still
        // be answered.
        ReadPropertyCommand ghost = new ReadPropertyCommand();
        ghost.setDeviceId("ghost");
        ghost.setProtocol("sim");
        ReallinksEventBus.getIoTask().addCommand(ghost);
        SimDevice.set("sensor", "temperature", 215);
        // The reply carries the value polled at read time, 21.5 from raw 215, with the caller's
        // messageId.
        ReallinksEventBus.readProperties("m1", "sensor", List.of("temperature"));
        await("read reply", () -> events("ReadPropertyMessageReply", "sensor").size() == 1);
        Map<String, Object> reply = events("ReadPropertyMessageReply", "sensor").get(0);
        assertEquals(Map.of("temperature", 21.5), reply.get("properties"));
        assertEquals("m1", reply.get("messageId"));
        assertEquals("edge-test", reply.get("edgeId"));

        SimDevice.setReachable("sensor", false);
        // A failed read answers with READ and the last value held, 21.5.
        ReallinksEventBus.readProperties("m2", "sensor", List.of("temperature"));
        await("failed read reply", () -> events("ReadPropertyMessageReply", "sensor").size() == 2);
        reply = events("ReadPropertyMessageReply", "sensor").get(1);
        assertEquals(ErrorType.READ.code, reply.get("retCode"));
        assertEquals(Map.of("temperature", 21.5), reply.get("properties"));
        SimDevice.setReachable("sensor", true);
    }

    @Test
    void writeCommandWritesScaledValuesAndRepliesEachFailure() {
        // 26.5 is written as raw 265 at x0.1, then replied and posted as a notice.
        ReallinksEventBus.writeProperty("m3", "fresh", "suAirTarTempRGT", 26.5);
        await("write reply", () -> events("WritePropertyMessageReply", "fresh").size() == 1);
        assertEquals(265, SimDevice.get("fresh", "suAirTarTempRGT"));
        assertEquals(26.5, TestRig.value("fresh", "suAirTarTempRGT"));
        assertEquals(Map.of("suAirTarTempRGT", 26.5), events("WritePropertyMessageReply", "fresh").get(0).get("properties"));
        assertTrue(events("HashMap", "fresh").contains(Map.of("event", "HashMap", "deviceId", "fresh", "suAirTarTempRGT", 26.5)));

        Device fresh = TestRig.device("fresh");
        // One command with two properties, label with a null value and reTarTemp added to the same
        // map. Each gets its own reply in that order: label fails with WRITE and reTarTemp
        // succeeds.
        WritePropertyCommand command = WritePropertyCommand.of("m4", fresh, fresh.getPropertyMetadataWithId("label").get(), null);
        command.getProperties().put("reTarTemp", fresh.getPropertyMetadataWithId("reTarTemp").get());
        fresh.getPropertyMetadataWithId("label").get().setSValue(true);
        // reTarTemp's 7 is set on the metadata object the command holds, and 7 is what reaches the
        // register.
        fresh.getPropertyMetadataWithId("reTarTemp").get().setSValue(7);
        TestRig.EVENTS.clear();
        ReallinksEventBus.getIoTask().addCommand(command);
        await("two replies", () -> events("WritePropertyMessageReply", "fresh").size() == 2);
        List<Map<String, Object>> replies = events("WritePropertyMessageReply", "fresh");
        assertEquals(ErrorType.WRITE.code, replies.get(0).get("retCode"));
        // singletonMap is used because Map.of rejects null values.
        assertEquals(java.util.Collections.singletonMap("label", null), replies.get(0).get("properties"));
        assertEquals(ErrorType.NONE.code, replies.get(1).get("retCode"));
        assertEquals(Map.of("reTarTemp", 7), replies.get(1).get("properties"));
        assertEquals(7, SimDevice.get("fresh", "reTarTemp"));
    }

    @Test
    void stopEndsTheLoop() {
        Device solo = TestRig.loaded(TestRig.device("solo", "panel", "temperature"));
        // A separate task with its own executor and one device, outside the rig's loop, so stop
        // can be checked on its own.
        ExecuteIOTask task = new DeviceIOTask().setMark("solo").setService(Executors.newSingleThreadScheduledExecutor()).addDevice(solo);
        SimDevice.set("solo", "temperature", 1);
        task.open();
        await("solo polled", () -> Integer.valueOf(1).equals(solo.getPropertyMetadataWithId("temperature").get().getValue()));
        task.stop();
        // After stop, the later raw change is not read, and the value stays 1.
        TestRig.sleep(700);
        SimDevice.set("solo", "temperature", 2);
        TestRig.sleep(1000);
        assertEquals(1, solo.getPropertyMetadataWithId("temperature").get().getValue());
    }
}
