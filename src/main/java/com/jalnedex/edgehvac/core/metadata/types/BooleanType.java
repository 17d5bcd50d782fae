/*
 * Boolean data type that ignores scale: 0 and 0.0 give false, "TRUE" gives true because
 * parseBoolean ignores case, and "1" and null give false.
 */
package com.jalnedex.edgehvac.core.metadata.types;

/**
 * A number is true when it is not 0; any other value is true only for "true".
 */
public class BooleanType implements DataType {
    @Override
    public Object convert(Object scalingFactor, Object b, Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        return Boolean.parseBoolean(String.valueOf(value));
    }
}
