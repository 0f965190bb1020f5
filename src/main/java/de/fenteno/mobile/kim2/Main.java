/*
 * Shows the entries from DataHelper as a list, filtered by the search field and scrolled to the
 * current date, and manages that database. Long-pressing a row or choosing "neu" opens Details,
 * and its result code either refreshes the list (1) or wipes the database first (2). The menu also
 * offers about, delete-all, and backup and restore, which copy "kim2.db" to or from
 * "kim2-backup.db" in a public folder. The shared dh is created in onCreate, told
 * setNextBirthday(false) on every stop, closed and reopened around a restore, and closed in
 * onDestroy.
 */
package de.fenteno.mobile.kim2;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class Main extends ListActivity {
	/**
	 * Created in onCreate. Every list rebuild, delete and restore goes through this one instance.
	 */
	private DataHelper dh;
	public SimpleAdapter sa;
	public EditText mSearch;
	/**
	 * Starts empty, so the first showList passes "" to buildList.
	 */
	public String filter = "";
	public int currentItem;
	public ListView view;
	/**
	 * Replaced as a whole on every showList, so a click position always indexes the most recent
	 * rebuild. Each row has the four adapter keys plus "ID" and "sort".
	 */
	public ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
	/**
	 * Scratch row reused by the showList loop and the long-click handler. It holds whichever row
	 * was touched last.
	 */
	public HashMap<String, String> item = new HashMap<String, String>();
	private int EXTERNAL_STORAGE_PERMISSION_CODE = 23;
	private static final int PICKFILE_RESULT_CODE = 90;

	@Override
	public void onDestroy() {
		// Guards the case where onCreate ended before DataHelper was built.
		if (dh != null)
			dh.closeDB();
		super.onDestroy();
	}

	@Override
	public void onStop() {
		// Runs every time the activity leaves the screen. SetBirthdays calls the same method with
		// true.
		dh.setNextBirthday(false);
		super.onStop();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		setTitle("KIM2");

		mSearch = (EditText) findViewById(R.id.button_search);
		mSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Takes the whole field text, not just the changed range, and rebuilds the list
				// from the database on each keystroke.
				filter = mSearch.getText().toString();
				showList();
			}
		});

		view = this.getListView();

		// Must come before showList, because showList reads rows through dh.buildList.
		dh = new DataHelper(this);
		showList();

		view.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				return onLongListItemClick(view, position, id);
			}
		});

		// AlarmManager.cancel only removes an alarm whose PendingIntent matches this one in target
		// and request code. This request code and target must therefore equal those used where the
		// alarm is set.
		Intent notifyIntent = new Intent(this, AlarmReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 281277,
				notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT
						| PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);

		// Both requests use request code 101, and onRequestPermissionsResult does not tell them
		// apart.
		if (Build.VERSION.SDK_INT >= 30) {
			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(
						this,
						new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },
						101);
			}
		}

		if (Build.VERSION.SDK_INT >= 33) {
			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(
						this,
						new String[] { Manifest.permission.POST_NOTIFICATIONS },
						101);
			}
		}

	}

	protected boolean onLongListItemClick(View v, int pos, long id) {
		Intent i = new Intent(this, Details.class);
		// Only the row's "ID" string goes to Details. Request code 0 brings the answer back to
		// onActivityResult.
		item = list.get(pos);
		i.putExtra("ID", item.get("ID"));
		startActivityForResult(i, 0);
		return true;
	}

	private void deleteAll() {
		// The database is deleted only after "Ja", and the list is then rebuilt empty. "Nein" just
		// dismisses the dialog.
		new AlertDialog.Builder(this).setTitle("Datenbank löschen")
				.setMessage("Wollen Sie wirklich die gesamte Datenbank löschen?")
				.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dh.deleteAll();
						showList();
					}
				}).setNeutralButton("Nein", null).show();
	}

	public void copyAppDbToDownloadFolder() throws IOException {
		try {
			File source = getDatabasePath("kim2.db");
			File destination = new File(
					Environment
							.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
					"kim2-backup.db");
			if (source.exists()) {
				FileInputStream src = new FileInputStream(source);
				FileOutputStream dst = new FileOutputStream(destination);
				FileChannel src_c = src.getChannel();
				FileChannel dst_c = dst.getChannel();
				// Copies src_c.size() bytes from position 0. Because FileOutputStream without
				// append truncates the target first, no tail of an older backup survives. A
				// missing source file skips the copy with no message.
				dst_c.transferFrom(src_c, 0, src_c.size());
				src.close();
				dst.close();
				Toast.makeText(getBaseContext(),
						"Datenbank 'kim2-backup.db' im Download-Folder gesichert!",
						Toast.LENGTH_LONG).show();
			}
		} catch (IOException e) {
			System.out
					.println("#####  Copying Database - failed, reason:"
							+ e.toString());
		}
	}

	public void copyDownloadFolderToApp() throws IOException {
		try {
			Toast.makeText(getBaseContext(), "1", Toast.LENGTH_LONG).show();
			File destination = getDatabasePath("kim2.db");
			Toast.makeText(getBaseContext(), "2", Toast.LENGTH_LONG).show();
			File source = new File(
					Environment
							.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
					"kim2-backup.db");
			// Copies only when the app database file already exists. It then overwrites that file
			// from Downloads and shows a numbered toast after each step, so the toast shown last
			// marks where it stopped.
			if (destination.exists()) {
				try {
					Toast.makeText(getBaseContext(),
							"3:" + source.toString(), Toast.LENGTH_LONG).show();
					if (source.exists())
						Toast.makeText(getBaseContext(),
								"Existiert:" + source.toString(),
								Toast.LENGTH_LONG).show();
					FileInputStream src = new FileInputStream(source);
					Toast.makeText(getBaseContext(), "3a", Toast.LENGTH_LONG)
							.show();
					FileOutputStream dst = new FileOutputStream(destination);
					Toast.makeText(getBaseContext(), "3b", Toast.LENGTH_LONG)
							.show();
					FileChannel src_c = src.getChannel();
					Toast.makeText(getBaseContext(), "4", Toast.LENGTH_LONG)
							.show();
					FileChannel dst_c = dst.getChannel();
					dst_c.transferFrom(src_c, 0, src_c.size());
					Toast.makeText(getBaseContext(), "5", Toast.LENGTH_LONG)
							.show();
					src.close();
					dst.close();
					Toast.makeText(getBaseContext(), "6", Toast.LENGTH_LONG)
							.show();
					Toast.makeText(getBaseContext(),
							"Anwendungs-Datenbank zurückgesichert!",
							Toast.LENGTH_LONG).show();
				} catch (Exception e) {
					Toast.makeText(getBaseContext(), e.toString(),
							Toast.LENGTH_LONG).show();
				}
			}
		} catch (Exception e) {
			System.out
					.println("#####  Copying Database - failed, reason:"
							+ e.toString());
		}
	}

	private void backup_test() {
		try {
			copyAppDbToDownloadFolder();
		} catch (Exception e) {
			// copyAppDbToDownloadFolder catches IOException itself, so this toast appears only for
			// other exceptions.
			Toast.makeText(getBaseContext(), "Fehler beim Sichern!",
					Toast.LENGTH_LONG).show();
		}
	}
	
	private void backup() {
		// The result is ignored and the request does not wait for the user. A first run can
		// therefore reach the canWrite check before permission is answered.
		isStoragePermissionGranted();
		try {
			File sd_primary = Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			// SDK 30 and above use Documents instead of Downloads. do_restore picks its folder by
			// the same rule, so it finds the backup written here.
			if (Build.VERSION.SDK_INT >= 30)
				sd_primary = Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
			if (sd_primary.canWrite()) {
				File currentDB = getDatabasePath("kim2.db");
				File backupDB = new File(sd_primary, "kim2-backup.db");
				System.out.println("##### Quelle: " + currentDB.toString());
				System.out.println("##### Ziel: " + backupDB.toString());
				// Try-with-resources closes both channels even when the transfer throws.
				try (FileChannel src = new FileInputStream(currentDB)
							.getChannel();
						FileChannel dst = new FileOutputStream(backupDB)
							.getChannel()) {
					dst.transferFrom(src, 0, src.size());
					Toast.makeText(getBaseContext(),
							"Datenbank gesichert auf: " + backupDB.toString(),
							Toast.LENGTH_LONG).show();
				} catch (Exception e) {
					System.out.println("##### Fehler: " + e.toString());
					Toast.makeText(getBaseContext(), e.toString(), Toast.LENGTH_LONG)
							.show();
				}
			} else
				Toast.makeText(getBaseContext(),
						"Keine Erlaubnis, auf SD-Karte zu speichern!",
						Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			Toast.makeText(getBaseContext(), e.toString(), Toast.LENGTH_LONG)
					.show();
		}
	}

	private void restore() {
		new AlertDialog.Builder(this)
				.setTitle("Datenbank zurücksichern?")
				.setMessage(
						"Wollen Sie wirklich das Datenbank-Backup von der SD-Karte "
								+ "zurücksichern? Dabei gehen alle Daten-Änderungen seit Erstellung des Backups verloren. Fortfahren?")
				.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The list is rebuilt only after do_restore has reopened dh.
						do_restore();
						showList();
					}
				}).setNeutralButton("Nein", null).show();
	}

	public void do_restore() {
		// The copy proceeds at once, without waiting for the permission answer.
		ActivityCompat.requestPermissions(this,
				new String[] { Manifest.permission.MANAGE_EXTERNAL_STORAGE },
				EXTERNAL_STORAGE_PERMISSION_CODE);
		// The database is closed before its file is overwritten. openDB at the end runs on every
		// path, because all exceptions are caught inside.
		dh.closeDB();
		try {

			File sd = Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			if (Build.VERSION.SDK_INT >= 30)
				sd = Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);

			File backupDB = new File(sd, "kim2-backup.db");
			File currentDB = getDatabasePath("kim2.db");

			if (backupDB.exists()) {
				// Asks for read access for all users and ignores the return value. The canRead
				// check that follows decides.
				backupDB.setReadable(true, false);
				if (backupDB.canRead()) {
					try (FileChannel src = new FileInputStream(backupDB)
							.getChannel()) {
						Toast.makeText(getBaseContext(), backupDB.toString(),
								Toast.LENGTH_LONG).show();
						// The output is opened only after the backup opened for reading, so an
						// unreadable backup never truncates the current database.
						try (FileChannel dst = new FileOutputStream(currentDB)
								.getChannel()) {
							dst.transferFrom(src, 0, src.size());
						}
					}
					Toast.makeText(getBaseContext(), "Datenbank zurückgesichert!",
							Toast.LENGTH_LONG).show();
				} else
					Toast.makeText(getBaseContext(), "Kein Leserecht!",
							Toast.LENGTH_LONG).show();
			} else
				Toast.makeText(getBaseContext(),
						"Kein Backup auf SD-Karte gefunden. Vorgang abgebrochen!",
						Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			Toast.makeText(getBaseContext(), e.toString(), Toast.LENGTH_LONG)
					.show();
		}

		dh.openDB();
	}

	public void showList() {
		list = dh.buildList(filter);
		// Suche Element mit Datum der zurückliegt und soweit möglich, scrolle
		// zum ersten DAtum nach heute als absolutem Datum
		Calendar cal = Calendar.getInstance();
		Date dateNow = new Date();
		cal.setTime(dateNow);
		// Builds an MMDD key. Calendar.MONTH is zero-based, hence month++. On 5 March the month
		// goes from 2 to 3, giving "03", then "0305".
		int day = cal.get(cal.DATE);
		int month = cal.get(cal.MONTH);
		month++;
		String month_s = "";
		if (month < 10)
			month_s = "0" + Integer.toString(month);
		else
			month_s = Integer.toString(month);
		if (day < 10)
			month_s = month_s + "0" + Integer.toString(day);
		else
			month_s = month_s + Integer.toString(day);
		// Keeps the last index whose "sort" key is below today's key. With keys "0101", "0301",
		// "0410" and today "0305", scrollIndex ends at 1. A row without "sort" makes compareTo
		// throw.
		int scrollIndex = -1;
		for (int i = 0; i < this.list.size(); i++) {
			this.item = list.get(i);
			String tag = this.item.get("sort");
			if (tag.compareTo(month_s) < 0)
				scrollIndex = i;
		}
		sa = new SimpleAdapter(
				this,
				list,
				R.layout.list_item,
				new String[] { "Datum", "Name", "Alter", "Statistik" },
				new int[] { R.id.datum, R.id.name, R.id.alter, R.id.statistik });
		setListAdapter(sa);
		view = getListView();
		// Puts the last past date at the top, so the next upcoming date follows it. Index 0 is
		// already the default position, and -1 (nothing past) leaves the list at the top.
		if (scrollIndex > 0)
			view.setSelection(scrollIndex);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return (super.onCreateOptionsMenu(menu));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The R.id fields are not final, so they cannot be switch labels, and the ids are checked
		// one by one.
		int itemId = item.getItemId();
		if (itemId == R.id.about) {
			startActivity(new Intent(this, AboutKIM.class));
			return (true);
		}
		if (itemId == R.id.neu) {
			startActivityForResult(new Intent(this, Details.class), 0);
			return (true);
		}
		if (itemId == R.id.delete_all) {
			deleteAll();
			return (true);
		}
		if (itemId == R.id.restore_sql) {
			restore();
			return (true);
		}
		if (itemId == R.id.backup_sql) {
			backup();
			return (true);
		}
		// Finishing the activity leads to onStop and onDestroy, which closes dh.
		if (itemId == R.id.close) {
			Main.this.finish();
			return (true);
		}
		return (false);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Result codes: 1 refreshes the list, and 2 deletes everything and then refreshes. Any
		// other code, including a cancel, leaves the list as it is.
		if (resultCode == 1)
			showList();

		if (resultCode == 2) {
			dh.deleteAll();
			showList();
		}
	}

	public boolean isStoragePermissionGranted() {
		// Returns the current grant state. If permission is missing, it requests it with code 1
		// and returns false at once, without waiting for the answer.
		if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED) {
			return true;
		} else {
			ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
			return false;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		// Only delegates to the superclass, so no grant result changes any behaviour here.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

}
