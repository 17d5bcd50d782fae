/*
 * Common type of a property's values. Jackson picks the implementation from the JSON "type" field
 * (bool, enum, number, string or array), so a missing or unknown name fails the load.
 */
package com.jalnedex.edgehvac.core.metadata.types;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * The data type of a property; convert turns a raw device value into the property's value.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
        @JsonSubTypes.Type(value = BooleanType.class, name = "bool"),
        @JsonSubTypes.Type(value = EnumType.class, name = "enum"),
        @JsonSubTypes.Type(value = NumberType.class, name = "number"),
        @JsonSubTypes.Type(value = StringType.class, name = "string"),
        @JsonSubTypes.Type(value = ArrayType.class, name = "array")
})
public interface DataType {
    // Only NumberType uses scalingFactor and b; the other types ignore them.
    Object convert(Object scalingFactor, Object b, Object value);
}
