/*
 * Keeps the table of names and birth dates and derives everything shown about them. Each row
 * stores the birth date as "yyyy-MM-dd HH:mm:ss" text beside an MMdd sort key, so ordering by that
 * key gives calendar order regardless of birth year. The constructor opens a writable database
 * through OpenHelper, and callers release it with closeDB. buildList turns rows into display maps,
 * calling getAlter and getStatistik on the stored date string. setNextBirthday uses the same key
 * to find the next upcoming birthday and set an alarm for it.
 */
package de.fenteno.mobile.kim2;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class DataHelper {
	/**
	 * Looked up in buildList by the Calendar.DAY_OF_WEEK value, which runs from 1 to 7.
	 */
	static final String[] WEEKDAY_LABELS = { "Di", "Mi", "Do", "Fr", "Sa",
		"So", "Mo", "Di" };

	private static final String DATABASE_NAME = "kim2.db";

	private static final int DATABASE_VERSION = 1;

	private static final String TABLE_NAME = "kim";

	private Context context;

	private SQLiteDatabase db;
	/**
	 * Replaced by a fresh list on each buildList call.
	 */
	private ArrayList<HashMap<String, String>> list = null;
	/**
	 * Scratch map for one row; buildList adds it to the list and then swaps in a new map, so the
	 * rows never share one instance.
	 */
	public HashMap<String, String> item = new HashMap<String, String>();

	public DataHelper(Context context) {
		this.context = context;
		openDB();
	}

	public void closeDB() {
		if (db != null)
			db.close();
	}

	/**
	 * getWritableDatabase runs OpenHelper.onCreate when the database file does not exist yet,
	 * creating the table and its sample row.
	 */
	public void openDB() {
		OpenHelper openHelper = new OpenHelper(this.context);
		db = openHelper.getWritableDatabase();
	}

	/**
	 * Leaves the table empty; unlike OpenHelper.onCreate it adds no sample row.
	 */
	public void deleteDB() {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		db.execSQL("CREATE TABLE "
				+ TABLE_NAME
				+ " (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, sort TEXT, geburtsdatum DATE)");
	}

	public long insert(String aName, Date aBdate) {
		// The name is pasted into a quoted SQL literal, so single quotes are removed; "O'Neil" is
		// stored as "ONeil".
		String sName = aName.replaceAll("'", "");

		// sort key MMdd
		String wSort = Sortierung(aBdate);
		// Every reader in this class parses with this same pattern, so the pattern must not change
		// on its own.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String wInsert;

		wInsert = "Insert into " + TABLE_NAME + " (name, sort, geburtsdatum) Values ('" + sName
				+ "', '" + wSort + "', '" + sdf.format(aBdate) + "')";
		db.execSQL(wInsert);

		return 0;
	}

	public long update(String aName, Date aBdate, String aID) {
		String sName = aName.replaceAll("'", "");

		// sort key MMdd
		String wSort = Sortierung(aBdate);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String wInsert;

		wInsert = "update " + TABLE_NAME + " set Name     = '" + sName + "',";
		wInsert = wInsert + " sort         = '" + wSort + "',";
		wInsert = wInsert + " geburtsdatum = '" + sdf.format(aBdate) + "'";
		// aID goes into the statement unquoted, so it must be a plain numeric id string.
		wInsert = wInsert + " where ID = " + aID;
		db.execSQL(wInsert);

		return 0;
	}

	/**
	 * Builds a zero-padded month-day key so string order equals calendar order: the 5th day of
	 * month 3 gives "0305" and the 12th of month 12 gives "1212". One is added because Calendar
	 * months start at 0.
	 */
	private String Sortierung(Date bdate) {
		String sort = "";
		Calendar cal = Calendar.getInstance();
		cal.setTime(bdate);
		int tag = cal.get(Calendar.DAY_OF_MONTH);
		int monat = cal.get(Calendar.MONTH) + 1;
		if (monat < 10) {
			sort = "0";
		}
		sort = sort + Integer.toString(monat);
		if (tag < 10) {
			sort += "0";
		}
		sort = sort + Integer.toString(tag);
		return sort;
	}

	public void deleteAll() {
		// Removes every row but keeps the table.
		db.delete(TABLE_NAME, null, null);
	}

	public void deleteSingle(int id) {
		String wDelete;
		wDelete = "delete from " + TABLE_NAME + " where ID="
				+ Integer.valueOf(id).toString();
		db.execSQL(wDelete);
	}

	public ArrayList<HashMap<String, String>> buildList(String searchString) {
		Calendar tmpCal = Calendar.getInstance();
		list = new ArrayList<HashMap<String, String>>();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat sdf2 = new SimpleDateFormat("dd.MM.");
		Cursor cursor;
		Date gebDat =new Date();
		// An empty search lists all rows. Otherwise the text is bound as a parameter and wrapped
		// in % signs, so it matches anywhere in the name.
		if (searchString.equals("")) {
			cursor = db.query(TABLE_NAME, new String[] { "name", "sort",
					"geburtsdatum", "id" }, null, null, null, null,
					"sort, name asc");
		} else {
			cursor = db.query(TABLE_NAME, new String[] { "name", "sort",
					"geburtsdatum", "id" }, "name like ?",
					new String[] { "%" + searchString + "%" }, null, null,
					"sort, name asc");
		}
		if (cursor.moveToFirst()) {
			do {
				try {
					gebDat = sdf.parse(cursor.getString(2));
				} catch (Exception e) {
					//
				}
				tmpCal.setTime(gebDat);
				tmpCal.set(Calendar.YEAR, (new Date()).getYear());

				tmpCal.set(Calendar.HOUR_OF_DAY, 0);
				tmpCal.set(Calendar.HOUR, 0);
				tmpCal.set(Calendar.MINUTE, 0);
				tmpCal.set(Calendar.SECOND, 0);
				tmpCal.set(Calendar.MILLISECOND, 0);

				// Datum reads "dd.MM." followed by the weekday label in brackets.
				item.put("Datum", sdf2.format(gebDat) + " ["
						+ WEEKDAY_LABELS[tmpCal.get(Calendar.DAY_OF_WEEK)]
						+ "]");
				item.put("Name", cursor.getString(0));
				item.put("sort", cursor.getString(1));
				item.put("Alter", getAlter(cursor.getString(2)));
				item.put("Statistik", getStatistik(cursor.getString(2)));
				item.put("ID", cursor.getString(3));
				list.add(item);
				item = new HashMap<String, String>();
			} while (cursor.moveToNext());
		}
		cursor.close();
		return list;
	}

	public String getName(String aID) {
		String result = "";
		// The id is bound as a parameter; with no matching row the method returns "".
		Cursor cursor = db.rawQuery("SELECT Name from " + TABLE_NAME
				+ " where ID = ?", new String[] { aID });
		if (cursor.moveToFirst()) {
			try {
				result = cursor.getString(0);
			} catch (Exception e) {
				//
			}
		}
		cursor.close();
		return result;
	}

	public Calendar getDatum(String aID) {
		// With no matching row, or a date that fails to parse, the result falls back to today.
		Calendar result = Calendar.getInstance();
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Cursor cursor = db.rawQuery("SELECT geburtsdatum from " + TABLE_NAME
				+ " where ID = ?", new String[] { aID });
		if (cursor.moveToFirst()) {
			try {
				date = sdf.parse(cursor.getString(0));
			} catch (Exception e) {
				//
			}
		}
		cursor.close();
		// reset time to 0 for later compare
		result.setTime(date);
		result.set(Calendar.HOUR_OF_DAY, 0);
		result.set(Calendar.HOUR, 0);
		result.set(Calendar.MINUTE, 0);
		result.set(Calendar.SECOND, 0);
		result.set(Calendar.MILLISECOND, 0);

		return result;
	}

	/**
	 * Finds the rows with the smallest sort key strictly greater than today's, joins their names
	 * and sets one alarm for 09:00 on that day this year. A birthday today is not picked up. When
	 * no later key exists this year the cursor is empty, and no alarm is set or cancelled.
	 * Example: today's key "0430" with rows "0501", "0501" and "0612" joins both "0501" names and
	 * sets the alarm for the 1st day of month 5.
	 */
	public void setNextBirthday( boolean showMessage ) {
		Cursor cursor;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat sdf2 = new SimpleDateFormat("dd.MM.yyyy");

		String Names = "";
		Date gebDat = new Date();
		Date forSort = new Date();
		Calendar nextDate = Calendar.getInstance();

		Calendar now = Calendar.getInstance();
		now.set(Calendar.HOUR,  0);
		now.set(Calendar.HOUR_OF_DAY,  0);
		now.set(Calendar.MINUTE,  0);
		now.set(Calendar.SECOND,  0);
		now.set(Calendar.MILLISECOND,  0);

		cursor = db.query(TABLE_NAME, new String[] { "name", "sort",
				"geburtsdatum", "id" }, "sort > ?", new String[] {Sortierung(now.getTime())} , null,
				null, "sort, name asc");

		if (cursor.moveToFirst()) {
			String lastSort="";
			String curSort="";
			try {
				gebDat = sdf.parse(cursor.getString(2)); // get first sort
				lastSort = Sortierung(gebDat);
				Names = cursor.getString(0);
			} catch (Exception e) {
				//
			}
			curSort = lastSort;
			// alle sammeln, die am gleichen Tag Geburtstag haben,
			// ansonsten abbrechen
			while (cursor.moveToNext() && lastSort.equals(curSort)) {
				try {
					forSort = sdf.parse(cursor.getString(2));
					curSort = Sortierung(forSort);
				} catch (Exception e) {
					//
				}
				if (lastSort.equals(Sortierung(forSort))) {
					Names = Names + ", "
							+ cursor.getString(0);
				}
			}
			cursor.close();

			nextDate.setTime(gebDat);
			// use current year
			nextDate.set(Calendar.YEAR, now.get(Calendar.YEAR));
			// set time to 9:00
			nextDate.set(Calendar.HOUR,  0);
			// HOUR_OF_DAY is set after HOUR, so Calendar takes the hour from it and the time is
			// 09:00 whatever the AM/PM field held.
			nextDate.set(Calendar.HOUR_OF_DAY,  9);
			nextDate.set(Calendar.MINUTE,  0);
			nextDate.set(Calendar.SECOND,  0);
			nextDate.set(Calendar.MILLISECOND,  0);
			if ( showMessage ) {
				Toast.makeText(
						context,
						"KIM2 meldet den n\u00e4chsten" + "\n"
								+ "Geburtstag am "
								+ sdf2.format(nextDate.getTime()) + ".",
						Toast.LENGTH_LONG).show();
			}


			// The ", " separator picks the plural phrase; a single name that itself contains ", "
			// would also get the plural.
			if (!Names.contains(", ")) {
				Names = Names + " hat heute Geburtstag!";
			} else {
				Names = Names + " haben heute Geburtstag!";
			}
			Intent intent = new Intent(context, AlarmReceiver.class);
			intent.putExtra("birthday_message", Names);

			// The fixed request code with FLAG_UPDATE_CURRENT yields the same PendingIntent each
			// time with fresh extras. Cancelling it before set leaves at most one pending birthday
			// alarm.
			PendingIntent sender = PendingIntent.getBroadcast(context, 281277,
					intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager am = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			am.cancel(sender);
			// RTC_WAKEUP uses wall-clock time and wakes the device when the alarm fires.
			am.set(AlarmManager.RTC_WAKEUP, nextDate.getTimeInMillis(), sender);
		}
		else {
			cursor.close();

		}

	}

	/**
	 * Database version 1; onCreate runs only when the database file is first created.
	 */
	private static class OpenHelper extends SQLiteOpenHelper {

		OpenHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE_NAME
					+ " (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, sort TEXT, geburtsdatum DATE)" );
			// The seeded sort key equals what Sortierung gives for the seeded date, so the sample
			// row sorts like any inserted one.
			db.execSQL("INSERT INTO " + TABLE_NAME + " (name, sort, geburtsdatum) values ('Der Meister', '0501', '1972-05-01 00:00:00')");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		}
	}

	/**
	 * Age is the current year minus the birth year, less one while this year's birthday at
	 * midnight still lies after today's midnight. A birth year 40 years back with the birthday
	 * still ahead gives 39, returned as "39 Jahre, *" plus the birth year.
	 */
	private String getAlter(String aDate) {
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String wAlterStr = "";
		try {
			date = sdf.parse(aDate);
		} catch (Exception e) {
			//
		}
		Calendar now = Calendar.getInstance();
		now.setTime(new Date());
		// reset time to 0 for later compare
		now.set(Calendar.HOUR, 0);
		now.set(Calendar.HOUR_OF_DAY, 0);
		now.set(Calendar.MINUTE, 0);
		now.set(Calendar.SECOND, 0);
		now.set(Calendar.MILLISECOND, 0);

		Calendar birthdate = Calendar.getInstance();
		birthdate.setTime(date);
		// reset time to 0 for later compare
		birthdate.set(Calendar.HOUR, 0);
		birthdate.set(Calendar.HOUR_OF_DAY, 0);
		birthdate.set(Calendar.MINUTE, 0);
		birthdate.set(Calendar.SECOND, 0);
		birthdate.set(Calendar.MILLISECOND, 0);

		Calendar birtdatethisyear = Calendar.getInstance();
		birtdatethisyear.setTime(birthdate.getTime());
		birtdatethisyear.set(Calendar.YEAR, now.get(Calendar.YEAR));

		// compare with 0:00 birthday
		int years = now.get(Calendar.YEAR) - birthdate.get(Calendar.YEAR);
		// if it's not his birthday yet this year, it's less
		if (now.compareTo(birtdatethisyear) == -1)
			years--;

		wAlterStr = Integer.valueOf(years).toString() + " Jahre";

		wAlterStr = wAlterStr + ", *" + birthdate.get(Calendar.YEAR);
		return wAlterStr;
	}

	private String getStatistik(String aDate) {
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			date = sdf.parse(aDate);
		} catch (Exception e) {
			//
		}

		long diffDays;

		Calendar now = Calendar.getInstance();
		now.setTime(new Date());
		now.set(Calendar.HOUR, 0);
		now.set(Calendar.HOUR_OF_DAY, 0);
		now.set(Calendar.MINUTE, 0);
		now.set(Calendar.SECOND, 0);
		now.set(Calendar.MILLISECOND, 0);

		Calendar birthdate = Calendar.getInstance();
		birthdate.setTime(date);
		birthdate.set(Calendar.HOUR, 0);
		birthdate.set(Calendar.HOUR_OF_DAY, 0);
		birthdate.set(Calendar.MINUTE, 0);
		birthdate.set(Calendar.SECOND, 0);
		birthdate.set(Calendar.MILLISECOND, 0);

		Calendar birtdatethisyear = Calendar.getInstance();
		birtdatethisyear.setTime(birthdate.getTime());
		// Calendar is lenient by default, so a birthday on the 29th of month 2 rolls to the 1st of
		// month 3 in a year without that day.
		birtdatethisyear.set(Calendar.YEAR, now.get(Calendar.YEAR));
		birtdatethisyear.set(Calendar.HOUR, 0);
		birtdatethisyear.set(Calendar.HOUR_OF_DAY, 0);
		birtdatethisyear.set(Calendar.MINUTE, 0);
		birtdatethisyear.set(Calendar.SECOND, 0);
		birtdatethisyear.set(Calendar.MILLISECOND, 0);

		// diffDays is zero, if birthdate is today
		diffDays = birtdatethisyear.getTime().getTime()
				- now.getTime().getTime();

		// birthdate has passed already, get next
		if (diffDays < 0) {
			birtdatethisyear.set(Calendar.YEAR,
					birtdatethisyear.get(Calendar.YEAR) + 1);
			diffDays = birtdatethisyear.getTime().getTime()
					- now.getTime().getTime();
		}

		// Rounded, because a clock change makes the span an hour more or less than whole days.
		diffDays = Math.round(diffDays / 1000.0 / 60 / 60 / 24);
		// Two days to go gives the day-after-tomorrow text, one gives tomorrow and zero gives
		// today; any other count, such as 10, gives "Geburtstag in 10 Tagen".
		if (diffDays == 2) {
			return "\u00dcbermorgen ist Geburtstag";
		}
		if (diffDays == 1) {
			return "Morgen ist Geburtstag!";
		}
		if (diffDays == 0) {
			return "Heute ist Geburtstag!";
		}
		return "Geburtstag in " + Long.valueOf(diffDays).toString() + " Tagen";
	}

}
