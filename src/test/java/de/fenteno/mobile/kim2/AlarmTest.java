/*
 * Checks the birthday alarm from end to end under Robolectric. Stopping Main or running the
 * SetBirthdays service schedules an alarm for 9:00 on the next birthday. Firing that alarm's
 * pending intent makes AlarmReceiver post a notification, and a broadcast that lacks the message
 * toasts an error. Each test reads the alarm back through Robolectric's shadow of the alarm
 * manager, and every birth date is set relative to TOMORROW, so the figures never depend on the
 * day the test runs.
 */
package de.fenteno.mobile.kim2;

import static de.fenteno.mobile.kim2.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
	/**
	 * Births are placed on this day in earlier years, so their next birthday is tomorrow whatever
	 * day the tests run.
	 */
	static final LocalDate TOMORROW = LocalDate.now().plusDays(1);
	/** No birthday after today remains in the year: the code then sets no alarm. */
	static final boolean YEAR_END = TOMORROW.getYear() != LocalDate.now().getYear();

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Returns the earliest alarm still scheduled, or null when there is none, which is how the
	 * tests see that an alarm was cancelled.
	 */
	static ScheduledAlarm alarm() {
		return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE))
				.peekNextScheduledAlarm();
	}

	@Test
	public void mainStopSetsAlarmThatNotifiesAndStartCancelsIt() throws Exception {
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
		// Clearing the list first leaves only the three rows added below, so the notification text
		// names them alone.
		controller.get().onActivityResult(0, 2, null); // DeleteAll's result: no seed row
		add(controller.get(), "Bert", TOMORROW.minusYears(20));
		add(controller.get(), "Anna", TOMORROW.minusYears(24));
		// Carl's birthday falls one day later, so he is left out of the alarm for tomorrow.
		add(controller.get(), "Carl", TOMORROW.plusDays(1).minusYears(40));
		controller.pause().stop();
		if (YEAR_END) {
			assertNull(alarm());
			return;
		}
		ScheduledAlarm alarm = alarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		// The trigger is 9:00 tomorrow in the device's default zone, given in epoch milliseconds.
		assertEquals(TOMORROW.atTime(9, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(),
				alarm.triggerAtTime);
		// Fires the pending intent as the alarm would; idling the main looper lets the receiver
		// run before the notification is read.
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		Notification shown = shadowOf((NotificationManager) app()
				.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
		assertEquals("kim201", shown.getChannelId());
		// Both people born tomorrow appear, in name order, although Bert was added first.
		assertEquals("Anna, Bert haben heute Geburtstag!",
				shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// Starting Main again is expected to cancel the pending alarm.
		start();
		assertNull(alarm());
	}

	@Test
	public void broadcastWithoutMessageToastsError() {
		// The intent carries no birthday_message extra, which is the case the receiver reports
		// with a toast.
		app().sendBroadcast(new Intent(app(), AlarmReceiver.class));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("!Fehler beim Anzeigen eines Geburtstags!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void setBirthdaysServiceSetsAlarmAndToastsDate() {
		Main main = start();
		main.onActivityResult(0, 2, null);
		add(main, "Anna", TOMORROW.minusYears(24));
		Intent intent = new Intent(app(), SetBirthdays.class);
		assertNotNull(app().getPackageManager().resolveService(intent, 0));
		// resolveService has already checked that the manifest declares the service; startCommand
		// runs it with flags 0 and start id 1.
		Robolectric.buildService(SetBirthdays.class, intent).create().startCommand(0, 1);
		if (YEAR_END) {
			assertNull(alarm());
			return;
		}
		assertEquals("KIM2 meldet den nächsten\nGeburtstag am "
				+ TOMORROW.format(DateTimeFormatter.ofPattern("dd.MM.yyyy")) + ".",
				ShadowToast.getTextOfLatestToast());
		// The alarm's pending intent carries the text the receiver will show, in the singular form
		// for one person.
		assertEquals("Anna hat heute Geburtstag!",
				shadowOf(alarm().operation).getSavedIntent().getStringExtra("birthday_message"));
	}
}
