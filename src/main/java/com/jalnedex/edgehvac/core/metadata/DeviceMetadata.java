/*
 * Static description of a device: its ordered property list and its free-form meta expands such as
 * bind; both start empty.
 */
package com.jalnedex.edgehvac.core.metadata;

import lombok.Data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Data
public class DeviceMetadata {
    private List<PropertyMetadata> properties = new ArrayList<>();
    private Map<String, Object> expands = new LinkedHashMap<>();
}
