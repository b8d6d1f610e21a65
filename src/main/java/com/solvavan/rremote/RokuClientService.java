/*
 * Turns each start request into a key-press command for one device and hands it to a background
 * listener through a bounded queue. onCreate builds the queue and its listener once and starts the
 * listener. Every onStartCommand resolves the target device from preferences, may vibrate, and
 * offers one request. onDestroy stops the listener; the queue is the only state the service shares
 * with it, and nothing binds to the service.
 */
package com.solvavan.rremote;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import com.solvavan.rremote.client.ButtonAction;
import com.solvavan.rremote.client.RokuCommand;
import com.solvavan.rremote.client.RokuRestClientRequestBean;
import com.solvavan.rremote.client.RokuRestClientRequestQueueListener;
import com.solvavan.rremote.dao.DataManager;
import com.solvavan.rremote.model.Device;
import com.solvavan.rremote.utils.CustomLog;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class RokuClientService extends Service {

	private static final String LOG_PREFIX = "RokuClientService";

	private BlockingQueue<RokuRestClientRequestBean> requestQueue;
	private RokuRestClientRequestQueueListener rokuRestClientRequestQueueListener;
	private CustApplicationContext custApplicationContext;
	private DataManager dataManager;
	private SharedPreferences legacyPreferences;
	private SharedPreferences preferences;
	private String selectedRokuHost;
	private Vibrator vibrator;

	/**
	 * Passed to Vibrator.vibrate, which takes milliseconds, so each accepted command gives a 35 ms
	 * pulse.
	 */
	private static int VIBRATOR_DURATION = 35;

	/**
	 * Intent extra key under which callers put a serializable RokuCommand; onStartCommand casts it
	 * back.
	 */
	public static final String SERIALIZABLE_COMMAND_EXTRA = "command";

	/**
	 * No Binding to Client
	 */
	@Override
	public IBinder onBind(Intent intent) {
		CustomLog.d(LOG_PREFIX, "onBind()-ENTER");
		return null;
	}

	@Override
	public void onCreate() {
		CustomLog.d(LOG_PREFIX, "onCreate()-ENTER");
		this.vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		custApplicationContext = (CustApplicationContext)getApplicationContext();
		dataManager = custApplicationContext.getDataManager();
		legacyPreferences = getSharedPreferences("PREF_PRIVATE", Context.MODE_PRIVATE);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// A missing preference yields -1; if the lookup finds no device, selectedRokuHost stays
		// unset until a command resolves it again.
		long selectedDeviceId = preferences.getLong("SELECT_DEVICE_ID", -1);
		Device selectedDevice = dataManager.findDeviceById(selectedDeviceId);
		if(selectedDevice != null){
			selectedRokuHost = selectedDevice.getEndpoint().getHost();
		}
		
		// On a fresh instance this field is null, so the queue and listener are built before the
		// isRunning check below needs them.
		if(rokuRestClientRequestQueueListener == null){
			this.initQueueListener();
		}

		if(!rokuRestClientRequestQueueListener.isRunning()){
			rokuRestClientRequestQueueListener.start();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		CustomLog.d(LOG_PREFIX, "onStartCommand()-ENTER");
		
		boolean vibrationEnabled = preferences.getBoolean(getString(R.string.activity_preferences_enable_vibration_key), true);
		long selectedDeviceId = preferences.getLong("SELECT_DEVICE_ID", -1);
		// A non-negative widgetId marks a widget command; that widget's stored device id, when
		// greater than -1, overrides the global choice. Example: widgetId 4 with stored device 7
		// sends to device 7 even if SELECT_DEVICE_ID is 2.
		if(intent.getIntExtra("widgetId", -1) >= 0){
			int widgetId = intent.getIntExtra("widgetId", -1);
			long deviceId = preferences.getLong(AppPreferences.getSettingAttrForWidgetDivice(widgetId), -1);
			if(deviceId > -1){
				selectedDeviceId = deviceId;
			}
		}
		Device selectedDevice = dataManager.findDeviceById(selectedDeviceId);
		// With no matching device the command is dropped: no vibration and nothing queued.
		if(selectedDevice != null){
			selectedRokuHost = selectedDevice.getEndpoint().getHost();
			if(vibrationEnabled){
				vibrator.vibrate(VIBRATOR_DURATION);
			}
			RokuCommand rokuCommand = (RokuCommand)intent.getSerializableExtra(SERIALIZABLE_COMMAND_EXTRA);
			CustomLog.d(LOG_PREFIX, String.format("Sending roku command %s to host %s", rokuCommand.name(), selectedRokuHost));
			RokuRestClientRequestBean rokuRestClientRequestBean = 
					RokuRestClientRequestBean.newRemoteCommandInstance(selectedRokuHost, 8060, rokuCommand, ButtonAction.KEY_PRESS);
			// offer never blocks: with 16 requests already waiting, this one is discarded and the
			// false result is ignored.
			requestQueue.offer(rokuRestClientRequestBean);
		}
		// Not sticky, with or without a device: the system never restarts it with a null intent.
		return START_NOT_STICKY;
	}

	private void initQueueListener() {
		CustomLog.d(LOG_PREFIX, "initQueueListener()-ENTER");
		final int listSize = 16;
		requestQueue = new ArrayBlockingQueue<RokuRestClientRequestBean>(listSize);
		this.rokuRestClientRequestQueueListener = new RokuRestClientRequestQueueListener(requestQueue);
	}

	@Override
	public void onDestroy() {
		CustomLog.d(LOG_PREFIX, "onDestroy()-ENTER");
		if(this.rokuRestClientRequestQueueListener != null){
			// Stops the listener started in onCreate; the queue itself is not cleared here.
			rokuRestClientRequestQueueListener.stop();
		}
	}

}
