/*
 * Forwards typing in an on-screen text field to a Roku device as keypress and backspace requests.
 * onCreate sets up a queue of up to 16 requests, and a listener started here consumes it;
 * onDestroy stops that listener. The device host comes from the device id saved under
 * SELECT_DEVICE_ID in the default preferences. A text watcher sends each single character added,
 * and a key listener sends backspace for delete key-downs. The two share a flag so that a delete
 * key-down does not also send a second backspace from the watcher.
 */
package com.solvavan.rremote;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.solvavan.rremote.client.ButtonAction;
import com.solvavan.rremote.client.RokuCommand;
import com.solvavan.rremote.client.RokuRestClientRequestBean;
import com.solvavan.rremote.client.RokuRestClientRequestQueueListener;
import com.solvavan.rremote.model.Device;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class KeyboardActivity extends Activity{
	private SharedPreferences preferences;
	private BlockingQueue<RokuRestClientRequestBean> requestQueue;
	private RokuRestClientRequestQueueListener rokuRestClientRequestQueueListener;
	private String rokuIP;
	private static final String LOG_PREFIX = KeyboardActivity.class.getSimpleName();
	/**
	 * Set true on a delete key-down and false on any other delete key action; only the text
	 * watcher reads it.
	 */
	private Boolean isBackSpaceCaught = false;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set up request queue for outbound communication with device.
		requestQueue = new ArrayBlockingQueue<RokuRestClientRequestBean>(16);
		rokuRestClientRequestQueueListener = new RokuRestClientRequestQueueListener(requestQueue);
		rokuRestClientRequestQueueListener.start();
		
		// Put in a reference to the preferences for later usage.
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
        Device selectedDevice = ((CustApplicationContext) getApplicationContext()).getDataManager()
                .findDeviceById(preferences.getLong("SELECT_DEVICE_ID", -1));
        // Null when no device id is saved (default -1) or the id is not found; requests are still
        // queued with a null host.
        rokuIP = selectedDevice != null ? selectedDevice.getEndpoint().getHost() : null;

		setContentView(R.layout.keyboard);

		final EditText editText = (EditText) findViewById(R.id.keyboardEditText);
		 
		editText.addTextChangedListener(new TextWatcher() {
		     	 
		    @Override
		    public void onTextChanged(CharSequence s, int start, int before,int count) {
		    	// check if a single character was added.
		    	if((before-count) == -1){
		    		// start + before + (count - before) - 1 reduces to start + count - 1, the last
		    		// inserted character: replacing "hel" with "help" gives start=0, before=3,
		    		// count=4, so index 3, 'p'.
		    		String key = Character.toString(s.charAt(start + before + ((count-before)) -1));
		    			// offer does not block: when 16 requests are pending, this key is dropped.
		    			requestQueue.offer(RokuRestClientRequestBean.newKeypressCommandInstance(rokuIP, 8060, key));
		    	}else if ((before-count) == 1&& (isBackSpaceCaught == false) ){
		    		
		    		// A net removal of exactly one character; larger deletions send nothing.
		    		requestQueue.offer(RokuRestClientRequestBean.newRemoteCommandInstance(rokuIP, 8060, RokuCommand.BACKSPACE,ButtonAction.KEY_PRESS));
		    	}
		    }
		 
		    @Override
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
		 
		    @Override
		    public void afterTextChanged(Editable s) { }
		});

		editText.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the delete button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_DEL)) {
                	// Send the backspace here and flag it so the text watcher does not send it again
					requestQueue.offer(RokuRestClientRequestBean.newRemoteCommandInstance(rokuIP, 8060, RokuCommand.BACKSPACE,ButtonAction.KEY_PRESS));
					isBackSpaceCaught= true;
                }else if(keyCode == KeyEvent.KEYCODE_DEL){
                	isBackSpaceCaught= false;
                }
                // Returning false lets the field still process the key, so its text changes and
                // the watcher runs.
                return false;
            }
        });

		//Show keyboard by default
		editText.requestFocus();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		rokuRestClientRequestQueueListener.stop();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.keyboard_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle presses on the action bar items
		switch (item.getItemId()) {
	    	case R.id.keyboardBackToRemoteItem:
	    		navigateToRemote();
	    	default:
	    		break;
		}

		return true;
	}


	private void navigateToRemote() {
		Intent myIntent = new Intent(this, RemoteActivity.class);
		startActivity(myIntent);
	}

}
