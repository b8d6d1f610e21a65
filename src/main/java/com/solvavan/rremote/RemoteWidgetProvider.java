package com.solvavan.rremote;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.solvavan.rremote.client.RokuCommand;
import com.solvavan.rremote.dao.DataManager;
import com.solvavan.rremote.model.Device;
import com.solvavan.rremote.utils.CustomLog;

/**
 * Implementation of App Widget functionality.
 */
public class RemoteWidgetProvider extends AppWidgetProvider {
	
    private String TAG = "RemoteWidgetProvider";
    
    private DataManager dataManager;
	private CustApplicationContext applicationContext;
	private SharedPreferences preferences;

	/**
	 * Rebuilds every listed widget from scratch. The fields are reassigned on each call because a
	 * provider is a BroadcastReceiver and keeps no state between broadcasts.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        final int N = appWidgetIds.length;
        
        applicationContext = (CustApplicationContext) context.getApplicationContext();
    	dataManager = applicationContext.getDataManager();
        preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);

        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int i=0; i<N; i++) {
        	
        	CustomLog.d(TAG, String.format("Registering button clicks for widget %d", i));
        	
            int appWidgetId = appWidgetIds[i];
            
    		String deviceSetAttr = AppPreferences.getSettingAttrForWidgetDivice(appWidgetId);
            CustomLog.d(TAG, String.format("Loading device id from attribute:  %s", deviceSetAttr));
            // -1 means the configure activity never stored a device for this widget. In that case
            // no label is set.
            long deviceId = preferences.getLong(deviceSetAttr, -1);

            // updateAppWidget replaces the whole view, so click events are registered on every
            // update, not only once.
            RemoteViews views = new RemoteViews(context.getPackageName(),  R.layout.remote_widget);
            setupClickEvents(appWidgetId, context, views);

            // Display the currently set widget to device, if applicable.
            if(deviceId >-1){
            	Device device = dataManager.findDeviceById(deviceId);
            	String deviceName = device.getFriendlyName();
            	views.setTextViewText(R.id.widget_label_textview, deviceName);
            }

            // Tell the AppWidgetManager to perform an update on the current app widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
	}

    
        /**
         * Must match RemoteWidgetConfigureActivity's twelve buttons and button codes 0 to 11.
         * Otherwise the widget changes behaviour after its first periodic update. The view to
         * command pairing, such as refresh to INSTANT_REPLAY, is fixed only by this list.
         */
        private void setupClickEvents(int appWidgetId, Context context, RemoteViews views){

        registerClickEvent(appWidgetId,0, R.id.playButton,RokuCommand.PLAY, context, views);
        registerClickEvent(appWidgetId,1, R.id.ffButton,RokuCommand.FWD, context, views);
        registerClickEvent(appWidgetId,2, R.id.rewindButton,RokuCommand.REV, context, views);
        registerClickEvent(appWidgetId,3, R.id.homeButton,RokuCommand.HOME, context, views);
        registerClickEvent(appWidgetId,4, R.id.backButton,RokuCommand.BACK, context, views);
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
                // A distinct request code per widget and button keeps the PendingIntents apart, since
                // extras do not count when intents are matched. With a shared code, FLAG_CANCEL_CURRENT
                // would cancel the other button's or widget's PendingIntent.
                PendingIntent pendingIntent = PendingIntent.getService(context, widgetId * 12 + requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                views.setOnClickPendingIntent(viewId, pendingIntent);
        }


}
