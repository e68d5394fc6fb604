/*
 * Wraps EventDetailFragment in an activity of its own, passing the intent's "event" extra on as
 * the fragment's argument.
 */
package ph.edu.up.itdc.y4it_2014;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

/**
 * Shows one event on a phone-sized screen: an EventDetailFragment for the "event" extra.
 */
public class EventDetailActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// On recreation the fragment manager restores the fragment itself.
		if (savedInstanceState == null) {
			Bundle arguments = new Bundle();
			// The parcelable goes on unchanged under the same key, and the fragment is added to
			// the activity's root content view, so no layout file is needed.
			arguments.putParcelable("event", getIntent().getParcelableExtra("event"));
			EventDetailFragment fragment = new EventDetailFragment();
			fragment.setArguments(arguments);
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, fragment).commit();
		}
	}
}
