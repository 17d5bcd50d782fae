/*
 * Enum data type: raw values pass through unchanged, and the elements map between controller keys
 * and device values.
 */
package com.jalnedex.edgehvac.core.metadata.types;

import com.jalnedex.edgehvac.core.metadata.EnumValueMetadata;

import lombok.Data;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The device holds an element's value; the controllers name it by its key.
 */
@Data
public class EnumType implements DataType {
    private List<EnumValueMetadata> elements = new ArrayList<>();

    @Override
    public Object convert(Object scalingFactor, Object b, Object value) {
        return value;
    }

    /**
     * Matches by string form, so raw 1 finds an element whose value is 1, but raw 1.0 does not. No
     * match gives null, and among duplicate values the first element wins.
     */
    public Object getElementKey(Object value) {
        return elements.stream().filter(element -> Objects.equals(String.valueOf(element.getValue()), String.valueOf(value)))
                .map(EnumValueMetadata::getKey).findFirst().orElse(null);
    }
}
