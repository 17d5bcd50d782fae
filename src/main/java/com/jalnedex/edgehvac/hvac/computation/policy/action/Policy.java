/*
 * Base for control policies: a caller checks matches with a PolicyMode, then runs process with the
 * same one. Subclasses reach the configuration, the current mode, the system switch and the HMI,
 * Hex and Energy controllers through protected getters. Each getter reads ReallinksEventBus on
 * every call, so a policy sees the latest shared state and not a copy taken when it was built.
 */
package com.jalnedex.edgehvac.hvac.computation.policy.action;

import com.jalnedex.edgehvac.hvac.business.EnergyController;
import com.jalnedex.edgehvac.hvac.business.HMIController;
import com.jalnedex.edgehvac.hvac.business.HexController;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;
import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.computation.policy.model.PolicyMode;

import java.util.Map;

/**
 * A control policy run in the control cycle: process runs when matches is true. The system
 * state and the controllers are read from ReallinksEventBus.
 */
public abstract class Policy {
    public abstract boolean matches(PolicyMode policyMode);

    /**
     * The result is a boxed Boolean, so null is also a possible return.
     */
    public abstract Boolean process(PolicyMode policyMode);

    protected Map<String, String> getConfig() {
        return ReallinksEventBus.getConfig();
    }

    protected ModeType getCurrentModeType() {
        return ReallinksEventBus.getCurrentModeType();
    }

    protected boolean getCurrentSysSwitch() {
        return ReallinksEventBus.getSystemSwitch();
    }

    protected HMIController getHMIController() {
        return ReallinksEventBus.getHmiController();
    }

    protected HexController getHexController() {
        return ReallinksEventBus.getHexController();
    }

    protected EnergyController getEnergyController() {
        return ReallinksEventBus.getEnergyController();
    }
}
