package com.solvavan.rremote.dao;

import com.solvavan.rremote.model.Device;

import java.util.List;

/**
 * Device persistence facade that also records which device is currently selected.
 */
public interface DataManager
{
    Long saveDevice( Device device );
    void updateDevice( Device device );
    void deleteDevice( Device device );
    Device findDeviceById( long id );
    List<Device> findDevicesByEndpointId( String id );
    List<Device> findDevicesBySerialNumber( String serialNumber );
    List<Device> findAllDevices();
    /**
     * Set the selected device and update the datasource to save it.
     * @param device
     * @return the id of the selected device
     */
    Long setSelectedDevice( Device device );
}
