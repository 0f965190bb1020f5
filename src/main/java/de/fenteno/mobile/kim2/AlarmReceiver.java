/*
 * Turns the alarm broadcast scheduled by DataHelper.setNextBirthday into a notification. onReceive
 * takes the prepared text from the "birthday_message" extra and passes it to createNotification.
 * That method builds a notification that opens Main when tapped and posts it under a fixed id. On
 * Android O and later it first makes sure the "kim201" channel exists.
 */
package de.fenteno.mobile.kim2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

public class AlarmReceiver extends BroadcastReceiver {

	/**
	 * Every notify uses this same id 0, so a new birthday notification replaces one that is still
	 * showing instead of adding a second.
	 */
	private int SIMPLE_NOTFICATION_ID=0;
	private NotificationManager mNotificationManager;
	/**
	 * Fetched on the first createNotification call and reused by later calls on the same receiver
	 * instance.
	 */
	private NotificationManager notifManager = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			// getExtras returns null for an intent without extras; the resulting exception lands
			// in the catch, which shows a toast instead of a notification.
			Bundle bundle = intent.getExtras();
			String message = bundle.getString("birthday_message");

			createNotification(message, context);

		} catch (Exception e) {
			Toast.makeText(context, "!Fehler beim Anzeigen eines Geburtstags!",
					Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}

	public void createNotification(String message, Context context) {
		if (notifManager == null) {
			notifManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
		}

		int importance = NotificationManager.IMPORTANCE_HIGH;
		Intent intent = null;
		PendingIntent pendingIntent = null;
		final NotificationCompat.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence name = "KIM2";
			// The channel is created only when missing; once it exists the system keeps its
			// settings, so edits to the importance or vibration pattern here reach only devices
			// where it does not exist yet.
			if (notifManager.getNotificationChannel("kim201") == null) {

				NotificationChannel mChannel = new NotificationChannel("kim201",
						name, importance);

				mChannel.enableVibration(true);

				mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
				notifManager.createNotificationChannel(mChannel);
			}
			builder = new NotificationCompat.Builder(context, "kim201");

			intent = new Intent(context, Main.class);
			// CLEAR_TOP with SINGLE_TOP makes a tap reuse a running Main instead of stacking a new
			// one on top.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);

			pendingIntent = PendingIntent.getActivity(context, 0, intent,
					PendingIntent.FLAG_IMMUTABLE);

			builder.setSound(RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_ALARM));

			builder.setContentTitle(message)
					.setSmallIcon(R.drawable.ic_stat_kim2mono)
					.setContentText("Geburtstagsmeldung")
					.setDefaults(Notification.DEFAULT_ALL)
					.setAutoCancel(true).setContentIntent(pendingIntent)
					.setTicker(message)
					.setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

		} else {
			// Before Android O the channel id is ignored, and setPriority below supplies the high
			// importance instead; the content text here is the app name rather than the fixed
			// label.
			builder = new NotificationCompat.Builder(context, "kim201");
			intent = new Intent(context, Main.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			pendingIntent = PendingIntent.getActivity(context, 0, intent,
					PendingIntent.FLAG_IMMUTABLE);
			builder.setContentTitle(message)
					.setSmallIcon(R.drawable.ic_stat_kim2mono)
					.setContentText(context.getString(R.string.app_name))
					.setDefaults(Notification.DEFAULT_ALL)
					.setAutoCancel(true).setContentIntent(pendingIntent)
					.setTicker(message)
					.setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400})
					.setPriority(Notification.PRIORITY_HIGH);

		}
		Notification notification = builder.build();
		notifManager.notify(SIMPLE_NOTFICATION_ID, notification);
	}

}
