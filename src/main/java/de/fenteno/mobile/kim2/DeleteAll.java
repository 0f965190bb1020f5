/*
 * Asks the user to confirm deleting all entries; the yes button closes the screen with result code
 * 2, and any other way out leaves the default canceled result.
 */
package de.fenteno.mobile.kim2;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class DeleteAll extends Activity {
	Button yesButton = null;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.delete_all);
		yesButton = (Button) findViewById(R.id.buttonYes);

		yesButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(2);
				finish();
			}
		});

	}
}
