package com.solvavan.rremote;

import android.app.Activity;

public class SplashActivity extends Activity {

}
