/*
 * Lists the system modes. Each has the string used in scene keys and the main mode it belongs to.
 */
package com.jalnedex.edgehvac.hvac.common;

/**
 * The system's modes. main is the kind of work a mode does: dehumidity is a cooling sub-mode.
 */
public enum ModeType {
    REFRIGERATION("refrigeration", "refrigeration"),
    HEATING("heating", "heating"),
    DEHUMIDITY("dehumidity", "refrigeration"),
    VENTILATE("ventilate", "ventilate");

    private final String str;
    private final String main;

    ModeType(String str, String main) {
        this.str = str;
        this.main = main;
    }

    public String toStr() {
        return str;
    }

    public String getMain() {
        return main;
    }

    /**
     * Compares by string and gives false for null. DEHUMIDITY.equal(REFRIGERATION) is false, even
     * though both have main "refrigeration".
     */
    public boolean equal(ModeType other) {
        return other != null && str.equals(other.toStr());
    }
}
