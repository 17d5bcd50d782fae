/*
 * Global registry from protocol name to a function that builds the IOOperator for a given device
 * id.
 */
package com.jalnedex.edgehvac.core.device;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Creates the IOOperator of a device from the operator registered for its protocol.
 */
public class DeviceOperatorFactory {
    private static final Map<String, Function<String, IOOperator>> OPERATORS = new ConcurrentHashMap<>();

    /**
     * A second registration for the same protocol replaces the first.
     */
    public static void register(String protocol, Function<String, IOOperator> operator) {
        OPERATORS.put(protocol, operator);
    }

    /**
     * An unregistered protocol throws NullPointerException with the protocol in its message; a
     * null protocol throws from the ConcurrentHashMap lookup itself.
     */
    public static IOOperator createOperator(String deviceId, String protocol) {
        return Objects.requireNonNull(OPERATORS.get(protocol), "no operator for protocol " + protocol).apply(deviceId);
    }
}
