/*
 * Each time this service is started, it opens its own DataHelper, runs setNextBirthday(true),
 * closes the database and stops itself, all synchronously in onStartCommand.
 * createNotificationChannel registers a silent channel. On Q and above it uses NEW_CHANNEL_ID with
 * high importance, and on O through P it uses CHANNEL_ID with default importance.
 */
package de.fenteno.mobile.kim2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.RequiresApi;

public class SetBirthdays extends Service {

	@Override
	public void onCreate() {
		super.onCreate();
	}

	private DataHelper dh;
	public static final String CHANNEL_ID = "ForegroundServiceChannel";
	public static final String NEW_CHANNEL_ID = "AndroidForegroundServiceChannel";
	Notification notification;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A new DataHelper is built per start, so no database connection outlives one command.
		dh = new DataHelper(this);
		dh.openDB();
		dh.setNextBirthday(true);
		dh.closeDB();
		// stopSelf(startId) stops the service only if no later start request has arrived in the
		// meantime.
		stopSelf(startId);
		return super.onStartCommand(intent, flags, startId);
	}

	@RequiresApi(Build.VERSION_CODES.O)
	private void createNotificationChannel() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			NotificationChannel serviceChannel;
			serviceChannel = new NotificationChannel(NEW_CHANNEL_ID,
					"Android Foreground Service Channel",
					NotificationManager.IMPORTANCE_HIGH);
			// A null sound makes notifications on this channel silent.
			serviceChannel.setSound(null, null);
			NotificationManager manager = getSystemService(NotificationManager.class);
			manager.createNotificationChannel(serviceChannel);
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				NotificationChannel serviceChannel;
				serviceChannel = new NotificationChannel(CHANNEL_ID,
						"Foreground Service Channel",
						NotificationManager.IMPORTANCE_DEFAULT);
				serviceChannel.setSound(null, null);
				NotificationManager manager = getSystemService(NotificationManager.class);
				manager.createNotificationChannel(serviceChannel);
			}
		}
	}

	@Override
	public IBinder onBind(Intent arg) {
		// Returning null means clients cannot bind, so the service is used only through start
		// requests.
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
