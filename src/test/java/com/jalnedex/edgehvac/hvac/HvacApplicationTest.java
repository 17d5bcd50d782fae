/*
 * End-to-end run from the example settings. It checks that every device comes online and that a
 * scene file appears. It then drives the devices through system on, a falling board temperature
 * and system off, watching raw values in SimDevice.
 */
package com.jalnedex.edgehvac.hvac;

import com.elvishew.xlog.LogLevel;
import com.elvishew.xlog.XLog;
import com.jalnedex.edgehvac.TestRig;
import com.jalnedex.edgehvac.core.utils.EventBusUtil;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;
import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.stubs.SimDevice;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static com.jalnedex.edgehvac.TestRig.await;
import static com.jalnedex.edgehvac.TestRig.awaitRaw;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HvacApplicationTest {
    @TempDir
    Path folder;

    @Test
    void startsFromTheExampleSettingsAndRunsTheControlCycle() throws Exception {
        Path example = Path.of(getClass().getResource("/settings").toURI());
        for (String file : List.of("productInfo.json", "config.properties")) {
            Files.copy(example.resolve(file), folder.resolve(file));
        }
        XLog.init(LogLevel.WARN);
        SimDevice.register();
        EventBusUtil.register(new TestRig());
        // Readings are set before start, so the first poll already sees them.
        SimDevice.set("panel1", "temperature", 300);
        SimDevice.set("panel1", "humidity", 50);
        SimDevice.set("panel1", "boardTemp", 250);
        HvacApplication.start(folder.toString());
        // The example settings are expected to bring eight devices online; the null id counts
        // events from every device.
        await("every device online", () -> TestRig.events("OnlineMessage", null).size() == 8);
        assertTrue(Files.exists(folder.resolve("scene").resolve("panel1")));

        // changeScene after systemOn applies the scene entries for the new mode; each awaitRaw
        // then waits up to 30 s.
        ReallinksEventBus.systemOn(ModeType.REFRIGERATION, "highWind");
        ReallinksEventBus.changeScene();
        awaitRaw("panel1", "coTempSetULim", 30);
        awaitRaw("freshAir1", "suAirSetFanSp", 3);
        awaitRaw("panel1", "coTempSet", 200);
        awaitRaw("floor1", "frEquipStat", true);
        awaitRaw("floor1", "topEquipStat", true);

        // Lowering boardTemp alone is expected to move floor1 from frEquipStat to deHumiEquipStat.
        SimDevice.set("panel1", "boardTemp", 180);
        awaitRaw("floor1", "deHumiEquipStat", true);
        awaitRaw("floor1", "frEquipStat", false);

        // System off is expected to switch panel1 off and turn off floor1's dehumidity equipment.
        ReallinksEventBus.systemOff();
        awaitRaw("panel1", "switch", false);
        awaitRaw("floor1", "deHumiEquipStat", false);
    }
}
