package com.lorrinia.speakingalarm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class RingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
