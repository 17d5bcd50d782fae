/*
 * Loads and saves the product info JSON, which lists the edge and its devices by role, and
 * remembers the file path so the same file can be written back.
 */
package com.jalnedex.edgehvac.hvac.business;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalnedex.edgehvac.core.device.Device;

import lombok.Data;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * The edge box's product info file: its edge and its devices by list. Fields are read and
 * written as they are, so the devices' run-time (transient) values stay out of the file.
 */
@Data
public class ProductInfo {
    /**
     * Only fields are mapped, never getters or setters, so Device's Optional getProtocol and its
     * derived getProperties do not become JSON properties; Jackson leaves transient fields out by
     * default. Default settings otherwise apply, so an unknown key in the file fails the load.
     */
    public static final ObjectMapper MAPPER = new ObjectMapper()
            .setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);

    private Edge edge;
    private List<Device> host;
    private List<Device> freshAir;
    private List<Device> heatExchange;
    private List<Device> terminal;
    private List<Device> smartHome;
    private List<Device> smartCar;
    private List<Device> other;
    private List<Device> spray;
    /**
     * Kept out of the file and set only by load, so updateProductInfoToDisk needs an instance that
     * came from load.
     */
    private transient String path;

    public static ProductInfo load(String path) throws IOException {
        ProductInfo productInfo = MAPPER.readValue(new File(path), ProductInfo.class);
        productInfo.setPath(path);
        return productInfo;
    }

    /**
     * Overwrites the whole file with the current lists, pretty printed.
     */
    public void updateProductInfoToDisk() throws IOException {
        MAPPER.writerWithDefaultPrettyPrinter().writeValue(new File(path), this);
    }

    @Data
    public static class Edge {
        private String edgeId;
    }
}
