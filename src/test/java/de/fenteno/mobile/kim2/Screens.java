/*
 * Helpers the tests share to act as the user and the system would: picking options menu items,
 * building the screen Main has just started, entering and saving a birthday, pressing dialog
 * buttons, and reading the list's rows as text. The calls follow the app's own flow. A menu item
 * or a long press starts Details, details() builds it from that started intent, and save() or
 * returnResult() passes its result code back to Main.
 */
package de.fenteno.mobile.kim2;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

/** Drives KIM2's screens under Robolectric as a user does: menus, the list and results. */
class Screens {

	static Main start() {
		return Robolectric.buildActivity(Main.class).setup().get();
	}

	/** Picks an item of the activity's own inflated options menu. */
	static boolean menu(Activity activity, int id) {
		// Inflates the activity's real menu into a fake one; for an id the menu lacks, findItem
		// gives null and that null goes to the handler unchanged.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		return activity.onOptionsItemSelected(menu.findItem(id));
	}

	/** The intent of the screen that the activity has just started, resolved by the manifest. */
	static Intent started(Activity activity) {
		// Robolectric takes the intent off its queue when it is read, so each started screen can
		// be fetched only once, right after it was started.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertNotNull(activity.getPackageManager().resolveActivity(intent, 0));
		return intent;
	}

	/** Builds the Details screen that Main has just started. */
	static Details details(Main main) {
		return Robolectric.buildActivity(Details.class, started(main)).setup().get();
	}

	/** Enters a name and date in Details, saves, and hands the result back to Main. */
	static void save(Main main, Details details, String name, LocalDate date) {
		((EditText) details.findViewById(R.id.txtName)).setText(name);
		((DatePicker) details.findViewById(R.id.DatePicker)).updateDate(date.getYear(),
				date.getMonthValue() - 1, date.getDayOfMonth());
		// The month was lowered by one because DatePicker counts months from 0; choosing save then
		// sets the result of Details.
		menu(details, R.id.save);
		returnResult(main, details);
	}

	/** Hands the result that Details has set back to Main, as the system does when it closes. */
	static void returnResult(Main main, Details details) {
		// Robolectric matches the intent that started Details to Main's pending request to recover
		// its request code; the result data stays null.
		shadowOf(main).receiveResult(details.getIntent(), shadowOf(details).getResultCode(), null);
	}

	/** Long-presses a row of Main's list and builds the Details screen that this opens. */
	static Details longPress(Main main, int position) {
		// No row view is passed, and the position also serves as the row id.
		main.getListView().getOnItemLongClickListener().onItemLongClick(main.getListView(), null,
				position, position);
		return details(main);
	}

	static void add(Main main, String name, LocalDate date) {
		menu(main, R.id.neu);
		save(main, details(main), name, date);
	}

	/** Presses a button of the dialog that is shown last, and lets it act. */
	static void answer(int button) {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
		// Runs the work the click posted to the main looper before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Each row as the list shows it: Datum | Name | Alter | Statistik. */
	static List<String> rows(Activity main) {
		// Rows come from the adapter, not from the visible child views, so rows beyond the screen
		// are included.
		ListView list = main.findViewById(android.R.id.list);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// A null convert view makes the adapter build a fresh row view for each position.
			View row = list.getAdapter().getView(i, null, list);
			rows.add(String.join(" | ", ((TextView) row.findViewById(R.id.datum)).getText(),
					((TextView) row.findViewById(R.id.name)).getText(),
					((TextView) row.findViewById(R.id.alter)).getText(),
					((TextView) row.findViewById(R.id.statistik)).getText()));
		}
		return rows;
	}
}
