/*
 * Drives FreshAirController through the whole program, started once for the class. fa1 has the
 * full property set in UNIT. fa2 has fewer modes, its own temperature property and dehumidity
 * disabled. The Order(1) test runs first, so it sees start-up scenes before other tests change
 * them. The rest run after it, each first switching the system on in the mode it needs, because
 * mode, switches and scene files carry over between tests. Assertions compare raw values in
 * SimDevice with the JSON scene files in the temp folder.
 */
package com.jalnedex.edgehvac.hvac.business;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalnedex.edgehvac.TestRig;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.hvac.business.scene.SceneData;
import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.stubs.SimDevice;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import static com.jalnedex.edgehvac.TestRig.awaitIdle;
import static com.jalnedex.edgehvac.TestRig.device;
import static com.jalnedex.edgehvac.TestRig.raw;
import static com.jalnedex.edgehvac.TestRig.reading;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FreshAirControllerTest {
    /**
     * Static, so one temp folder holds settings and scene files for every test in the class.
     */
    @TempDir
    static Path folder;
    /**
     * switchFdbk ends with "!", so it is read-only; x0.1 properties read raw 180 as 18.
     */
    static final String[] UNIT = {"switch=bool", "switchFdbk=bool!", "mode=enum", "mdSwitch=bool", "exFanSwitch=bool", "suAirSetFanSp=enum",
            "exAirSetFanSp=enum", "frAirValStat=bool", "reAirValStat=bool", "suAirTarTemp=x0.1", "suAirTarTempRGT=x0.1", "suAirTarTempHeat=x0.1",
            "suAirTarHumiAlone", "reAirTarTemp=x0.1", "suAirTarDewP=x0.1", "reAirTarDewP=x0.1", "suAirDhSwitch=bool", "suAirRhSwitch=bool",
            "suAirAhSwitch=bool", "suAirAhEnable=bool", "suAirDhSetRate=bool", "humiCSwitch=bool"};

    @BeforeAll
    static void start() throws Exception {
        // fa2's mode enum uses KEYS indices, so close is 0, refrigeration 1 and dehumidity 3, with
        // no heating or ventilate.
        Device fa2 = device("fa2", "freshAir", "switch=bool", "mode=enum:close,refrigeration,dehumidity", "suAirTarTempAlone=x0.1", "mdSwitch=bool");
        // enable with dehumidity false is what keeps fa2 off in dehumidity mode, as the run-sync
        // test checks.
        fa2.addExpand("enable", new LinkedHashMap<>(Map.of("dehumidity", false)));
        ProductInfo productInfo = new ProductInfo();
        productInfo.setFreshAir(List.of(device("fa1", "freshAir", UNIT), fa2));
        // Per-mode supply targets for units that have suAirTarTempAlone, such as fa2.
        TestRig.start(folder, productInfo, "suAirTempAlone={\"refrigeration\":17,\"heating\":27,\"dehumidity\":19}");
    }

    /**
     * Reads the "auto-<mode>" params straight from the device's file, so they show what was last
     * stored.
     */
    static Map<String, Object> scene(String deviceId, String mode) throws Exception {
        return new ObjectMapper().readValue(folder.resolve("scene").resolve(deviceId).toFile(), SceneData.class)
                .getSceneContent().get("auto-" + mode).getParams();
    }

    static void on(ModeType modeType, String fanSpeed) {
        ReallinksEventBus.systemOn(modeType, fanSpeed);
        // Waits for the command queue to drain, so assertions see the writes that systemOn caused.
        awaitIdle();
    }

    static List<Object> raws(String deviceId, String... propertyIds) {
        // Turns raw values into strings, so Booleans and numbers of any boxed type compare as
        // text, such as "true" or "7".
        return List.of(propertyIds).stream().map(id -> String.valueOf(raw(deviceId, id))).collect(java.util.stream.Collectors.toList());
    }

    @Test
    @Order(1)
    void startUpCreatesBaseScenesFromConfigAndOnlyLogsAMissingEntry() throws Exception {
        // Ventilate is expected to hold the same base params as refrigeration.
        Map<String, Object> refrigeration = Map.of("suAirSetFanSp", "midWind", "frAirValStat", true, "reAirValStat", false, "deenergy", "close",
                "denoise", "close", "suAirTarTemp", 18, "suAirTarHumiAlone", 50, "reAirTarTemp", 26);
        assertEquals(refrigeration, scene("fa1", "refrigeration"));
        assertEquals(refrigeration, scene("fa1", "ventilate"));
        assertEquals(List.of(28, 45, 20), List.of(scene("fa1", "heating").get("suAirTarTemp"), scene("fa1", "heating").get("suAirTarHumiAlone"),
                scene("fa1", "heating").get("reAirTarTemp")));
        assertEquals(17, scene("fa2", "refrigeration").get("suAirTarTemp"), "a unit with suAirTarTempAlone takes suAirTempAlone");

        // A copy of the live config without reAirTemp builds a new controller for fa9 alone. No
        // exception and no fa9 file show that the missing entry is skipped.
        Map<String, String> config = new HashMap<>(ReallinksEventBus.getConfig());
        config.remove("reAirTemp");
        FreshAirController.of(new HashMap<>(Map.of("fa9", TestRig.loaded(device("fa9", "freshAir", "switch=bool")))), config);
        assertFalse(Files.exists(folder.resolve("scene").resolve("fa9")));
    }

    @Test
    void systemOnWritesModeSwitchesFansAndDewPointTargets() {
        // With highWind, fa1 is expected at mode 1, the KEYS index of refrigeration, and both fans
        // at 7, the index of highWind. Its dew-point targets 160 and 180 read as 16 and 18.
        on(ModeType.REFRIGERATION, "highWind");
        assertEquals(List.of("1", "true", "true", "true", "7", "7", "160", "180"),
                raws("fa1", "mode", "switch", "mdSwitch", "exFanSwitch", "suAirSetFanSp", "exAirSetFanSp", "suAirTarDewP", "reAirTarDewP"));
        // fa2 is reset to close and off, so the heating step shows what changes.
        SimDevice.set("fa2", "mode", 0);
        SimDevice.set("fa2", "switch", false);
        on(ModeType.HEATING, "lowWind");
        // Heating is not in fa2's enum, so its mode stays 0 while its switch still turns on.
        assertEquals(List.of("0", "true"), raws("fa2", "mode", "switch"), "fa2 has no heating mode");
        // With the dew point zeroed, ventilate must write mode 4 and turn mdSwitch off while
        // leaving suAirTarDewP at 0.
        SimDevice.set("fa1", "suAirTarDewP", 0);
        on(ModeType.VENTILATE, "lowWind");
        assertEquals(List.of("4", "false", "0"), raws("fa1", "mode", "mdSwitch", "suAirTarDewP"));
    }

    @Test
    void systemOffStopSyncAndOneUnitSwitched() {
        on(ModeType.REFRIGERATION, "midWind");
        // Each reading waits until the program stores true, so systemOff starts from known values.
        for (String id : List.of("frAirValStat", "suAirDhSwitch", "suAirAhSwitch", "suAirAhEnable", "humiCSwitch")) {
            reading("fa1", id, true, true);
        }
        // System off is expected to clear every switch and valve and write mode 0, the close
        // index.
        ReallinksEventBus.systemOff();
        awaitIdle();
        assertEquals(List.of("false", "false", "false", "false", "false", "false", "false", "false", "false", "0"),
                raws("fa1", "switch", "mdSwitch", "exFanSwitch", "frAirValStat", "reAirValStat", "suAirDhSwitch", "suAirAhSwitch", "suAirAhEnable", "humiCSwitch", "mode"));

        for (String id : List.of("switch", "exFanSwitch", "frAirValStat", "suAirDhSwitch")) {
            reading("fa1", id, true, true);
        }
        // The stop sync is expected to turn off only suAirDhSwitch and mdSwitch here, leaving
        // switch, exFanSwitch and frAirValStat on.
        ReallinksEventBus.getFreshAirController().syncStopProperties();
        awaitIdle();
        assertEquals(List.of("true", "true", "true", "false", "false"), raws("fa1", "switch", "exFanSwitch", "frAirValStat", "suAirDhSwitch", "mdSwitch"));

        on(ModeType.REFRIGERATION, "midWind");
        // One unit is switched off, then on again. Once back on, switch, mdSwitch and exFanSwitch
        // return, while frAirValStat stays off.
        ReallinksEventBus.updateDeviceState("fa1", false);
        awaitIdle();
        assertEquals(List.of("false", "false", "false", "false"), raws("fa1", "switch", "mdSwitch", "exFanSwitch", "frAirValStat"));
        ReallinksEventBus.updateDeviceState("fa1", true);
        awaitIdle();
        assertEquals(List.of("true", "true", "true", "false"), raws("fa1", "switch", "mdSwitch", "exFanSwitch", "frAirValStat"));
    }

    @Test
    void runSyncTurnsADisabledUnitOffResendsTargetsAndRestoresSwitches() {
        // Raw 100 reads as 10 through the x0.1 factor. The run sync is expected to resend 140 and
        // switch fa1 back on.
        on(ModeType.DEHUMIDITY, "lowWind");
        reading("fa1", "suAirTarDewP", 100, 10);
        reading("fa1", "switch", false, false);
        // fa2 is switched on by hand, so the sync must turn it off for dehumidity.
        reading("fa2", "switch", true, true);
        ReallinksEventBus.getFreshAirController().syncRunProperties();
        awaitIdle();
        assertEquals(List.of("140", "true"), raws("fa1", "suAirTarDewP", "switch"));
        assertEquals(List.of("false", "false"), raws("fa2", "switch", "mdSwitch"), "fa2 is disabled for dehumidity");
    }

    @Test
    void sceneWritesFanValvesTemperaturesAndHumidity() throws Exception {
        on(ModeType.REFRIGERATION, "lowWind");
        // The expected raws come from the stored scene file, not from fixed numbers.
        ReallinksEventBus.changeScene();
        awaitIdle();
        Map<String, Object> stored = scene("fa1", "refrigeration");
        // The enum raw is the KEYS index of the stored key; midWind, for example, gives 6.
        assertEquals(TestRig.KEYS.indexOf(stored.get("suAirSetFanSp")), raw("fa1", "suAirSetFanSp"));
        assertEquals(List.of(stored.get("frAirValStat"), stored.get("reAirValStat"), stored.get("suAirTarHumiAlone")),
                List.of(raw("fa1", "frAirValStat"), raw("fa1", "reAirValStat"), raw("fa1", "suAirTarHumiAlone")));
        // Temperatures are stored in degrees and written in tenths, so 18 becomes 180.
        // suAirTarTempRGT gets the same target as suAirTarTemp.
        long suAirTarTemp = Math.round(((Number) stored.get("suAirTarTemp")).doubleValue() * 10);
        assertEquals(List.of(suAirTarTemp, suAirTarTemp, Math.round(((Number) stored.get("reAirTarTemp")).doubleValue() * 10)),
                List.of(raw("fa1", "suAirTarTemp"), raw("fa1", "suAirTarTempRGT"), raw("fa1", "reAirTarTemp")).stream()
                        .map(value -> ((Number) value).longValue()).collect(java.util.stream.Collectors.toList()));
        // fa2 gets suAirTempAlone's refrigeration value 17, written as 170.
        assertEquals(170, raw("fa2", "suAirTarTempAlone"));
    }

    @Test
    void unitChangesAreKeptAndPerModeTemperaturesOnlyInTheirMode() throws Exception {
        on(ModeType.REFRIGERATION, "lowWind");
        // In refrigeration, suAirTarTempHeat readings must leave the stored suAirTarTemp alone,
        // while readings of suAirTarTemp and suAirTarTempRGT both update it.
        reading("fa1", "suAirTarTempHeat", 290, 29);
        reading("fa1", "suAirTarTempRGT", 210, 21);
        reading("fa1", "reAirValStat", false, false);
        // 18.5 and then 19 shows that the last reading wins. Comparing with Integer 19 means the
        // file must hold 19, not 19.0.
        reading("fa1", "suAirTarTemp", 185, 18.5);
        reading("fa1", "suAirTarTemp", 190, 19);
        reading("fa1", "suAirTarTempHeat", 300, 30);
        assertEquals(19, scene("fa1", "refrigeration").get("suAirTarTemp"));
        // RGT 20 replaces 19 under the same key, and the change to reAirValStat is kept too.
        reading("fa1", "suAirTarTempRGT", 200, 20);
        reading("fa1", "reAirValStat", true, true);
        assertEquals(20, scene("fa1", "refrigeration").get("suAirTarTemp"));
        assertEquals(true, scene("fa1", "refrigeration").get("reAirValStat"));
    }

    @Test
    void unitAddedWhileRunningAndSwitchState() throws Exception {
        on(ModeType.REFRIGERATION, "midWind");
        // A unit added while the system runs is expected to get its switch on, fan 6 for midWind
        // and raw 180. It also gets a new scene file holding 18.
        ReallinksEventBus.addDevice("freshAir", TestRig.loaded(device("fa3", "freshAir", "switch=bool", "suAirSetFanSp=enum", "suAirTarTemp=x0.1")));
        awaitIdle();
        assertEquals(List.of("true", "6", "180"), raws("fa3", "switch", "suAirSetFanSp", "suAirTarTemp"));
        assertEquals(18, scene("fa3", "refrigeration").get("suAirTarTemp"));
        // fa4's scene file exists before the unit is added, so its own 21 is sent as 210 and not
        // the base 18.
        Files.writeString(folder.resolve("scene").resolve("fa4"), "{\"sceneContent\":{\"auto-refrigeration\":{\"params\":{\"suAirTarTemp\":21}}}}");
        ReallinksEventBus.addDevice("freshAir", TestRig.loaded(device("fa4", "freshAir", "suAirTarTemp=x0.1")));
        awaitIdle();
        assertEquals(210, raw("fa4", "suAirTarTemp"), "a unit with a scene file keeps it");

        FreshAirController controller = ReallinksEventBus.getFreshAirController();
        // With switchFdbk false and switch true, fa1 reports the feedback. fa3, which has no
        // switchFdbk, reports its switch, and an unknown id gives an empty Optional.
        reading("fa1", "switchFdbk", false, false);
        reading("fa1", "switch", true, true);
        assertEquals(Optional.of(false), controller.getSwitchState("fa1"));
        assertEquals(Optional.of(true), controller.getSwitchState("fa3"));
        assertEquals(Optional.empty(), controller.getSwitchState("nope"));
    }
}
