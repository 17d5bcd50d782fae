/*
 * Jackson model of a device's scene file: an ordered map from entry key to a Scene of named
 * params, written out by toJson with the shared MAPPER.
 */
package com.jalnedex.edgehvac.hvac.business.scene;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.Data;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The content of one device's scene file: a Scene of params for each "<scene type>-<mode>".
 */
@Data
public class SceneData {
    /**
     * Package-private, so AutoScene parses with the same mapper that toJson writes with.
     */
    static final ObjectMapper MAPPER = new ObjectMapper();

    private String deviceType;
    private String deviceId;
    /**
     * Insertion-ordered maps keep entries, and the params inside them, in the order they were
     * added when serialized.
     */
    private Map<String, Scene> sceneContent = new LinkedHashMap<>();

    public String toJson(Class<?> type) throws JsonProcessingException {
        return MAPPER.writerFor(type).writeValueAsString(this);
    }

    @Data
    public static class Scene {
        private Map<String, Object> params = new LinkedHashMap<>();
    }
}
