/*
 * Process-wide wrapper around a Guava EventBus. Subscribers are objects with @Subscribe methods,
 * and an exception a subscriber throws goes to the bus's logging handler rather than to the
 * poster.
 */
package com.jalnedex.edgehvac.core.utils;

import com.google.common.eventbus.EventBus;

/**
 * The one event bus. Delivery is synchronous: every subscriber is done before post returns.
 */
public class EventBusUtil {
    private static final EventBus EVENT_BUS = new EventBus();

    public static void post(Object event) {
        EVENT_BUS.post(event);
    }

    public static void register(Object subscriber) {
        EVENT_BUS.register(subscriber);
    }
}
