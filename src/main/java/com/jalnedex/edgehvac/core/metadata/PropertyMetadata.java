/*
 * Describes one device property with its type, writability and expands, and turns a requested
 * numeric value back into the raw value the device expects.
 */
package com.jalnedex.edgehvac.core.metadata;

import com.jalnedex.edgehvac.core.metadata.types.DataType;
import com.jalnedex.edgehvac.core.metadata.types.NumberType;

import lombok.Data;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One property of a device. value is the last value read or written, sValue the value asked
 * for by the last write; both are run-time values and are not written to disk.
 */
@Data
public class PropertyMetadata {
    private String id;
    private boolean writable;
    private DataType metaDataType;
    private Map<String, Object> expands = new LinkedHashMap<>();
    private transient Object value;
    private transient Object sValue;

    /**
     * The raw value the device takes for value, the inverse of NumberType.convert:
     * (value - b) / scalingFactor. An expands entry named capabilityId, with its own
     * scalingFactor and b, takes the place of the property's own. Non-numbers pass unchanged.
     */
    public Object getScaleWriteValue(String capabilityId, Object value) {
        if (!(value instanceof Number)) {
            return value;
        }
        // Example: value 25 with scalingFactor 0.1 and b 0 gives 25 / 0.1 = 250.000000, which is
        // returned as Integer 250. A capabilityId entry that is absent, null or not a map falls
        // back to the property's own expands.
        Map<?, ?> scale = expands.get(capabilityId) instanceof Map ? (Map<?, ?>) expands.get(capabilityId) : expands;
        BigDecimal scalingFactor = NumberType.decimal(scale.get(ExpandType.SCALINGFACTOR.getName()), BigDecimal.ONE);
        BigDecimal b = NumberType.decimal(scale.get(ExpandType.B.getName()), BigDecimal.ZERO);
        // The division keeps six decimals, rounded half up, so 10 with scalingFactor 3 gives
        // 3.333333 as a Double. A scalingFactor of 0 throws ArithmeticException.
        return NumberType.toNumber(new BigDecimal(String.valueOf(value)).subtract(b).divide(scalingFactor, 6, RoundingMode.HALF_UP));
    }
}
