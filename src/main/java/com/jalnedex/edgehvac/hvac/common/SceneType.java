/*
 * Names the scene kinds; each name is the prefix of scene entry keys, such as "auto".
 */
package com.jalnedex.edgehvac.hvac.common;

public enum SceneType {
    AUTO("auto");

    private final String name;

    SceneType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
