/*
 * Builds a reusable dialog that asks for a device address and reports the typed text to a
 * registered handler. The constructor prepares the builder, field and buttons once; setHost and
 * the handler may be set later, and show copies the current host into the field before displaying.
 * The text is passed on exactly as typed, without validation.
 */
package com.solvavan.rremote.alert;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.Spanned;
import android.widget.EditText;

import com.solvavan.rremote.R;
import com.solvavan.rremote.alert.event.HostEnteredEvent;
import com.solvavan.rremote.alert.event.HostEnteredEventHandler;

public class HostEditAlert {
    
    private Context context;

    private EditText inputEditText;

    private AlertDialog.Builder alert;
    
    private String host;
    
    private boolean cancelable;
    
    private HostEnteredEventHandler hostEnteredEventHandler;
    
    public HostEditAlert(Context context){
        this.context = context;
        this.host="";
        this.cancelable = true;
        init();
    }  
    
    
    public HostEditAlert(Context context, boolean cancelable){
    	this.context = context;
    	this.host="";
    	this.cancelable = cancelable;
    	init();
    }
    
    private void init(){
        alert = new AlertDialog.Builder(context);
        alert.setTitle("Roku Remote IP");
        

        Spanned htmlIp = Html.fromHtml(context.getString(R.string.alert_host_edit_message));
        alert.setMessage(htmlIp);

        inputEditText = new EditText(context);
        // Phone-class input gives a phone-style keypad instead of a full keyboard.
        inputEditText.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
        alert.setView(inputEditText);

        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
          String ipString = inputEditText.getText().toString();
          // The handler is read at click time, so one set after construction still gets the event;
          // with none set the entry is dropped.
          if(hostEnteredEventHandler != null){
        	  hostEnteredEventHandler.onHostEntered(new HostEnteredEvent(ipString));
          }
        }
        });
        
        // A non-cancelable dialog has no Cancel button and cannot be dismissed with Back, leaving
        // Ok as the only exit.
        if(this.cancelable){
	        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	          public void onClick(DialogInterface dialog, int whichButton) {
	            // Canceled.
	          }
	        });
        } 
        alert.setCancelable(this.cancelable);
    }
    
    public void show(){
    	// Refreshed on every show, so a value given to setHost after construction appears.
    	inputEditText.setText(this.host);
        alert.show();
        
    }
    
    public void setHost(String host){
    	this.host = host;
    }

	public void setHostEnteredEventHandler(
			HostEnteredEventHandler hostEnteredEventHandler) {
		this.hostEnteredEventHandler = hostEnteredEventHandler;
	}
}
