/*
 * Numeric data type that applies the linear scale with exact decimal arithmetic and normalizes the
 * Java type of the result.
 */
package com.jalnedex.edgehvac.core.metadata.types;

import java.math.BigDecimal;

/**
 * value = raw * scalingFactor + b; a missing scalingFactor counts as 1 and a missing b as 0.
 */
public class NumberType implements DataType {
    @Override
    public Object convert(Object scalingFactor, Object b, Object value) {
        // Example: raw 250 with scalingFactor 0.1 and b 0 gives 25.0, which is returned as Integer
        // 25. A null or non-numeric raw value throws NumberFormatException.
        return toNumber(new BigDecimal(String.valueOf(value)).multiply(decimal(scalingFactor, BigDecimal.ONE)).add(decimal(b, BigDecimal.ZERO)));
    }

    /**
     * A scalingFactor or b expand as a decimal, or missing when it is not given.
     */
    public static BigDecimal decimal(Object expand, BigDecimal missing) {
        // The expand is parsed from its string form, so 0.1 and "0.1" behave the same.
        return expand == null ? missing : new BigDecimal(String.valueOf(expand));
    }

    /**
     * A whole number becomes an Integer (a Long when it does not fit), any other a Double, so
     * that equal values compare equal whichever way they came.
     */
    public static Number toNumber(BigDecimal value) {
        BigDecimal stripped = value.stripTrailingZeros();
        // A positive scale after stripping means a fraction: 2.50 gives Double 2.5, while 20.0
        // strips to 2E+1 and stays whole.
        if (stripped.scale() > 0) {
            return stripped.doubleValue();
        }
        // Throws ArithmeticException when the whole number lies outside the long range.
        long longValue = stripped.longValueExact();
        return longValue == (int) longValue ? (Number) (int) longValue : (Number) longValue;
    }
}
