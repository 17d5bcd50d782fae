/*
 * Runs HMIPolicy one cycle at a time over five areas, a1 to a5, each pairing panel p<n> with unit
 * f<n>, and checks the outputs written to each unit. The areas differ on purpose. Panels in a1 and
 * a2 report humidity while a3 to a5 report dewPoint, f2 has only two outputs and no switch, hex1
 * reaches f3 by deviceLink, and hex2 and energy1 sit in a4 and a5. cycle sets the shared system
 * state, confirms matches, runs process and waits for the writes, and all tests share the rig
 * started once.
 */
package com.jalnedex.edgehvac.hvac.computation.policy.action;

import com.jalnedex.edgehvac.TestRig;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.hvac.business.ProductInfo;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;
import com.jalnedex.edgehvac.hvac.business.SysState;
import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.computation.policy.model.PolicyMode;
import com.jalnedex.edgehvac.hvac.computation.policy.model.PolicyType;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.jalnedex.edgehvac.TestRig.device;
import static com.jalnedex.edgehvac.TestRig.raw;
import static com.jalnedex.edgehvac.TestRig.reading;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HMIPolicyTest {
    @TempDir
    static Path folder;
    static final PolicyMode HMI = new PolicyMode(PolicyType.HMI);
    /**
     * Output set for every unit except f2. switch lets a test turn a unit off.
     */
    static final String[] OUTPUTS = {"switch=bool", "frEquipStat=bool", "topEquipStat=bool", "deHumiEquipStat=bool", "auxiliaryHot=bool"};

    /**
     * Tags a device with an areaPath expand and returns it, so devices can be built and placed
     * inline.
     */
    static Device inArea(Device device, String areaPath) {
        device.addExpand("areaPath", areaPath);
        return device;
    }

    @BeforeAll
    static void start() throws Exception {
        List<Device> terminal = new ArrayList<>();
        for (int area = 1; area <= 5; area++) {
            // Areas 1 and 2 give humidity, from which a dewpoint is worked out; areas 3 to 5 give
            // dewPoint directly.
            String dewPoint = area < 3 ? "humidity!" : "dewPoint=x0.1!";
            terminal.add(inArea(device("p" + area, "panel", "temperature=x0.1!", dewPoint, "boardTemp=x0.1!", "coTempSet=x0.1", "heTempSet=x0.1",
                    "extSensor=bool"), "a" + area));
        }
        for (int area = 1; area <= 5; area++) {
            // f2 has no switch, topEquipStat or auxiliaryHot, for the one-output-kind test.
            terminal.add(inArea(area == 2 ? device("f2", "equipStat", "frEquipStat=bool", "deHumiEquipStat=bool") : device("f" + area, "equipStat", OUTPUTS), "a" + area));
        }
        Device hex1 = device("hex1", "hex", "suTemp=x0.1!", "reTemp=x0.1!");
        // hex1 has no areaPath and reaches f3 only through this link.
        hex1.addExpand("deviceLink", List.of(Map.of("deviceId", "f3")));
        ProductInfo productInfo = new ProductInfo();
        productInfo.setTerminal(terminal);
        // hex2 in a4 and energy1 in a5 are the water sources for the default-water test.
        productInfo.setHeatExchange(List.of(hex1, inArea(device("hex2", "hex", "suTemp=x0.1!", "reTemp=x0.1!"), "a4")));
        productInfo.setHost(List.of(inArea(device("energy1", "energy", "suTemp=x0.1!", "reTemp=x0.1!"), "a5")));
        TestRig.start(folder, productInfo);
    }

    /** One control cycle of the policy in that mode, with its writes done. */
    static void cycle(HMIPolicy policy, ModeType modeType) {
        // Mode and switch go on the shared SysState before matching, since matches depends on
        // both.
        SysState state = ReallinksEventBus.getCurrentSysState();
        state.setModeType(modeType);
        state.setSystemSwitch(true);
        assertTrue(policy.matches(HMI));
        policy.process(HMI);
        TestRig.awaitIdle();
    }

    /**
     * String.valueOf turns an unwritten null into "null", because List.of rejects null elements.
     * The order is frEquipStat, topEquipStat, deHumiEquipStat, auxiliaryHot.
     */
    static List<Object> outputs(String deviceId) {
        return List.of(String.valueOf(raw(deviceId, "frEquipStat")), String.valueOf(raw(deviceId, "topEquipStat")),
                String.valueOf(raw(deviceId, "deHumiEquipStat")), String.valueOf(raw(deviceId, "auxiliaryHot")));
    }

    @Test
    void warmZoneStagesCoolingOnAndOffAndASwitchedOffUnitGetsAllOff() {
        HMIPolicy policy = new HMIPolicy();
        reading("f1", "switch", true, true);
        reading("p1", "humidity", 40, 40);
        reading("p1", "boardTemp", 250, 25);
        reading("p1", "coTempSet", 260, 26);
        reading("p1", "temperature", 300, 30);
        // With setpoint 26 and 30 read (4 above), floor and top cooling both come on. Board 25 at
        // humidity 40 leaves dehumidify off.
        cycle(policy, ModeType.REFRIGERATION);
        assertEquals(List.of("true", "true", "false", "false"), outputs("f1"));
        reading("p1", "temperature", 262, 26.2);
        // At 26.2, floor cooling drops out and top stays on.
        cycle(policy, ModeType.REFRIGERATION);
        assertEquals(List.of("false", "true", "false", "false"), outputs("f1"));
        reading("p1", "temperature", 255, 25.5);
        // At 25.5, below the setpoint, everything is off.
        cycle(policy, ModeType.REFRIGERATION);
        assertEquals(List.of("false", "false", "false", "false"), outputs("f1"));

        reading("p1", "temperature", 300, 30);
        reading("f1", "switch", false, false);
        // A unit whose switch reads false gets all outputs off, even at 30.
        cycle(policy, ModeType.REFRIGERATION);
        assertEquals(List.of("false", "false", "false", "false"), outputs("f1"));
        // Switch restored for later tests.
        reading("f1", "switch", true, true);
    }

    @Test
    void areaWithOneKindOfOutputSwitchesTogether() {
        HMIPolicy policy = new HMIPolicy();
        reading("p2", "coTempSet", 260, 26);
        reading("p2", "temperature", 266, 26.6);
        // f2's only cooling output comes on at 26.6 and, after the next reading, goes off at 25.9,
        // below setpoint 26.
        cycle(policy, ModeType.REFRIGERATION);
        assertEquals("true", String.valueOf(raw("f2", "frEquipStat")), "on at setpoint + 0.5, not setpoint + 3");
        reading("p2", "temperature", 259, 25.9);
        cycle(policy, ModeType.REFRIGERATION);
        assertEquals("false", String.valueOf(raw("f2", "frEquipStat")));
    }

    @Test
    void heatingStagesTopThenFloorWithAuxiliaryHeat() {
        HMIPolicy policy = new HMIPolicy();
        reading("f1", "switch", true, true);
        reading("p1", "heTempSet", 200, 20);
        reading("p1", "temperature", 165, 16.5);
        // Heating setpoint 20 with 16.5 read (3.5 below) turns on floor, top and auxiliary heat.
        cycle(policy, ModeType.HEATING);
        assertEquals(List.of("true", "true", "false", "true"), outputs("f1"));
        reading("p1", "temperature", 198, 19.8);
        // At 19.8 only top heating drops out; floor and auxiliary stay on.
        cycle(policy, ModeType.HEATING);
        assertEquals(List.of("true", "false", "false", "true"), outputs("f1"));
        reading("p1", "temperature", 205, 20.5);
        // At 20.5, above the setpoint, everything is off.
        cycle(policy, ModeType.HEATING);
        assertEquals(List.of("false", "false", "false", "false"), outputs("f1"));
    }

    @Test
    void condensationLockFromHumidityDewpointHoldsUntilHalfADegreeAbove() {
        HMIPolicy policy = new HMIPolicy();
        reading("f1", "switch", true, true);
        reading("p1", "coTempSet", 260, 26);
        reading("p1", "temperature", 300, 30);
        reading("p1", "humidity", 50, 50);
        reading("p1", "boardTemp", 184, 18.4);
        // The dewpoint from humidity 50 is above board 18.4, so cooling stops and dehumidify runs.
        cycle(policy, ModeType.REFRIGERATION);
        assertEquals(List.of("false", "false", "true", "false"), outputs("f1"), "dewpoint 18.44 locks at board 18.4");
        reading("p1", "boardTemp", 187, 18.7);
        // 18.7 is still under 18.44 + 0.5 = 18.94, so the lock holds.
        cycle(policy, ModeType.REFRIGERATION);
        assertEquals("true", outputs("f1").get(2), "held below dewpoint + 0.5");
        reading("p1", "boardTemp", 190, 19);
        // 19 passes 18.94, so the lock lifts and cooling resumes because temperature 30 is above
        // setpoint 26.
        cycle(policy, ModeType.REFRIGERATION);
        assertEquals(List.of("true", "true", "false", "false"), outputs("f1"));
    }

    @Test
    void externalSensorDropsTheBoardTemperatureAndLinkedHexWaterTurnsCoolingOff() {
        reading("p3", "extSensor", false, false);
        reading("p3", "dewPoint", 200, 20);
        reading("p3", "boardTemp", 100, 10);
        reading("p3", "coTempSet", 260, 26);
        reading("p3", "temperature", 300, 30);
        reading("f3", "frEquipStat", true, true);
        reading("f3", "topEquipStat", true, true);
        reading("hex1", "suTemp", 160, 16);
        reading("hex1", "reTemp", 180, 18);
        // hex1's water mean is (16 + 18) / 2 = 17. Cooling on f3 turns off even though temperature
        // 30 exceeds setpoint 26.
        cycle(new HMIPolicy(), ModeType.REFRIGERATION);
        assertEquals(List.of("false", "false"), outputs("f3").subList(0, 2), "water mean 17 + 0.5 is at or below dewpoint 20");
        assertNotEquals("true", outputs("f3").get(2), "the dropped board temperature does not lock the area");
    }

    @Test
    void areaWithoutBoardTemperatureLocksOnDefaultWaterFromHexElseEnergy() {
        for (String area : List.of("4", "5")) {
            reading("f" + area, "switch", true, true);
            reading("p" + area, "dewPoint", 200, 20);
            reading("p" + area, "coTempSet", 260, 26);
            reading("p" + area, "temperature", 250, 25);
        }
        reading("hex2", "suTemp", 160, 16);
        reading("hex2", "reTemp", 180, 18);
        reading("energy1", "suTemp", 170, 17);
        reading("energy1", "reTemp", 190, 19);
        // Neither panel gives a boardTemp reading. a4 uses hex2's mean of 17, and a5, with no
        // exchanger, uses energy1's mean of (17 + 19) / 2 = 18. Both plus 0.5 stay at or below
        // dewpoint 20, so both areas lock into dehumidify.
        cycle(new HMIPolicy(), ModeType.REFRIGERATION);
        assertEquals("true", outputs("f4").get(2));
        assertEquals("true", outputs("f5").get(2));
    }

    @Test
    void matchesOnlyInCoolingOrHeatingWithTheSystemOn() {
        HMIPolicy policy = new HMIPolicy();
        SysState state = ReallinksEventBus.getCurrentSysState();
        state.setSystemSwitch(true);
        // Every mode except refrigeration and heating must fail to match.
        for (ModeType modeType : ModeType.values()) {
            state.setModeType(modeType);
            assertEquals(modeType == ModeType.REFRIGERATION || modeType == ModeType.HEATING, policy.matches(HMI), modeType.toStr());
        }
        // A null mode does not match, and neither does heating with the system switch off.
        state.setModeType(null);
        assertFalse(policy.matches(HMI));
        state.setModeType(ModeType.HEATING);
        state.setSystemSwitch(false);
        assertFalse(policy.matches(HMI));
    }
}
