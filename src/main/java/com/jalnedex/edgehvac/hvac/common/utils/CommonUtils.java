/*
 * Helpers that turn an exception's stack trace into text and compute dew point from air readings.
 */
package com.jalnedex.edgehvac.hvac.common.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

public class CommonUtils {
    /**
     * The exception's full stack trace text.
     */
    public static String getExceptionAllinformation(Exception e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * Dewpoint in °C from temperature in °C and relative humidity in %, by the Magnus formula.
     */
    public static float getDewpoint(float temperature, float humidity) {
        // At 25 °C and 50 %, gamma is ln(0.5) + 17.62·25/268.12 ≈ 0.950, which gives about 13.9
        // °C. Humidity 0 makes the log negative infinity, and the result NaN.
        double gamma = Math.log(humidity / 100.0) + 17.62 * temperature / (243.12 + temperature);
        return (float) (243.12 * gamma / (17.62 - gamma));
    }
}
