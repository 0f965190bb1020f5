/*
 * Tests Main's birthday list and the screens it opens: the rows and their figures, sorting,
 * search, adding, editing and deleting through Details, deleting everything, the about screen and
 * closing. row() rebuilds every expected row from today's date, so the tests hold on any day. The
 * Screens helpers stand in for the user's taps and for the results the system would hand back.
 */
package de.fenteno.mobile.kim2;

import static de.fenteno.mobile.kim2.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
	static final LocalDate TODAY = LocalDate.now();
	static final String MEISTER = "Der Meister";

	/** The row that the list shows for a birthday, computed here from today. */
	static String row(String name, LocalDate born) {
		// Takes the birthday in the current year and, if it has already passed, the one a year
		// later; a birthday that was yesterday is therefore about 364 or 365 days away.
		LocalDate thisYear = born.withYear(TODAY.getYear());
		LocalDate next = thisYear.isBefore(TODAY) ? thisYear.plusYears(1) : thisYear;
		long days = ChronoUnit.DAYS.between(TODAY, next);
		// Cuts two letters from the string using the ISO day number: Monday (1) takes characters 0
		// to 2 and Sunday (7) takes 12 to 14. The weekday is that of this year's birthday, even
		// when the next birthday falls next year.
		String weekday = "MoDiMiDoFrSaSo".substring(2 * thisYear.getDayOfWeek().getValue() - 2,
				2 * thisYear.getDayOfWeek().getValue());
		String statistik = days == 0 ? "Heute ist Geburtstag!"
				: days == 1 ? "Morgen ist Geburtstag!"
				: days == 2 ? "Übermorgen ist Geburtstag" : "Geburtstag in " + days + " Tagen";
		// The age counts whole years up to today, so someone turning 30 tomorrow shows 29 Jahre;
		// the date shows the day and then the month, each padded to two digits.
		return String.format("%02d.%02d. [%s] | %s | %d Jahre, *%d | %s", born.getDayOfMonth(),
				born.getMonthValue(), weekday, name, ChronoUnit.YEARS.between(born, TODAY),
				born.getYear(), statistik);
	}

	@Test
	public void startShowsSeedRowWithTodaysFigures() {
		Main main = start();
		assertEquals("KIM2", main.getTitle().toString());
		// A fresh start holds only the seed entry.
		assertEquals(List.of(row(MEISTER, LocalDate.of(1972, 5, 1))), rows(main));
	}

	@Test
	public void listCountsDaysAndAgeAroundToday() {
		Main main = start();
		add(main, "Heute", TODAY.minusYears(30));
		add(main, "Morgen", TODAY.plusDays(1).minusYears(30));
		add(main, "Übermorgen", TODAY.plusDays(2).minusYears(30));
		List<String> rows = rows(main);
		assertTrue(rows.contains(row("Heute", TODAY.minusYears(30))));
		assertTrue(rows.contains(row("Morgen", TODAY.plusDays(1).minusYears(30))));
		assertTrue(rows.contains(row("Übermorgen", TODAY.plusDays(2).minusYears(30))));
	}

	@Test
	public void daysToGoStayWholeAcrossSpringClockChange() {
		// Started first, so that Robolectric's alarm manager keeps the real zone to reset to.
		Main main = start();
		// Kept so that finally can restore the real zone, because the default zone is shared by
		// the whole test JVM.
		TimeZone zone = TimeZone.getDefault();
		// Example: if tomorrow is a Wednesday the 20th, the rule becomes the first Wednesday on or
		// after the 14th, which is the 20th. A seven-day window, or a shorter one from the 1st,
		// holds tomorrow's weekday exactly once. The weekday uses Calendar numbering (ISO value
		// mod 7 plus 1), made negative to mean on or after. The rule starts from the real zone's
		// current offset and ends on the first of the month six months later.
		LocalDate tomorrow = TODAY.plusDays(1);
		// Clocks go forward one hour tomorrow at 2:00, so the span to the day after is 47 hours.
		// Tomorrow is named as its weekday on or after a day in the week before, because
		// SimpleTimeZone takes no 29 February as a day of the month.
		TimeZone.setDefault(new SimpleTimeZone(zone.getOffset(System.currentTimeMillis()), "Spring",
				tomorrow.getMonthValue() - 1, Math.max(1, tomorrow.getDayOfMonth() - 6),
				-(tomorrow.getDayOfWeek().getValue() % 7 + 1), 7200000,
				TODAY.plusMonths(6).getMonthValue() - 1, 1, 0, 7200000));
		// Dividing the elapsed milliseconds by one day would give 47 / 24 = 1 here, so the row
		// would read Morgen instead of Übermorgen.
		try {
			add(main, "Übermorgen", TODAY.plusDays(2).minusYears(30));
			assertTrue(rows(main).contains(row("Übermorgen", TODAY.plusDays(2).minusYears(30))));
		} finally {
			// Restores the zone even when the assertion fails, so later tests run on the real
			// clock.
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void listIsSortedByDayOfYearThenName() {
		Main main = start();
		add(main, "Bert", LocalDate.of(1990, 3, 5));
		add(main, "Zoe", LocalDate.of(2000, 1, 2));
		add(main, "Anna", LocalDate.of(1980, 3, 5));
		// The order follows month and day alone, whatever today is: 02.01. comes first, Anna comes
		// before Bert on the shared 05.03., and the seed's 01.05. comes last. Field 1 of each
		// split row is the name.
		assertEquals(Arrays.asList("Zoe", "Anna", "Bert", MEISTER),
				rows(main).stream().map(r -> r.split(" \\| ")[1]).toList());
	}

	@Test
	public void searchNarrowsListAndClearingShowsAll() {
		Main main = start();
		add(main, "Anna", LocalDate.of(1980, 3, 5));
		EditText search = main.findViewById(R.id.button_search);
		// The text eist occurs only inside Der Meister, so the filtered list keeps just that row.
		search.setText("eist");
		assertEquals(List.of(row(MEISTER, LocalDate.of(1972, 5, 1))), rows(main));
		search.setText("");
		assertEquals(2, rows(main).size());
	}

	@Test
	public void newEntryIsSavedWithoutApostrophe() {
		Main main = start();
		menu(main, R.id.neu);
		Details details = details(main);
		assertEquals("Neuen Eintrag erstellen", details.getTitle().toString());
		save(main, details, "O'Brien", LocalDate.of(1985, 7, 20));
		assertTrue(details.isFinishing());
		// The apostrophe is dropped from the stored name.
		assertTrue(rows(main).contains(row("OBrien", LocalDate.of(1985, 7, 20))));
	}

	@Test
	public void longPressEditsThatRow() {
		Main main = start();
		Details details = longPress(main, 0);
		assertEquals("Eintrag bearbeiten", details.getTitle().toString());
		assertEquals(MEISTER, ((EditText) details.findViewById(R.id.txtName)).getText().toString());
		DatePicker dp = details.findViewById(R.id.DatePicker);
		// DatePicker counts months from 0, so 4 stands for May in the seed date.
		assertEquals(Arrays.asList(1972, 4, 1),
				Arrays.asList(dp.getYear(), dp.getMonth(), dp.getDayOfMonth()));
		save(main, details, "Die Meisterin", LocalDate.of(1973, 6, 2));
		assertEquals(List.of(row("Die Meisterin", LocalDate.of(1973, 6, 2))), rows(main));
	}

	@Test
	public void deleteAsksAndOnlyJaRemovesRow() {
		Main main = start();
		Details details = longPress(main, 0);
		menu(details, R.id.delete);
		assertEquals("Wollen Sie diesen Eintrag wirklich löschen?",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The neutral button keeps Details open; only the positive one finishes it.
		answer(AlertDialog.BUTTON_NEUTRAL);
		assertFalse(details.isFinishing());
		menu(details, R.id.delete);
		answer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(details.isFinishing());
		// The row disappears only once Main receives the result from Details; with the seed gone,
		// the list is empty.
		returnResult(main, details);
		assertEquals(List.of(), rows(main));
	}

	@Test
	public void deleteAllMenuEmptiesListOnJa() {
		Main main = start();
		add(main, "Anna", LocalDate.of(1980, 3, 5));
		menu(main, R.id.delete_all);
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(List.of(), rows(main));
	}

	@Test
	public void deleteAllScreenJaReturnsTwoAndMainDeletesAll() {
		Main main = start();
		Intent intent = new Intent(main, DeleteAll.class);
		// Checks that the manifest declares DeleteAll before building it.
		assertNotNull(main.getPackageManager().resolveActivity(intent, 0));
		DeleteAll screen = Robolectric.buildActivity(DeleteAll.class, intent).setup().get();
		screen.findViewById(R.id.buttonYes).performClick();
		assertTrue(screen.isFinishing());
		// The result code set by the Yes button, passed on as Main would receive it, empties the
		// list.
		main.onActivityResult(0, shadowOf(screen).getResultCode(), null);
		assertEquals(List.of(), rows(main));
	}

	@Test
	public void aboutShowsIconAndCopyright() {
		Main main = start();
		menu(main, R.id.about);
		// Builds the about screen from the intent the menu started, after checking that the
		// manifest resolves it.
		AboutKIM about = Robolectric.buildActivity(AboutKIM.class, started(main)).setup().get();
		assertTrue(((ImageView) about.findViewById(R.id.image)).getDrawable() instanceof BitmapDrawable);
		// The end year follows the current year.
		assertEquals("© 2010-" + TODAY.getYear() + " Max Beispiel, www.beispiel.example",
				((TextView) about.findViewById(R.id.about_copyright)).getText().toString());
	}

	@Test
	public void closeFinishesMain() {
		Main main = start();
		menu(main, R.id.close);
		assertTrue(main.isFinishing());
	}
}
