/*
 * Edits one birthday entry through DataHelper. An "ID" extra selects an existing row, whose name
 * and date are loaded into the text field and date picker; otherwise the screen creates a new
 * entry. The save item writes through update or insert, and the delete item asks for confirmation
 * before removing the row. Both set result 1. The helper opened in onCreate is closed in
 * onDestroy.
 */
package de.fenteno.mobile.kim2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;

import java.util.Calendar;

public class Details extends Activity {

	Button saveButton = null;

	private DataHelper dh;
	/**
	 * Empty means a new entry; any other value is the row id passed to DataHelper.
	 */
	String passedID = "";

	@Override
	public void onDestroy() {
		if (dh != null)
			dh.closeDB();
		super.onDestroy();
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.newentry);
		dh = new DataHelper(Details.this);
		Bundle extras = getIntent().getExtras();
		try {
			// When the intent has no extras, the exception is swallowed and passedID stays empty.
			passedID = extras.getString("ID");
		} catch (Exception e) {
			//
		}

		if (passedID.equals("")) {
			setTitle("Neuen Eintrag erstellen");
		} else {
			setTitle("Eintrag bearbeiten");
		}
		EditText txtName = (EditText) findViewById(R.id.txtName);
		DatePicker dp = (DatePicker) findViewById(R.id.DatePicker);
		Calendar c = Calendar.getInstance();
		if (passedID.compareTo("") != 0) {
			txtName.setText(dh.getName(passedID));
			c = dh.getDatum(passedID);
			dp.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
					c.get(Calendar.DAY_OF_MONTH));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.menu_details, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.delete) {
				new AlertDialog.Builder(Details.this)
						.setTitle("L\u00f6schen")
						.setMessage("Wollen Sie diesen Eintrag wirklich l\u00f6schen?")
						.setPositiveButton("Ja",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										if (passedID.compareTo("") != 0) {
											dh.deleteSingle(Integer
													.parseInt(passedID));
										}
										finish();
									}
								})
						.setNeutralButton("Nein", null).show();
				// show() does not wait for an answer, so result 1 is set even if the user picks
				// "Nein".
				setResult(1);
				return true;
		}
		if (itemId == R.id.save) {
				EditText txtName = (EditText) findViewById(R.id.txtName);
				txtName.requestFocus();
				DatePicker dp = (DatePicker) findViewById(R.id.DatePicker);
				dp.requestFocus();

				Calendar c = Calendar.getInstance();
				// Only the date fields come from the picker, so the current time of day stays in
				// c; readers of the stored date clear the time anyway.
				c.set(Calendar.DAY_OF_MONTH, dp.getDayOfMonth());
				c.set(Calendar.MONTH, dp.getMonth());
				c.set(Calendar.YEAR, dp.getYear());
				if (passedID.compareTo("") != 0) {
					dh.update(txtName.getText().toString(), c.getTime(),
							passedID);
				} else {
					dh.insert(txtName.getText().toString(), c.getTime());
				}
				setResult(1);
				finish();
		}
		return false;
	}
}
