/*
 * Implements DataManager over a SQLite database and the default shared preferences, passing most
 * calls straight to one DeviceDAO. The constructor opens the database and builds the DAO on that
 * connection, so every method depends on it. Only setSelectedDevice adds logic: it merges a device
 * into stored rows by serial number and records the chosen row id in preferences.
 */
package com.solvavan.rremote.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import com.solvavan.rremote.model.Device;
import com.solvavan.rremote.model.schema.OpenHelper;
import com.solvavan.rremote.utils.CustomLog;

import java.util.List;

public class DataManagerImpl implements DataManager
{
    private static String TAG = DataManagerImpl.class.getSimpleName();

    private static final int DATABASE_VERSION = 1;
    private Context             context;
    private SQLiteDatabase      db;
    private DeviceDAO deviceDAO;
    private SharedPreferences preferences;

    /**
     * Opens the database in writable mode at once, so construction can block on disk work. The
     * same connection is handed to DeviceDAO, which compiles its insert statement against it.
     */
    public DataManagerImpl(Context context) {
        this.context = context;
        SQLiteOpenHelper openHelper = new OpenHelper(this.context, DATABASE_VERSION);
        this.db = openHelper.getWritableDatabase();
        this.deviceDAO = new DeviceDAO(db);
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public Long saveDevice(Device device) {
        return this.deviceDAO.save(device);
    }

    @Override
    public void updateDevice(Device device) {
        this.deviceDAO.update( device );
    }

    @Override
    public void deleteDevice(Device device) {
        this.deviceDAO.delete( device );
    }

    @Override
    public Device findDeviceById(long id) {
        return this.deviceDAO.get( id );
    }

    @Override
    public List<Device> findDevicesByEndpointId(String id) {
        return this.deviceDAO.findByEndpointId( id );
    }

    @Override
    public List<Device> findDevicesBySerialNumber(String serialNumber) {
        return this.deviceDAO.findBySerialNumber( serialNumber );
    }

    @Override
    public List<Device> findAllDevices() {
        return this.deviceDAO.getAll();
    }

    @Override
    public Long setSelectedDevice(Device device) {

        // The lookup is by serial number with a limit of one row, so at most one match is seen.
        // The device must have a non-null endpoint, because the log line and both branches
        // dereference it.
        List<Device> devices = this.findDevicesBySerialNumber( device.getSerialNumber() );
        CustomLog.d( TAG, String.format( "Found %d devices for endpoint id %s", devices.size(), device.getEndpoint().getId()) );
        Long deviceId;
        if (devices.size() == 0) {
            deviceId = this.saveDevice( device );
            CustomLog.d( TAG, String.format( "Saved Device %s", device.toString() ));
        }
        else
        {
            // Only the host is copied from the incoming device, and the stored row keeps its other
            // fields. Example: stored row 3 with host A and incoming host B leaves row 3 with host
            // B and returns 3.
            deviceId = devices.get(0).getId();
            CustomLog.d( TAG, String.format( "Updating current device %d to host %s", deviceId, device.getEndpoint().getHost() ));
            devices.get( 0 ).getEndpoint().setHost( device.getEndpoint().getHost() );
            CustomLog.d( TAG, String.format( "Update successful"));
            this.updateDevice( devices.get( 0 ) );
        }
        // commit writes synchronously, so the preference holds the id by the time the method
        // returns.
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putLong( "SELECT_DEVICE_ID", deviceId );
        editor.commit();
        return deviceId;
    }
}
