package com.solvavan.rremote;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.solvavan.rremote.client.RokuCommand;
import com.solvavan.rremote.dao.DataManager;
import com.solvavan.rremote.model.Device;
import com.solvavan.rremote.utils.CustomLog;

import java.util.List;

/**
 * The configuration screen for the {@link RemoteWidgetProvider RemoteWidgetProvider} AppWidget.
 */
public class RemoteWidgetConfigureActivity extends Activity {

	private CustApplicationContext custApplicationContext;
	private DataManager dataManager;
	private DeviceManagerAdapter adapter;
	private List<Device> devices;
	private SharedPreferences preferences;	
	private static final String PREFS_NAME = "com.example.android.apis.appwidget.ExampleAppWidgetProvider";
	private static final String PREF_PREFIX_KEY = "prefix_";
	static final String TAG = "RemoteWidgetConfigureActivity";

	int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

	public RemoteWidgetConfigureActivity() { }


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set the result to CANCELED.  This will cause the widget host to cancel
		// out of the widget placement if the user presses the back button.
		custApplicationContext = (CustApplicationContext) this.getApplicationContext();
		dataManager = custApplicationContext.getDataManager();
		
	    preferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		setResult(RESULT_CANCELED);
		setContentView(R.layout.activity_remote_widget_configure);
		
		List<Device> devices = dataManager.findAllDevices();

		CustomLog.d(TAG, String.format("Found %d devices", devices.size()));

		adapter = new DeviceManagerAdapter( this, devices);

		TextView noDataView = (TextView) findViewById(R.id.activity_remotewidget_configure_no_data);	
		ListView listView = (ListView) findViewById(R.id.activity_remotewidget_configure_listview);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The device is read from the clicked row's view tag, not from the adapter
				// position.
				Device device = (Device) view.getTag();
				
				CustomLog.d(TAG, String.format("User clicked on deviceId %d",device.getId()));
				
				// Stored before the widget is drawn, so the provider's later onUpdate finds the
				// same device.
				setWidgetDevice(device);
				
				// When an item is clicked, updates the remote widget to the selected device
				final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(custApplicationContext);

				RemoteViews views = new RemoteViews(custApplicationContext.getPackageName(),  R.layout.remote_widget);
	            String deviceName = device.getFriendlyName();
	            views.setTextViewText(R.id.widget_label_textview, deviceName);
	            
	            //Also register any changed buttons.
	            setupClickEvents(mAppWidgetId, custApplicationContext, views);
				// updateAppWidget replaces the whole widget view. The label and all twelve click
				// intents must be in this RemoteViews, or buttons lose their handlers.
				appWidgetManager.updateAppWidget(mAppWidgetId, views);
				
				// Make sure we pass back the original appWidgetId
				Intent resultValue = new Intent();
				resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
				setResult(RESULT_OK, resultValue);
				finish();
			}
		});

		// Find the widget id from the intent. 
		Intent intent = getIntent();
		// Clicks can only arrive after onCreate returns, so the listener above always sees the id
		// read here.
		Bundle extras = intent.getExtras();
		if (extras != null) {
			mAppWidgetId = extras.getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		
		// If this activity was started with an intent without an app widget ID, finish with an error.
		if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			// RESULT_CANCELED is already set, so the host drops the widget placement.
			finish();
		}
	}

	/**
	 * Saves the device id under the per-widget key from AppPreferences. A null device writes
	 * nothing. commit() writes synchronously, so the provider's next onUpdate reads this value.
	 */
	private void setWidgetDevice(Device device) {
		if(device != null){
            CustomLog.d(TAG, String.format("Adding device id as attribute %d", device.getId()));
    		String deviceSetAttr = AppPreferences.getSettingAttrForWidgetDivice(mAppWidgetId);
    		CustomLog.d(TAG, String.format("Setting attribute %s to device id", deviceSetAttr, device.getId()));
            preferences.edit().putLong(deviceSetAttr, device.getId()).commit();
              
		}
		
	}
	
    /**
     * Button codes 0 to 11 are each used once (each widget offsets them by its id times 12). A new
     * button needs the next unused code, a larger multiplier and the same entry in
     * RemoteWidgetProvider, or the widget changes on its next periodic update.
     */
    private void setupClickEvents(int appWidgetId, Context context, RemoteViews views){

        registerClickEvent(appWidgetId,0, R.id.playButton,RokuCommand.PLAY, context, views);
        registerClickEvent(appWidgetId,1, R.id.ffButton,RokuCommand.FWD, context, views);
        registerClickEvent(appWidgetId,2, R.id.rewindButton,RokuCommand.REV, context, views);
        registerClickEvent(appWidgetId,3, R.id.homeButton,RokuCommand.HOME, context, views);
        registerClickEvent(appWidgetId,4, R.id.backButton,RokuCommand.BACK, context, views);
        // View ids and commands are paired only by this list. The refresh button sends
        // INSTANT_REPLAY and the splat button sends INFO.
        registerClickEvent(appWidgetId,5, R.id.refreshButton,RokuCommand.INSTANT_REPLAY, context, views);
        registerClickEvent(appWidgetId,6, R.id.splatButton,RokuCommand.INFO, context, views);
        registerClickEvent(appWidgetId,7, R.id.upButton,RokuCommand.UP, context, views);
        registerClickEvent(appWidgetId,8, R.id.downButton,RokuCommand.DOWN, context, views);
        registerClickEvent(appWidgetId,9, R.id.leftButton,RokuCommand.LEFT, context, views);
        registerClickEvent(appWidgetId,10, R.id.rightButton,RokuCommand.RIGHT, context, views);
        registerClickEvent(appWidgetId,11, R.id.okButton,RokuCommand.SELECT, context, views);
        
    }
    
	private void registerClickEvent(int widgetId, int requestCode, int viewId, RokuCommand rokuCommand, Context context, RemoteViews views ){
        Intent intent = new Intent(context, RokuClientService.class);
        intent.putExtra("command", rokuCommand);
        intent.putExtra("widgetId", widgetId);
        // Extras are not part of Intent matching. Without a request code distinct per widget and
        // button, FLAG_CANCEL_CURRENT would cancel another button's or widget's PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getService(context, widgetId * 12 + requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        views.setOnClickPendingIntent(viewId, pendingIntent);
	}


}
