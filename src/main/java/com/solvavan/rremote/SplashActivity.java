/*
 * Launches RemoteActivity and finishes at once, so Back never returns to this screen.
 */
package com.solvavan.rremote;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, RemoteActivity.class));
        finish();
    }
}
