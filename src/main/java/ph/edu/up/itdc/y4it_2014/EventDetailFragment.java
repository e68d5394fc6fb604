/*
 * Shows the details of one event. onCreate reads an EventItem stored under the "event" argument
 * key. onCreateView inflates the layout, looks up every text and image view, and then either fills
 * them from that item or blanks them. The view fields are assigned only in onCreateView, so
 * populateFields and clearFields must run after those lookups. In developer mode it also turns on
 * StrictMode: disk and network access on the calling thread is logged, and a leaked SQLite or
 * closable object kills the process.
 */
package ph.edu.up.itdc.y4it_2014;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ph.edu.up.itdc.y4it_2014.EventListContent.EventItem;

/**
 * A fragment representing a single Event detail screen.
 */
public class EventDetailFragment extends Fragment {

	// XML Elements
	private TextView topicTextView;
	private TextView speakerTextView;
	private TextView separatorTextView;
	private TextView positionTextView;
	private TextView companyTextView;
	private TextView dayTextView;
	private TextView dateTextView;
	private TextView venueTextView;
	private TextView timeTextView;
	private ImageView speakerProfileImageView;
	private TextView speakerProfileTextView;
	private EventItem mItem;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The policies are set before super.onCreate so that violations are reported from this
		// point on. The thread policy only logs, while the VM policy's penaltyDeath ends the app
		// on the first leak it detects.
		if (getResources().getBoolean(R.bool.developer_mode)) {
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
					.detectDiskReads().detectDiskWrites().detectNetwork()
					.penaltyLog().build());
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
					.detectLeakedSqlLiteObjects().detectLeakedClosableObjects()
					.penaltyLog().penaltyDeath().build());
		}

		super.onCreate(savedInstanceState);

		// Getting the event item from the fragment arguments.
		if (getArguments() != null && getArguments().containsKey("event")) {			
			// Without an "event" argument, mItem stays null and the view is shown blank.
			// EventListMainFragment leaves this key out when its item list is still empty.
			mItem = getArguments().getParcelable("event");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_event_detail,
				container, false);

		topicTextView = (TextView) rootView.findViewById(R.id.txt_event_topic);
		speakerTextView = (TextView) rootView
				.findViewById(R.id.txt_event_speaker);
		separatorTextView = (TextView) rootView
				.findViewById(R.id.txt_event_divider_1);
		positionTextView = (TextView) rootView
				.findViewById(R.id.txt_event_position);
		companyTextView = (TextView) rootView
				.findViewById(R.id.txt_event_company);
		dayTextView = (TextView) rootView.findViewById(R.id.txt_event_day);
		dateTextView = (TextView) rootView.findViewById(R.id.txt_event_date);
		venueTextView = (TextView) rootView.findViewById(R.id.txt_event_venue);
		timeTextView = (TextView) rootView.findViewById(R.id.txt_event_time);
		speakerProfileImageView = (ImageView) rootView
				.findViewById(R.id.img_event_speaker_profile);
		speakerProfileTextView = (TextView) rootView
				.findViewById(R.id.txt_event_speaker_profile);

		if (mItem != null) {
			populateFields(mItem);
		} else {
			clearFields();
		}

		return rootView;
	}

	/**
	 * The launcher icon is put in the speaker image first, then ImageLoadTask is given the item's
	 * image URL and that same view. The day, date and time text come from EventItem getters that
	 * format dateAndTimeStart, and dateAndTimeEnd for the timeslot, so both dates must be set on
	 * the item.
	 */
	private void populateFields(EventItem eventItem) {
		speakerProfileImageView.setImageBitmap(BitmapFactory.decodeResource(
				getResources(), R.drawable.ic_launcher));
		ImageLoadTask imgLoadTask = new ImageLoadTask(
				eventItem.getImageUrl(), speakerProfileImageView);
		imgLoadTask.execute();

		topicTextView.setText(eventItem.getTopic());
		speakerTextView.setText(eventItem.getSpeaker());
		positionTextView.setText(eventItem.getPosition());
		// The separator between position and company is set only here, so a blank view shows no
		// stray separator.
		separatorTextView
				.setText(getString(R.string.separator_event_display_position));
		companyTextView.setText(eventItem.getCompany());
		dayTextView.setText(eventItem.getDay());
		dateTextView.setText(eventItem.getDate());
		venueTextView.setText(eventItem.getVenue());
		timeTextView.setText(eventItem.getTimeslot());
		speakerProfileTextView.setText(eventItem.getDescription());
	}
	
	/**
	 * Blanks every text view, the separator included, but leaves the speaker image as it was
	 * inflated from the layout.
	 */
	private void clearFields() {
		topicTextView.setText("");
		speakerTextView.setText("");
		positionTextView.setText("");
		separatorTextView.setText("");
		companyTextView.setText("");
		dayTextView.setText("");
		dateTextView.setText("");
		venueTextView.setText("");
		timeTextView.setText("");
		speakerProfileTextView.setText("");
	}
}
