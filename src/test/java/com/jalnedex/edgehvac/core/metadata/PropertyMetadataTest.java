/*
 * Checks that PropertyMetadata's write scaling reverses NumberType's read conversion.
 */
package com.jalnedex.edgehvac.core.metadata;

import com.jalnedex.edgehvac.core.metadata.types.NumberType;

import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PropertyMetadataTest {
    @Test
    void scaleWriteValueInvertsTheReadConversionWithTheCapabilityEntryFirst() {
        PropertyMetadata propertyMetadata = new PropertyMetadata();
        propertyMetadata.getExpands().putAll(Map.of("scalingFactor", 0.1, "b", -40, "topEquipStat", Map.of("scalingFactor", 0.5)));
        // The read conversion is 650 × 0.1 − 40 = 25; the next assertion expects the inverse, (25
        // + 40) / 0.1 = 650.
        assertEquals(25, new NumberType().convert(0.1, -40, 650));
        assertEquals(650, propertyMetadata.getScaleWriteValue("suTemp", 25));
        // The entry named by the property id wins: 1 / 0.5 = 2, with no part for the outer factor
        // or b.
        assertEquals(2, propertyMetadata.getScaleWriteValue("topEquipStat", 1));
        // A value that is not a number passes through unchanged.
        assertEquals("close", propertyMetadata.getScaleWriteValue("suTemp", "close"));
    }
}
