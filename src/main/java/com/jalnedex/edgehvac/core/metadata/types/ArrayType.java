/*
 * Array data type; the scale arguments are ignored.
 */
package com.jalnedex.edgehvac.core.metadata.types;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * An array or collection becomes a list; a single value becomes a list of one.
 */
public class ArrayType implements DataType {
    @Override
    public Object convert(Object scalingFactor, Object b, Object value) {
        if (value instanceof Object[]) {
            // The result is a fixed-size view over the same array. A primitive array is not an
            // Object[], so it becomes a list of one.
            return Arrays.asList((Object[]) value);
        }
        // List.of rejects null, so a null value throws NullPointerException.
        return value instanceof Collection ? new ArrayList<>((Collection<?>) value) : List.of(value);
    }
}
