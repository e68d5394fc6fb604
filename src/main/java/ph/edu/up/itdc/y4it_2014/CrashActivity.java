/*
 * Inflates activity_crash and copies the intent's "error" string extra into txt_error; nothing
 * else is read or kept.
 */
package ph.edu.up.itdc.y4it_2014;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.widget.TextView;

/**
 * Shows the report that ExceptionHandler passes in the "error" extra.
 */
public class CrashActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout has to be set first, or findViewById finds no txt_error to fill.
		setContentView(R.layout.activity_crash);
		((TextView) findViewById(R.id.txt_error)).setText(getIntent().getStringExtra("error"));
	}
}
