package com.lorrinia.speakingalarm;

import android.app.Activity;

public class MainActivity extends Activity {
}
