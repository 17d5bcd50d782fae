/*
 * String data type: scale is ignored, and null becomes "null".
 */
package com.jalnedex.edgehvac.core.metadata.types;

public class StringType implements DataType {
    @Override
    public Object convert(Object scalingFactor, Object b, Object value) {
        return String.valueOf(value);
    }
}
