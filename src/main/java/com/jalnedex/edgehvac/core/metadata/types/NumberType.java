package com.jalnedex.edgehvac.core.metadata.types;

import java.math.BigDecimal;

/**
 * value = raw * scalingFactor + b; a missing scalingFactor counts as 1 and a missing b as 0.
 */
public class NumberType implements DataType {
    @Override
    public Object convert(Object scalingFactor, Object b, Object value) {
        BigDecimal result = new BigDecimal(String.valueOf(value))
                .multiply(scalingFactor == null ? BigDecimal.ONE : new BigDecimal(String.valueOf(scalingFactor)))
                .add(b == null ? BigDecimal.ZERO : new BigDecimal(String.valueOf(b)));
        return toNumber(result);
    }

    /**
     * A whole number becomes an Integer (a Long when it does not fit), any other a Double, so
     * that equal values compare equal whichever way they came.
     */
    public static Number toNumber(BigDecimal value) {
        BigDecimal stripped = value.stripTrailingZeros();
        if (stripped.scale() > 0) {
            return stripped.doubleValue();
        }
        long longValue = stripped.longValueExact();
        return longValue == (int) longValue ? (Number) (int) longValue : (Number) longValue;
    }
}
