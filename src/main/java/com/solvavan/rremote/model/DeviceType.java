/*
 * Maps hardware model number strings to a fixed set of device families, each also carrying a short
 * model code; any number that matches no constant falls back to ROKU_2_UNKOWN.
 */
package com.solvavan.rremote.model;

import java.util.HashMap;
import java.util.Map;

/**
 * The different families of Roku devices.
 * 
 */

public enum DeviceType{
    ROKU_2_HD("HD", "3000X"),
    ROKU_2_XD("XD", "3050X"),
    ROKU_2_XS("XS", "3100X"),
    ROKU_2_LT("LT", "2450X"),
    ROKU_3("3", "4200X"),
    ROKU_STICK("", "3400X"),
    ROKU_2_UNKOWN("", "");

    private static Map<String, DeviceType> lookupMap;
    private String modelCode;
    private String modelNumber;

    private DeviceType(String modelCode, String modelNumber){
        this.modelCode = modelCode;
        this.modelNumber = modelNumber;
    }

    public String getModelCode(){
        return this.modelCode;
    }

    public String getModelNumber(){
        return this.modelNumber;
    }

    public static DeviceType valueFromModelNumber(String modelNumber){
        // The reverse map is built on the first lookup and keyed by model number, so each constant
        // needs a distinct model number or a later constant would replace an earlier one.
        if(lookupMap == null) {
            lookupMap = new HashMap<>();
            for (DeviceType type : DeviceType.values()) {
                lookupMap.put(type.getModelNumber(), type);
            }
        }
        DeviceType result = lookupMap.get(modelNumber);
        if(result == null){
            result = ROKU_2_UNKOWN;
        }
        return result;
    }
}
