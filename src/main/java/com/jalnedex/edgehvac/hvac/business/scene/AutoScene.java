/*
 * Reads and updates one device's automatic scene. process parses the file text into SceneData.
 * updateSceneData reads the file, sets one param in the entry for the current mode and writes the
 * whole file back.
 */
package com.jalnedex.edgehvac.hvac.business.scene;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.hvac.common.SceneType;

import java.io.UncheckedIOException;

/**
 * The automatic scene: each device keeps its own settings per mode, and the changes made on a
 * device are stored back into it.
 */
public class AutoScene extends Scene {
    @Override
    public SceneType getSceneType() {
        return SceneType.AUTO;
    }

    @Override
    public Object process(Device device, String deviceSceneData) {
        // A device with no scene file gives null, not an empty SceneData.
        if (deviceSceneData == null) {
            return null;
        }
        try {
            return SceneData.MAPPER.readValue(deviceSceneData, SceneData.class);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void updateSceneData(String deviceId, String key, Object value) {
        // process never uses its device argument, so null is passed. With no file there is nothing
        // to update, and the param is dropped.
        SceneData sceneData = (SceneData) process(null, getDeviceSceneData(deviceId));
        if (sceneData == null) {
            return;
        }
        // The key joins the scene name and the mode, so AUTO in refrigeration gives
        // "auto-refrigeration". A missing entry is created, so the first change made in a mode is
        // still kept.
        sceneData.getSceneContent().computeIfAbsent(getSceneType().getName() + "-" + getCurrentMode().toStr(), k -> new SceneData.Scene())
                .getParams().put(key, value);
        try {
            storeDeviceSceneData(deviceId, sceneData.toJson(SceneData.class));
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }
}
