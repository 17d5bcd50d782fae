/*
 * Exercises HMIController through ReallinksEventBus against simulated panels p1, p2 and p4 and one
 * unit, f1, which TestRig starts once from a shared temp folder. Every test therefore sees the
 * state the earlier ones left, and most begin by calling systemOn to set mode and fan speed. Scene
 * files under scene/ are read back with Jackson to check what the controller stored, and raw()
 * checks the register values it wrote. awaitIdle and awaitRaw wait for queued writes to finish
 * before anything is asserted.
 */
package com.jalnedex.edgehvac.hvac.business;

import com.jalnedex.edgehvac.TestRig;
import com.jalnedex.edgehvac.core.common.ErrorType;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.hvac.business.scene.SceneData;
import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.stubs.SimDevice;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.jalnedex.edgehvac.TestRig.await;
import static com.jalnedex.edgehvac.TestRig.awaitIdle;
import static com.jalnedex.edgehvac.TestRig.awaitRaw;
import static com.jalnedex.edgehvac.TestRig.device;
import static com.jalnedex.edgehvac.TestRig.link;
import static com.jalnedex.edgehvac.TestRig.raw;
import static com.jalnedex.edgehvac.TestRig.reading;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HMIControllerTest {
    @TempDir
    static Path folder;
    /**
     * Existing scene for f1 with switch off and tempSet 22. Startup must leave the file byte for
     * byte, changeScene must then keep f1 off, and a device added with this file gets raw tempSet
     * 220 rather than the base 200.
     */
    static final String KEPT = "{\"deviceType\":\"hmi\",\"deviceId\":\"f1\",\"sceneContent\":{"
            + "\"auto-refrigeration\":{\"params\":{\"switch\":false,\"tempSet\":22,\"windSpeedSet\":\"midWind\",\"deenergy\":\"open\",\"mode\":\"refrigeration\"}},"
            + "\"auto-heating\":{\"params\":{\"switch\":false,\"tempSet\":22,\"windSpeedSet\":\"midWind\",\"deenergy\":\"open\",\"mode\":\"heating\"}}}}";

    @BeforeAll
    static void start() throws Exception {
        // In these specs x0.1 makes the raw register ten times the value, so a stored tempSet of
        // 20 shows up as raw 200 in the scene tests.
        Device p1 = device("p1", "panel", "switch=bool", "mode=enum", "modeFdbk=enum!", "tempSet=x0.1", "coTempSet=x0.1", "heTempSet=x0.1",
                "windSpeedSet=enum", "coWindSpeedSet=enum", "deenergy=enum", "coTempSetULim", "coTempSetLLim", "heTempSetULim", "heTempSetLLim",
                "tempConOffset=x0.1", "humiSet", "equipStat");
        // The setter test awaits equipStat 1, 2, 4 and 8 for frEquipStat, topEquipStat,
        // deHumiEquipStat and auxiliaryHot, the reciprocals of these factors 1, 0.5, 0.25 and
        // 0.125.
        p1.getPropertyMetadataWithId("equipStat").get().getExpands().putAll(Map.of("frEquipStat", Map.of("scalingFactor", 1),
                "topEquipStat", Map.of("scalingFactor", 0.5), "deHumiEquipStat", Map.of("scalingFactor", 0.25), "auxiliaryHot", Map.of("scalingFactor", 0.125)));
        // Links p1's frEquipStat and auxiliaryHot to f1, so setting them, or switching p1 off,
        // also drives f1.
        p1.addExpand("deviceLink", List.of(link("frEquipStat", "f1", "frEquipStat", null), link("auxiliaryHot", "f1", "auxiliaryHot", null)));
        Device p2 = device("p2", "panel", "switch=bool", "topRelay=bool");
        // p2 reaches topEquipStat only through this bind onto f1. Making f1 unreachable later
        // forces a WRITE error reply for p2.
        p2.getDeviceMetadata().getExpands().put("bind", Map.of("relevancy", List.of(link("topEquipStat", "f1", "topRelay", "topEquipStat"))));
        Device p4 = device("p4", "panel", "switch=bool", "mode=enum", "tempSet=x0.1", "coTempSet=x0.1", "windSpeedSet=enum");
        Device f1 = device("f1", "equipStat", "switch=bool", "frEquipStat=bool", "topEquipStat=bool", "deHumiEquipStat=bool", "auxiliaryHot=bool");
        // Every device starts with ventilate disabled. The first test checks that startup fills in
        // refrigeration, heating and dehumidity as true, which leaves ventilate with no device to
        // write to.
        for (Device device : List.of(p1, p2, p4, f1)) {
            device.addExpand("enable", new LinkedHashMap<>(Map.of("ventilate", false)));
        }
        ProductInfo productInfo = new ProductInfo();
        productInfo.setTerminal(List.of(p1, p2, p4, f1));
        // f1's file must exist before start, so startup finds it instead of creating a base scene.
        Files.createDirectories(folder.resolve("scene"));
        Files.writeString(folder.resolve("scene").resolve("f1"), KEPT);
        TestRig.start(folder, productInfo);
    }

    /**
     * Rereads the device's scene file on every call and returns the params of one key such as
     * auto-refrigeration. It throws while the file is missing or unreadable, which the polling
     * lambdas below treat as not yet.
     */
    static Map<String, Object> scene(String deviceId, String key) throws Exception {
        SceneData sceneData = new com.fasterxml.jackson.databind.ObjectMapper().readValue(folder.resolve("scene").resolve(deviceId).toFile(), SceneData.class);
        return sceneData.getSceneContent().get(key).getParams();
    }

    @Test
    void startUpCreatesBaseScenesKeepsExistingOnesAndHandlesEnable() throws Exception {
        // Base scenes for a new file: refrigeration at 20 with lowWind and deenergy close, heating
        // at 25, dehumidity run in refrigeration mode, and ventilate at 25.
        assertEquals(Map.of("switch", true, "tempSet", 20, "windSpeedSet", "lowWind", "deenergy", "close", "mode", "refrigeration"), scene("p2", "auto-refrigeration"));
        assertEquals(25, scene("p2", "auto-heating").get("tempSet"));
        assertEquals("refrigeration", scene("p2", "auto-dehumidity").get("mode"));
        assertEquals(List.of("ventilate", 25), List.of(scene("p2", "auto-ventilate").get("mode"), scene("p2", "auto-ventilate").get("tempSet")));
        assertEquals(KEPT, Files.readString(folder.resolve("scene").resolve("f1")));
        // The enable map keeps ventilate false and gains the other three modes as true.
        assertEquals(Map.of("ventilate", false, "refrigeration", true, "heating", true, "dehumidity", true), device("p2").getDeviceExpand("enable").get());
    }

    @Test
    void systemOnWritesModeLimitsOffsetAndHumidityOnlyInAVisibleMode() {
        // Drains the startup writes first, so the empty queue checked below reflects only the
        // ventilate call.
        awaitIdle();
        ReallinksEventBus.systemOn(ModeType.VENTILATE, "lowWind");
        assertTrue(ReallinksEventBus.getIoTask().getCommands().isEmpty(), "no device is enabled for ventilate");
        for (String id : List.of("mode", "coTempSetULim", "coTempSetLLim", "heTempSetULim", "heTempSetLLim", "tempConOffset", "humiSet")) {
            // Zeroes the registers, so the values asserted below must come from the refrigeration
            // systemOn and not from earlier tests.
            SimDevice.set("p1", id, 0);
        }
        ReallinksEventBus.systemOn(ModeType.REFRIGERATION, "lowWind");
        awaitIdle();
        // Refrigeration writes humiSet 55, mode 1, limits 30 and 16 for both cooling and heating,
        // offset raw 5 (0.5 at x0.1), and never writes modeFdbk.
        assertEquals(55, raw("p1", "humiSet"));
        assertEquals(1, raw("p1", "mode"));
        assertEquals(List.of(30, 16, 30, 16), List.of(raw("p1", "coTempSetULim"), raw("p1", "coTempSetLLim"), raw("p1", "heTempSetULim"), raw("p1", "heTempSetLLim")));
        assertEquals(5, raw("p1", "tempConOffset"));
        assertNull(raw("p1", "modeFdbk"));
    }

    @Test
    void systemOffStopSyncAndInvisibleRunSyncTurnOutputsOff() {
        ReallinksEventBus.systemOn(ModeType.REFRIGERATION, "lowWind");
        // Outputs are read as on, so systemOff has something to clear.
        reading("p1", "switch", true, true);
        reading("f1", "topEquipStat", true, true);
        reading("f1", "deHumiEquipStat", true, true);
        ReallinksEventBus.systemOff();
        awaitRaw("p1", "switch", false);
        awaitRaw("f1", "deHumiEquipStat", false);
        // systemOff clears every f1 output, p2's bound topRelay and p1's equipStat word.
        assertEquals(List.of(false, false, false), List.of(raw("f1", "switch"), raw("f1", "frEquipStat"), raw("f1", "topEquipStat")));
        assertEquals(false, raw("p2", "topRelay"));
        assertEquals(0, raw("p1", "equipStat"));

        reading("p1", "switch", true, true);
        reading("f1", "topEquipStat", true, true);
        // syncStopProperties clears f1's outputs but, unlike systemOff, leaves p1's switch on.
        ReallinksEventBus.getHmiController().syncStopProperties();
        awaitRaw("f1", "topEquipStat", false);
        awaitIdle();
        assertEquals(true, raw("p1", "switch"), "stop sync leaves the switch");

        // p1 is disabled for ventilate, so syncRunProperties switches it off. The systemOff
        // afterwards leaves the system off for later tests.
        ReallinksEventBus.systemOn(ModeType.VENTILATE, "lowWind");
        ReallinksEventBus.getHmiController().syncRunProperties();
        awaitRaw("p1", "switch", false);
        ReallinksEventBus.systemOff();
    }

    @Test
    void sceneWritesTheStoredSettingsOfTheCurrentMode() {
        ReallinksEventBus.systemOn(ModeType.REFRIGERATION, "lowWind");
        ReallinksEventBus.changeScene();
        awaitIdle();
        // Mode refrigeration is raw 1 and lowWind raw 5. The stored 20 goes to both tempSet and
        // coTempSet as 200, and the fan speed goes to both fan registers.
        assertEquals(List.of(true, 1, 200, 200, 5, 5), List.of(raw("p1", "switch"), raw("p1", "mode"), raw("p1", "tempSet"),
                raw("p1", "coTempSet"), raw("p1", "windSpeedSet"), raw("p1", "coWindSpeedSet")));
        assertEquals(false, raw("f1", "switch"), "f1 keeps its own scene file");

        ReallinksEventBus.systemOn(ModeType.HEATING, "lowWind");
        ReallinksEventBus.changeScene();
        // In heating the auto-heating 25 goes to heTempSet as 250, and mode becomes raw 2.
        awaitRaw("p1", "heTempSet", 250);
        awaitRaw("p1", "mode", 2);
        awaitIdle();
    }

    @Test
    void panelChangesAreKeptAndWrittenBackByTheNextScene() throws Exception {
        ReallinksEventBus.systemOn(ModeType.REFRIGERATION, "lowWind");
        ReallinksEventBus.changeScene();
        awaitIdle();
        // Panel readings go into the scene of the current system mode, auto-refrigeration, even
        // though the panel mode read is dehumidity (raw 3). Raw fan speed 7 is stored as highWind.
        reading("p4", "coTempSet", 235, 23.5);
        reading("p4", "windSpeedSet", 7, 7);
        reading("p4", "mode", 3, 3);
        await("kept", () -> {
            // A failed read, such as one that catches the file mid-write, counts as not yet rather
            // than failing the test.
            try {
                return scene("p4", "auto-refrigeration").get("mode").equals("dehumidity");
            } catch (Exception e) {
                return false;
            }
        });
        Map<String, Object> kept = scene("p4", "auto-refrigeration");
        assertEquals(23.5, kept.get("tempSet"));
        assertEquals("highWind", kept.get("windSpeedSet"));
        // The next scene writes the kept 23.5 back as raw 235.
        ReallinksEventBus.changeScene();
        awaitRaw("p4", "tempSet", 235);
        ReallinksEventBus.systemOn(ModeType.HEATING, "lowWind");
        // A switch-off read in heating lands only in auto-heating, and auto-refrigeration keeps
        // switch true.
        reading("p4", "switch", false, false);
        await("switch kept", () -> {
            try {
                return Boolean.FALSE.equals(scene("p4", "auto-heating").get("switch"));
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals(true, scene("p4", "auto-refrigeration").get("switch"));
        awaitIdle();
    }

    @Test
    void oneDeviceSwitchedAndADeviceAddedWhileRunning() throws Exception {
        ReallinksEventBus.systemOn(ModeType.REFRIGERATION, "lowWind");
        reading("f1", "frEquipStat", true, true);
        // Switching p1 off also clears f1's frEquipStat through p1's deviceLink.
        ReallinksEventBus.updateDeviceState("p1", false);
        awaitRaw("p1", "switch", false);
        awaitRaw("f1", "frEquipStat", false);
        ReallinksEventBus.updateDeviceState("p1", true);
        awaitRaw("p1", "switch", true);

        Device p3 = device("p3", "panel", "switch=bool", "mode=enum", "tempSet=x0.1", "coTempSetULim");
        p3.addExpand("enable", Map.of("ventilate", false));
        // A panel added while running in refrigeration gets a base scene (tempSet 20) and joins
        // the controller's map. It is written at once: mode 1, switch on, tempSet 200, and cooling
        // upper limit 30.
        ReallinksEventBus.addDevice("terminal", TestRig.loaded(p3));
        awaitRaw("p3", "tempSet", 200);
        assertEquals(List.of(1, true, 30), List.of(raw("p3", "mode"), raw("p3", "switch"), raw("p3", "coTempSetULim")));
        assertEquals(20, scene("p3", "auto-refrigeration").get("tempSet"));
        assertTrue(ReallinksEventBus.getHmiController().getDevices().containsKey("p3"));

        Device p5 = device("p5", "panel", "switch=bool", "tempSet=x0.1");
        p5.addExpand("enable", Map.of("ventilate", false));
        // With a scene file already present, p5 takes its 22 (raw 220) instead of the base 20.
        Files.writeString(folder.resolve("scene").resolve("p5"), KEPT);
        ReallinksEventBus.addDevice("terminal", TestRig.loaded(p5));
        awaitRaw("p5", "tempSet", 220);
        awaitIdle();
    }

    @Test
    void subEquipmentSettersDriveBoundLinkedWordAndDirectProperties() {
        HMIController hmi = ReallinksEventBus.getHmiController();
        awaitIdle();
        // Each p1 setter writes the linked f1 property where there is one, plus equipStat. The
        // word reads 1, 2, 4, then 8, one value per output rather than a running sum.
        hmi.setFREquipStat(device("p1"), true);
        awaitRaw("f1", "frEquipStat", true);
        awaitRaw("p1", "equipStat", 1);
        hmi.setTopEquipStat(device("p1"), true);
        awaitRaw("p1", "equipStat", 2);
        hmi.setDehumiEquipStat(device("p1"), true);
        awaitRaw("p1", "equipStat", 4);
        hmi.setAuxiliaryHotEquipStat(device("p1"), true);
        awaitRaw("p1", "equipStat", 8);
        awaitRaw("f1", "auxiliaryHot", true);

        // On p2 the output shows up as topRelay. Once f1 is unreachable, the same write is
        // answered with a WRITE error for p2.
        hmi.setTopEquipStat(device("p2"), true);
        awaitRaw("p2", "topRelay", true);
        SimDevice.setReachable("f1", false);
        // Cleared so the reply found below can only come from this write.
        TestRig.EVENTS.clear();
        hmi.setTopEquipStat(device("p2"), false);
        await("write through f1 refused", () -> !TestRig.events("WritePropertyMessageReply", "p2").isEmpty());
        assertEquals(ErrorType.WRITE.code, TestRig.events("WritePropertyMessageReply", "p2").get(0).get("retCode"));
        SimDevice.setReachable("f1", true);

        reading("f1", "frEquipStat", true, true);
        // frEquipStat already reads true, so the setter queues nothing.
        hmi.setFREquipStat(device("f1"), true);
        assertTrue(ReallinksEventBus.getIoTask().getCommands().isEmpty(), "an unchanged direct state is not sent again");
    }
}
