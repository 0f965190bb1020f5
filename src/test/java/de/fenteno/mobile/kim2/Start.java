/*
 * Launches the activity the manifest names as the launcher, building it from its class name by
 * reflection, and prints its title and every list row through Screens.rows, giving a quick look at
 * the app's start screen.
 */
package de.fenteno.mobile.kim2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts KIM2 as the launcher does, under Robolectric, and prints its title and list rows.
 * Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(
				context.getPackageName());
		// asSubclass throws ClassCastException if the launch target is not an Activity.
		Activity main = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class),
				launch).setup().get();
		System.out.println(main.getTitle());
		Screens.rows(main).forEach(System.out::println);
	}
}
