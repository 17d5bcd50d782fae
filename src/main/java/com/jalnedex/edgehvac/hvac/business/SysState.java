/*
 * Holds the system state set from the cloud: the switch starts false, while mode and fan speed
 * start null.
 */
package com.jalnedex.edgehvac.hvac.business;

import com.jalnedex.edgehvac.hvac.common.ModeType;

import lombok.Data;

/**
 * The system state the cloud platform sets: switch, mode and fan speed.
 */
@Data
public class SysState {
    private Boolean systemSwitch = false;
    private ModeType modeType;
    private String fanSpeed;
}
