package com.torrotia.dartsbeatuser;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

public class ForegroundService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void onCreate() {
		super.onCreate();

		// Called from onCreate because on Android 8 and later a service started with
		// startForegroundService must call startForeground promptly.
		startForegroundService();
	}

	void startForegroundService(){
		Intent notificationIntent = new Intent(this, MainActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
		mBuilder.setSmallIcon(com.weim.dartsbeatuser.R.layout.activity_main)
				.setContentTitle("This is Foreground Service")
				.setContentText("Foreground Service Running")
				.setTicker("Service Running")
				.setContentIntent(pendingIntent);

		// The notification id must be nonzero.
		startForeground(1, mBuilder.build());

	}
}
