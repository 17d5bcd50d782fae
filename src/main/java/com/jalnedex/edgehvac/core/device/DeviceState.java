/*
 * Run-time reachability of a device, held in its transient state field.
 */
package com.jalnedex.edgehvac.core.device;

public enum DeviceState {
    ONLINE,
    OFFLINE
}
