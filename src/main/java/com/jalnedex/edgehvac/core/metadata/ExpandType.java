/*
 * JSON key names under which a property's scale settings are stored; getName gives the key, for
 * example "scalingFactor".
 */
package com.jalnedex.edgehvac.core.metadata;

/**
 * Keys of a property's expands.
 */
public enum ExpandType {
    B("b"),
    SCALINGFACTOR("scalingFactor");

    private final String name;

    ExpandType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
