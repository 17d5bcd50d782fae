/*
 * Base of the messages that carry property values; the map keeps insertion order and starts empty,
 * never null.
 */
package com.jalnedex.edgehvac.core.message;

import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A message with property values by property id.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public abstract class PropertyMessage extends Message {
    private Map<String, Object> properties = new LinkedHashMap<>();
}
