/*
 * Runs as a started foreground service whose only work is posting a low-importance ongoing
 * notification when it is created, which puts the process in foreground state until MainActivity
 * stops the service. Tapping the notification reopens MainActivity.
 */
package com.torrotia.dartsbeatuser;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

public class ForegroundService extends Service {

	private static final String CHANNEL_ID = "ForegroundService";

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is only started and stopped.
		return null;
	}

	public void onCreate() {
		super.onCreate();

		startForegroundService();
	}

	void startForegroundService(){
		Intent notificationIntent = new Intent(this, MainActivity.class);
		// Request code 0 with FLAG_UPDATE_CURRENT makes a repeat call reuse the same
		// PendingIntent, replacing its extras.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		// From Android 8 on, startForeground needs a notification on an existing channel.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Foreground Service", NotificationManager.IMPORTANCE_LOW));
		}
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
		mBuilder.setSmallIcon(com.weim.dartsbeatuser.R.drawable.notify_icon_small)
				.setContentTitle("This is Foreground Service")
				.setContentText("Foreground Service Running")
				.setTicker("Service Running")
				.setContentIntent(pendingIntent);

		// Id 1 is nonzero as startForeground requires, and calling it from onCreate lets a
		// startForegroundService call on Android 8+ be followed by startForeground promptly.
		startForeground(1, mBuilder.build());

	}
}
