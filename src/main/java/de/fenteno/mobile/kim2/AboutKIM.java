package de.fenteno.mobile.kim2;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Calendar;

public class AboutKIM extends Activity {
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.about);
        
        ImageView mImg = (ImageView) findViewById(R.id.image);
        mImg.setImageResource(R.drawable.icon);
        
        // The year is read on every creation, so the range stays current without a rebuild.
        Calendar c = Calendar.getInstance();

        TextView mCopyright = (TextView)findViewById(R.id.about_copyright);
        mCopyright.setText("\u00A9 2010-" + String.valueOf(c.get(Calendar.YEAR)) + " Max Beispiel, www.beispiel.example" );
    }
}
