/*
 * Mutable bean for one device's description fields plus the Endpoint used to reach it; being
 * Serializable, it can be passed in intent extras and saved state. getDeviceType derives the kind
 * from modelNumber on every call instead of storing it.
 */
package com.solvavan.rremote.model;

import java.io.Serializable;

/**
 * A Roku device as its description tells it, with the endpoint it answers at. The id is 0 until
 * the device is saved.
 */
public class Device implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Key for findDeviceById and for the stored selection; the data layer sets it when the device
     * is saved.
     */
    private long id;
    private String friendlyName;
    private String manufacturer;
    private String manufacturerURL;
    private String modelDescription;
    private String modelName;
    private String modelNumber;
    private String modelURL;
    private String serialNumber;
    private String UDN;
    /**
     * Null until set; a device built without one prints endpoint=null in toString.
     */
    private Endpoint endpoint;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getManufacturerURL() {
        return manufacturerURL;
    }

    public void setManufacturerURL(String manufacturerURL) {
        this.manufacturerURL = manufacturerURL;
    }

    public String getModelDescription() {
        return modelDescription;
    }

    public void setModelDescription(String modelDescription) {
        this.modelDescription = modelDescription;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public String getModelURL() {
        return modelURL;
    }

    public void setModelURL(String modelURL) {
        this.modelURL = modelURL;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getUDN() {
        return UDN;
    }

    public void setUDN(String UDN) {
        this.UDN = UDN;
    }

    public Endpoint getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(Endpoint endpoint) {
        this.endpoint = endpoint;
    }

    public DeviceType getDeviceType() {
        // Recomputed on each call, so changing modelNumber changes the type; the result for a null
        // or unknown number is whatever valueFromModelNumber gives.
        return DeviceType.valueFromModelNumber(modelNumber);
    }

    @Override
    public String toString() {
        // Omits manufacturer, URLs, description and UDN; the endpoint part comes from
        // Endpoint.toString.
        return "Device [id=" + id + ", friendlyName=" + friendlyName + ", modelName=" + modelName
                + ", modelNumber=" + modelNumber + ", serialNumber=" + serialNumber + ", endpoint=" + endpoint + "]";
    }
}
