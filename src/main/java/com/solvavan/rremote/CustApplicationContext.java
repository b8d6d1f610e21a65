/*
 * Creates the shared DataManager once in onCreate, when the process starts, and hands it to any
 * component that casts the application context to this class.
 */
package com.solvavan.rremote;

import android.app.Application;

import com.solvavan.rremote.dao.DataManager;
import com.solvavan.rremote.dao.DataManagerImpl;

/**
 * The application, holding the one DataManager that all screens, widgets and the service share.
 */
public class CustApplicationContext extends Application {

    private DataManager dataManager;

    @Override
    public void onCreate() {
        super.onCreate();
        this.dataManager = new DataManagerImpl(this);
    }

    public DataManager getDataManager() {
        return dataManager;
    }
}
