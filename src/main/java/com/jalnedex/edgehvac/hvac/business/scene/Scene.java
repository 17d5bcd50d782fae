/*
 * Base for scenes that keep each device's settings as a text file, named by the device id, in one
 * shared folder. Subclasses parse the text in process and change it in updateSceneData. They use
 * getDeviceSceneData and storeDeviceSceneData for file access, and getCurrentMode, read from
 * ReallinksEventBus, to choose the entry.
 */
package com.jalnedex.edgehvac.hvac.business.scene;

import cn.hutool.core.io.FileUtil;

import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;
import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.common.SceneType;

import java.io.File;

/**
 * A scene: the settings a controller applies to its devices, kept as one JSON file per device
 * (SceneData) in the scene folder. Its entries are keyed "<scene type name>-<mode toStr>".
 */
public abstract class Scene {
    /**
     * A relative path, so it resolves against the working directory unless setScenePath replaces
     * it. Being static, it is shared by every scene.
     */
    private static String scenePath = "scene" + File.separator;

    /**
     * The scene folder, ending with a separator, so that a device's file is this plus its id.
     */
    public static String getScenePath() {
        return scenePath;
    }

    /**
     * A replacement also needs the trailing separator, because file paths are built by plain
     * concatenation with the device id.
     */
    public static void setScenePath(String scenePath) {
        Scene.scenePath = scenePath;
    }

    public abstract SceneType getSceneType();

    /**
     * The device's scene data parsed from its file's text, or null when it has none.
     */
    public abstract Object process(Device device, String deviceSceneData);

    /**
     * Puts the param into this scene's entry for the current mode in the device's file.
     */
    public abstract void updateSceneData(String deviceId, String key, Object value);

    public ModeType getCurrentMode() {
        return ReallinksEventBus.getCurrentModeType();
    }

    /**
     * The text of the device's scene file, or null when there is none.
     */
    public String getDeviceSceneData(String deviceId) {
        // Checking that the file exists first turns a missing file into null, which subclasses
        // read as no scene data.
        return FileUtil.exist(getScenePath() + deviceId) ? FileUtil.readUtf8String(getScenePath() + deviceId) : null;
    }

    public void storeDeviceSceneData(String deviceId, String json) {
        // Writes the full text, replacing anything the file held before.
        FileUtil.writeUtf8String(json, getScenePath() + deviceId);
    }
}
