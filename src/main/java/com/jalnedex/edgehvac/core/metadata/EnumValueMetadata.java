/*
 * One key-to-value pair of an EnumType; the value may be any JSON type.
 */
package com.jalnedex.edgehvac.core.metadata;

import lombok.Data;

/**
 * One element of an enum property: the key the controllers use and the value the device holds.
 */
@Data
public class EnumValueMetadata {
    private String key;
    private Object value;
}
