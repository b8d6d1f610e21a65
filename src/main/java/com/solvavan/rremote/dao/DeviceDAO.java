/*
 * Maps Device objects, each with a nested Endpoint, to rows of the "device" table through one
 * shared SQLiteDatabase. Inserts use one insert statement compiled in the constructor and rebound
 * on every save. Updates go through ContentValues keyed by _id. Every read runs a query with
 * SELECT_FIELDS and turns each row into a Device with buildDeviceFromCursor, which reads columns
 * by position. The insert column list, the bind indexes in save, SELECT_FIELDS and the cursor
 * positions must stay in step with one another.
 */
package com.solvavan.rremote.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.solvavan.rremote.model.Device;
import com.solvavan.rremote.model.Endpoint;
import com.solvavan.rremote.model.schema.DeviceTable;

import java.util.ArrayList;
import java.util.List;

public class DeviceDAO implements Dao<Device> {
    private static final String TAG = "DeviceDAO";

    /**
     * Lists the thirteen data columns, and _id is left for SQLite to assign. The placeholders are
     * bound by position 1 to 13 in save, so the order here fixes the bind indexes.
     */
    private static final String INSERT = "INSERT INTO "
            + "device"
            + "("
            + DeviceTable.DeviceColumns.NAME + ", "
            + DeviceTable.DeviceColumns.MANUFACTURER + ", "
            + DeviceTable.DeviceColumns.MANUFACTURER_URL + ", "
            + DeviceTable.DeviceColumns.MODEL_DESCRIPTION + ", "
            + DeviceTable.DeviceColumns.MODEL_NAME + ", "
            + DeviceTable.DeviceColumns.MODEL_NUMBER + ", "
            + DeviceTable.DeviceColumns.MODEL_URL + ", "
            + DeviceTable.DeviceColumns.SERIAL_NUMBER + ", "
            + DeviceTable.DeviceColumns.UDN + ", "
            + DeviceTable.DeviceColumns.ENDPOINT_HOST + ", "
            + DeviceTable.DeviceColumns.ENDPOINT_PORT + ", "
            + DeviceTable.DeviceColumns.ENDPOINT_VALID_TIME + ", "
            + DeviceTable.DeviceColumns.ENDPOINT_ID
            + ")" + " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?)";

    /**
     * Column order is fixed: buildDeviceFromCursor reads by position 0 to 13, so reordering or
     * adding a column here must be mirrored there.
     */
    private static final String[] SELECT_FIELDS = new String[] { "_id",
                                                    DeviceTable.DeviceColumns.NAME,
                                                    DeviceTable.DeviceColumns.MANUFACTURER,
                                                    DeviceTable.DeviceColumns.MANUFACTURER_URL,
                                                    DeviceTable.DeviceColumns.MODEL_DESCRIPTION,
                                                    DeviceTable.DeviceColumns.MODEL_NAME,
                                                    DeviceTable.DeviceColumns.MODEL_NUMBER,
                                                    DeviceTable.DeviceColumns.MODEL_URL,
                                                    DeviceTable.DeviceColumns.SERIAL_NUMBER,
                                                    DeviceTable.DeviceColumns.UDN,
                                                    DeviceTable.DeviceColumns.ENDPOINT_HOST,
                                                    DeviceTable.DeviceColumns.ENDPOINT_PORT,
                                                    DeviceTable.DeviceColumns.ENDPOINT_VALID_TIME,
                                                    DeviceTable.DeviceColumns.ENDPOINT_ID};

    private SQLiteDatabase db;
    /**
     * Compiled once and reused for every save on this DAO, so it is tied to the db it was compiled
     * from.
     */
    private SQLiteStatement insertStatement;

    public DeviceDAO(SQLiteDatabase db) {
        this.db = db;
        this.insertStatement = this.db.compileStatement(INSERT);
    }

    @Override
    public long save(Device entity) {
        // Clears bindings left by the previous save, so no value from an earlier device can carry
        // into this insert.
        this.insertStatement.clearBindings();
        bindToInsertStatement( 1, entity.getFriendlyName() );
        bindToInsertStatement( 2, entity.getManufacturer() );
        bindToInsertStatement( 3, entity.getManufacturerURL() );
        bindToInsertStatement( 4, entity.getModelDescription() );
        bindToInsertStatement( 5, entity.getModelName() );
        bindToInsertStatement( 6, entity.getModelNumber() );
        bindToInsertStatement( 7, entity.getModelURL() );
        bindToInsertStatement( 8, entity.getSerialNumber() );
        bindToInsertStatement( 9, entity.getUDN() );
        // A device without an endpoint stores NULL in all four endpoint columns rather than
        // failing.
        bindToInsertStatement( 10, entity.getEndpoint() == null ? null : entity.getEndpoint().getHost() );
        // The port is widened to long so that the Long overload of the binder is used and the
        // value is stored as an integer.
        bindToInsertStatement( 11, entity.getEndpoint() == null ? null : entity.getEndpoint().getPort().longValue() );
        bindToInsertStatement( 12, entity.getEndpoint() == null ? null : entity.getEndpoint().getValidTime() );
        bindToInsertStatement( 13, entity.getEndpoint() == null ? null : entity.getEndpoint().getId() );
        // executeInsert returns the new row id, or -1 if the insert fails. DataManagerImpl returns
        // this value as the device id.
        return this.insertStatement.executeInsert();
    }

    /**
     * Null values are bound as SQL NULL, because bindString does not accept a null argument.
     */
    private void bindToInsertStatement( int index, String value ) {
        if (value != null) this.insertStatement.bindString( index, value );
        else this.insertStatement.bindNull( index );
    }

    private void bindToInsertStatement( int index, Long value ) {
        if (value != null) this.insertStatement.bindLong( index, value );
        else this.insertStatement.bindNull( index );
    }

    @Override
    public void update(Device entity) {
        // Every column is written, including nulls, so an update fully replaces the stored row
        // with the entity's current state.
        ContentValues values = new ContentValues();
        values.put( DeviceTable.DeviceColumns.NAME, entity.getFriendlyName() );
        values.put( DeviceTable.DeviceColumns.MANUFACTURER, entity.getManufacturer() );
        values.put( DeviceTable.DeviceColumns.MANUFACTURER_URL, entity.getManufacturerURL() );
        values.put( DeviceTable.DeviceColumns.MODEL_DESCRIPTION, entity.getModelDescription() );
        values.put( DeviceTable.DeviceColumns.MODEL_NAME, entity.getModelName() );
        values.put( DeviceTable.DeviceColumns.MODEL_NUMBER, entity.getModelNumber() );
        values.put( DeviceTable.DeviceColumns.MODEL_URL, entity.getModelURL() );
        values.put( DeviceTable.DeviceColumns.SERIAL_NUMBER, entity.getSerialNumber() );
        values.put( DeviceTable.DeviceColumns.UDN, entity.getUDN() );
        values.put( DeviceTable.DeviceColumns.ENDPOINT_HOST, entity.getEndpoint() != null ? entity.getEndpoint().getHost() : null );
        values.put( DeviceTable.DeviceColumns.ENDPOINT_PORT, entity.getEndpoint() != null ? entity.getEndpoint().getPort() : null );
        values.put( DeviceTable.DeviceColumns.ENDPOINT_VALID_TIME, entity.getEndpoint() != null ? entity.getEndpoint().getValidTime() : null );
        values.put( DeviceTable.DeviceColumns.ENDPOINT_ID, entity.getEndpoint() != null ? entity.getEndpoint().getId() : null );
        // Matches on the entity's id. If no row has that id, nothing changes and no error is
        // raised.
        this.db.update( "device", values, "_id = ?", new String[] { String.valueOf( entity.getId() ) } );
    }

    @Override
    public List<Device> getAll() {
        List< Device > entities = new ArrayList< Device >();
        // Returns all rows, sorted by the name column.
        Cursor c = this.db.query("device", SELECT_FIELDS, null, null, null, null, DeviceTable.DeviceColumns.NAME);
        if (c.moveToFirst()) {
            do {
                Device entity = buildDeviceFromCursor( c );
                if (entity != null) {
                    entities.add( entity );
                }
            } while( c.moveToNext() );
        }
        // Closes the cursor after reading, so the returned list does not depend on it.
        if (!c.isClosed()) {
            c.close();
        }

        return entities;
    }

    public List<Device> findByEndpointId(String endpointId) {
        List< Device > entities = new ArrayList< Device >();
        // The limit "1" means the list holds at most one device, even when several rows share the
        // endpoint id.
        Cursor c = this.db.query(
                "device",
                SELECT_FIELDS,
                DeviceTable.DeviceColumns.ENDPOINT_ID + " = ?",
                new String[]{ endpointId },
                null,
                null,
                null,
                "1" );

        if (c.moveToFirst()) {
            do {
                Device entity = buildDeviceFromCursor( c );
                if (entity != null) {
                    entities.add( entity );
                }
            } while( c.moveToNext() );
        }
        if (!c.isClosed()) {
            c.close();
        }

        return entities;
    }

    public List<Device> findBySerialNumber(String serialNumber) {
        List< Device > entities = new ArrayList< Device >();
        // The limit of one row is what lets setSelectedDevice treat the first element as the only
        // stored device with that serial number.
        Cursor c = this.db.query(
                "device",
                SELECT_FIELDS,
                DeviceTable.DeviceColumns.SERIAL_NUMBER + " = ?",
                new String[]{ serialNumber },
                null,
                null,
                null,
                "1" );

        if (c.moveToFirst()) {
            do {
                Device entity = buildDeviceFromCursor( c );
                if (entity != null) {
                    entities.add( entity );
                }
            } while( c.moveToNext() );
        }
        if (!c.isClosed()) {
            c.close();
        }

        return entities;
    }

    @Override
    public Device get(long id) {
        Device device = null;
        // Returns null when no row has the given id.
        Cursor c = this.db.query( "device", SELECT_FIELDS, "_id = ?", new String[] {String.valueOf( id ) }, null, null, null, "1");
        if (c.moveToFirst()) {
            device = buildDeviceFromCursor( c );
        }
        if (!c.isClosed()) {
            c.close();
        }

        return device;
    }

    @Override
    public void delete(Device entity) {
        // Ids of zero or below are ignored, so an entity that has not been saved triggers no
        // delete query.
        if (entity.getId() > 0) {
            this.db.delete("device", "_id = ?", new String[]{ String.valueOf( entity.getId() ) });
        }
    }

    /**
     * Reads columns by position in SELECT_FIELDS order. Example: index 10 is the endpoint host and
     * index 13 is the endpoint id.
     */
    private Device buildDeviceFromCursor(Cursor c) {
        Device entity = null;
        if (c != null) {
            entity = new Device();
            // An Endpoint is always attached, so devices read back have a non-null endpoint even
            // when they were stored without one.
            entity.setEndpoint( new Endpoint() );
            entity.setId( c.getLong( 0 ) );
            entity.setFriendlyName( c.getString( 1 ) );
            entity.setManufacturer( c.getString( 2 ) );
            entity.setManufacturerURL( c.getString( 3 ) );
            entity.setModelDescription( c.getString( 4 ) );
            entity.setModelName( c.getString( 5 ) );
            entity.setModelNumber( c.getString( 6 ) );
            entity.setModelURL( c.getString( 7 ) );
            entity.setSerialNumber(c.getString(8));
            entity.setUDN( c.getString( 9 ) );
            entity.getEndpoint().setHost( c.getString( 10 ) );
            entity.getEndpoint().setPort( c.getInt( 11 ) );
            entity.getEndpoint().setValidTime( c.getLong( 12 ) );
            entity.getEndpoint().setId( c.getString( 13 ));
        }
        return entity;
    }
}
