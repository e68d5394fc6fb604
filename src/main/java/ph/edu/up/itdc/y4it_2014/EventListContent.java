/*
 * Keeps the app's event list in static state and refreshes it from the server. loadEvents checks
 * for an active network and starts DownloadWebpageTask, which fetches the event URL on a worker
 * thread. Back on the main thread, the task parses the XML into EventItem objects, replaces ITEMS,
 * rebuilds ITEM_MAP by topic, and hands the list to Y4iTTopLevelActivity.refreshEventList.
 * EventItem holds one event, parses its start and end strings into Dates, builds the day, date and
 * timeslot text, and is Parcelable so it can travel in fragment arguments. Many steps read
 * Y4iTTopLevelActivity.context, so that field must be set before this class is first used.
 */
package ph.edu.up.itdc.y4it_2014;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Holds the list of events and loads it from the server.
 */
public class EventListContent {

	/**
	 * A map of event dates to day names.
	 */
	public static HashMap<String, String> y4itDays = new HashMap<String, String>();
	static {
		// This static block runs when the class is first loaded and reads
		// Y4iTTopLevelActivity.context, so that field must already hold a context. getDay looks up
		// these keys with getDate's text, so a day gets its label only when the resource date
		// matches that display format exactly.
		y4itDays.put(
				Y4iTTopLevelActivity.context.getString(R.string.date_y4it_day_1),
				"Day 1");
		y4itDays.put(Y4iTTopLevelActivity.context
				.getString(R.string.date_y4it_day_2), "Day 2");
		y4itDays.put(Y4iTTopLevelActivity.context
				.getString(R.string.date_y4it_day_3), "Day 3");
	}

	/**
	 * The list of event items.
	 */
	public static List<EventItem> ITEMS = new ArrayList<EventItem>();

	/**
	 * A map of event items, by topic.
	 */
	public static Map<String, EventItem> ITEM_MAP = new HashMap<String, EventItem>();

	/**
	 * Loads the events using the given context.
	 * 
	 * @param context
	 */
	public static void setContext(Context context) {
		// The cast means callers must pass an Activity; any other Context throws
		// ClassCastException.
		loadEvents((Activity) context);
	}

	/**
	 * Setter method for the Map used to bind the values.
	 * 
	 * @param itemList
	 */
	public static void setItemMap(List<EventItem> itemList) {
		// A fresh map replaces the old one rather than being cleared. When several items share a
		// topic, only the last one stays in the map.
		EventListContent.ITEM_MAP = new HashMap<String, EventItem>();
		for (EventItem item : itemList) {
			EventListContent.ITEM_MAP.put(item.getTopic(), item);
		}
	}

	/**
	 * A method to add an item to the array of events.
	 * 
	 * @param item
	 */
	private static void addItem(EventItem item) {
		// Two items with the same topic both stay in ITEMS, but only the later one is kept in
		// ITEM_MAP.
		ITEMS.add(item);
		ITEM_MAP.put(item.getTopic(), item);
	}

	/**
	 * Load the events from the Internet.
	 * 
	 * @param activity
	 */
	public static void loadEvents(Activity activity) {
		ConnectivityManager connMgr = (ConnectivityManager) activity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

		// With no connected network, no task is started and only a toast is shown, so ITEMS keeps
		// whatever it held before.
		if (networkInfo != null && networkInfo.isConnected()) {
			// Each call starts a new task and so a new download; the URL comes from a string
			// resource.
			new DownloadWebpageTask(activity).execute(Y4iTTopLevelActivity.context
					.getString(R.string.url_y4it_event));
		} else {
			Toast.makeText(activity, "No network connection available",
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * doInBackground runs downloadUrl off the main thread, and onPostExecute receives its result
	 * on the main thread, which is where the static collections and the activity are touched. The
	 * activity passed in is used for error reports and for the refresh call.
	 */
	private static class DownloadWebpageTask extends AsyncTask<String, Void, String> {
		private Activity activity;

		public DownloadWebpageTask(Activity activity) {
			super();
			this.activity = activity;
		}

		/**
		 * Load up the data from the server.
		 * 
		 * @param params
		 * @return
		 */
		@Override
		protected String doInBackground(String... params) {
			String webString;

			// params comes from the execute() call: params[0] is the url.
			try {
				webString = downloadUrl(params[0]);
			} catch (IOException e) {
				new ExceptionHandler(activity).uncaughtException(Thread.currentThread(), e);
				webString = "Unable to retrieve web page.";
			}
			return webString;
		}

		/**
		 * Create the list of events from the Raw XML found in the webpage.
		 * 
		 * @param result
		 */
		@Override
		protected void onPostExecute(String result) {
			// downloadUrl returns null for a non-200 response or after a caught IOException, in
			// which case nothing is parsed and the collections stay as they were.
			if (result != null) {
				try {
					// The downloaded text is turned back into UTF-8 bytes because the pull parser
					// reads from an InputStream.
					InputStream inputStream = IOUtils.toInputStream(result,
							"UTF-8");
					// ITEMS is reassigned to a new list rather than filled in place. Any reference
					// taken earlier, such as the list EventListMainFragment put in a bundle, still
					// holds the old items; refreshEventList passes the new list on.
					ITEMS = this.convertXmlToEventList(inputStream, activity);
					setItemMap(ITEMS);
					((Y4iTTopLevelActivity) activity).refreshEventList(ITEMS);
				} catch (IOException e) {
					new ExceptionHandler(activity).uncaughtException(Thread.currentThread(), e);
				}
			}
		}

		/**
		 * Getting the XML Information from the webpage.
		 * 
		 * @param myUrl
		 * @return
		 * @throws IOException
		 */
		private String downloadUrl(String myUrl) throws IOException {
			InputStream is = null;
			String contentAsString = null;

			try {
				URL url = new URL(myUrl);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				// Reading gives up after 10 seconds without data and connecting after 15 seconds.
				// Either timeout surfaces as an IOException, which the catch below handles.
				conn.setReadTimeout(10000 /* milliseconds */);
				conn.setConnectTimeout(15000 /* milliseconds */);
				conn.setRequestMethod("GET");
				conn.setDoInput(true);
				// Starts the query
				conn.connect();
				is = conn.getInputStream();

				// Only a 200 response is read; any other status leaves contentAsString null.
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					contentAsString = readIt(is);
				}
			} catch (IOException e) {
				new ExceptionHandler(activity).uncaughtException(Thread.currentThread(), e);
			} finally {
				// The stream is closed even when reading fails; it stays null if opening it threw.
				if (is != null) {
					is.close();
				}
			}
			return contentAsString;
		}

		/**
		 * Reads an InputStream and converts it to a String.
		 * 
		 * @param stream
		 * @return
		 * @throws IOException
		 * @throws UnsupportedEncodingException
		 */
		public String readIt(InputStream stream) throws IOException,
				UnsupportedEncodingException {
			// Without a charset, InputStreamReader uses the platform default encoding. readLine
			// strips line terminators, so lines are joined with nothing between them: "<a>\n<b>"
			// becomes "<a><b>".
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					stream));
			StringBuilder totalStrBuilder = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				totalStrBuilder.append(line);
			}
			return totalStrBuilder.toString();
		}

		/**
		 * With namespace processing off, prefixed tags reach parseXml under their raw names. A
		 * null encoding lets the parser detect the encoding from the stream. On a parser or IO
		 * error, ExceptionHandler is called and null is returned.
		 */
		public List<EventItem> convertXmlToEventList(InputStream inputStream, Activity activity) {
			List<EventItem> eventList = null;

			try {
				XmlPullParserFactory xmlParserFactory = XmlPullParserFactory.newInstance();
				XmlPullParser xmlParser = xmlParserFactory.newPullParser();
				xmlParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				xmlParser.setInput(inputStream, null);

				eventList = this.parseXml(xmlParser, activity);
			} catch (XmlPullParserException e) {
				new ExceptionHandler(activity).uncaughtException(Thread.currentThread(), e);
			} catch (IOException e) {
				new ExceptionHandler(activity).uncaughtException(Thread.currentThread(), e);
			}

			return eventList;
		}

		private List<EventItem> parseXml(XmlPullParser xmlParser, Activity activity) throws XmlPullParserException, IOException {
			List<EventItem> eventList = null;
			// Walks parser events one at a time. START_DOCUMENT creates the result list, an
			// "event" start tag begins a new item, known child tags fill it, and an "event" end
			// tag appends it. Tag names compare case-insensitively and unknown tags are skipped.
			// Tags before the first event are ignored because currentEventItem is still null.
			int eventType = xmlParser.getEventType();
			EventItem currentEventItem = null;

			while (eventType != XmlPullParser.END_DOCUMENT) {
				String eventTag = null;

				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					eventList = new ArrayList<EventItem>();
					break;
				case XmlPullParser.START_TAG:
					eventTag = xmlParser.getName();

					if (eventTag.equalsIgnoreCase("event")) {
						currentEventItem = new EventItem();
					} else if (currentEventItem != null) {
						if (eventTag.equalsIgnoreCase("topic")) {
							// nextText reads the element's text and leaves the parser on that
							// element's end tag, so the next() at the bottom of the loop moves
							// past it.
							currentEventItem.setTopic(xmlParser.nextText());
						} else if (eventTag.equalsIgnoreCase("speaker")) {
							currentEventItem.setSpeaker(xmlParser.nextText());
						} else if (eventTag.equalsIgnoreCase("position")) {
							currentEventItem.setPosition(xmlParser.nextText());
						} else if (eventTag.equalsIgnoreCase("company")) {
							currentEventItem.setCompany(xmlParser.nextText());
						} else if (eventTag.equalsIgnoreCase("dateAndTimeStart")) {
							// Both date tags go through the String overloads. A bad start date is
							// only logged, while a bad end date is passed to ExceptionHandler.
							currentEventItem.setDateAndTimeStart(xmlParser
									.nextText());
						} else if (eventTag.equalsIgnoreCase("dateAndTimeEnd")) {
							currentEventItem.setDateAndTimeEnd(xmlParser
									.nextText());
						} else if (eventTag.equalsIgnoreCase("venue")) {
							currentEventItem.setVenue(xmlParser.nextText());
						} else if (eventTag.equalsIgnoreCase("imageURL")) {
							currentEventItem.setImageUrl(xmlParser.nextText());
						} else if (eventTag.equalsIgnoreCase("description")) {
							currentEventItem.setDescription(xmlParser
									.nextText());
						}
					}
					break;
				case XmlPullParser.END_TAG:
					if (xmlParser.getName().equalsIgnoreCase("event")
							&& currentEventItem != null) {
						// The list exists here because the parser reports START_DOCUMENT before
						// any tag.
						eventList.add(currentEventItem);
					}
					break;
				default:
					break;
				}

				eventType = xmlParser.next();
			}

			return eventList;
		}

		/**
		 * Joins each event's toString, which is just its topic, with no separator and shows the
		 * text in the activity's text_events view.
		 */
		private void printEvents(List<EventItem> eventList, Activity activity) {
			StringBuilder strBuilder = new StringBuilder();

			Iterator<EventItem> eventItemIterator = eventList.iterator();
			while (eventItemIterator.hasNext()) {
				EventItem event = eventItemIterator.next();
				strBuilder.append(event.toString());
			}

			TextView tv = (TextView) activity.findViewById(R.id.text_events);
			tv.setText(strBuilder.toString());
		}
	}

	/**
	 * An event item representing an event.
	 */
	public static class EventItem implements Parcelable {
		private String topic;
		private String speaker;
		private String position;
		private String company;
		/**
		 * Dates are stored parsed; the display getters format them each time they are called.
		 */
		private Date dateAndTimeStart;
		private Date dateAndTimeEnd;
		private String venue;
		private String imageUrl;
		private String description;

		/**
		 * parseXml uses this constructor and then fills the fields through setters as tags arrive.
		 */
		public EventItem() {
			super();
		}

		public EventItem(String topic, String speaker, String position,
				String company, Date dateAndTimeStart, Date dateAndTimeEnd,
				String venue, String imageUrl, String description) {
			super();
			this.topic = topic;
			this.speaker = speaker;
			this.position = position;
			this.company = company;
			this.dateAndTimeStart = dateAndTimeStart;
			this.dateAndTimeEnd = dateAndTimeEnd;
			this.venue = venue;
			this.imageUrl = imageUrl;
			this.description = description;
		}

		public String getTopic() {
			return topic;
		}

		public void setTopic(String topic) {
			this.topic = topic;
		}

		public String getSpeaker() {
			return speaker;
		}

		public void setSpeaker(String speaker) {
			this.speaker = speaker;
		}

		public String getPosition() {
			return position;
		}

		public void setPosition(String position) {
			this.position = position;
		}

		public String getCompany() {
			return company;
		}

		public void setCompany(String company) {
			this.company = company;
		}

		public Date getDateAndTimeStart() {
			return dateAndTimeStart;
		}

		public void setDateAndTimeStart(Date dateAndTimeStart) {
			this.dateAndTimeStart = dateAndTimeStart;
		}

		/**
		 * Parses with a SimpleDateFormat built from the XML date format resource, in the default
		 * locale and time zone. On a ParseException the message is logged and the field keeps its
		 * previous value, which is null for a new item.
		 */
		public void setDateAndTimeStart(String dateAndTimeStart) {
			try {
				this.dateAndTimeStart = new SimpleDateFormat(
						Y4iTTopLevelActivity.context.getString(R.string.format_date_y4it_event_xml))
						.parse(dateAndTimeStart);
			} catch (ParseException e) {
				Log.e("y4it DEBUG", e.getLocalizedMessage(), e);
			}
		}

		public Date getDateAndTimeEnd() {
			return dateAndTimeEnd;
		}

		public void setDateAndTimeEnd(Date dateAndTimeEnd) {
			this.dateAndTimeEnd = dateAndTimeEnd;
		}

		/**
		 * Parses the same way as the start overload, but a failure goes to ExceptionHandler
		 * instead of the log. The cast requires Y4iTTopLevelActivity.context to be that activity.
		 */
		public void setDateAndTimeEnd(String dateAndTimeEnd) {
			try {
				this.dateAndTimeEnd = new SimpleDateFormat(
						Y4iTTopLevelActivity.context.getString(R.string.format_date_y4it_event_xml))
						.parse(dateAndTimeEnd);
			} catch (ParseException e) {
				new ExceptionHandler((Y4iTTopLevelActivity) Y4iTTopLevelActivity.context).uncaughtException(
						Thread.currentThread(), e);
			}
		}

		/**
		 * Joins the start date in the day display format, ", ", and the label that y4itDays maps
		 * to getDate's text. If getDate returns a key mapped to "Day 2", the result ends in ", Day
		 * 2". A date that is not a key gives null from the map, so the text ends in "null".
		 */
		public String getDay() {
			return new SimpleDateFormat(
					Y4iTTopLevelActivity.context.getString(R.string.format_day_y4it_event_display))
					.format(this.dateAndTimeStart)
					+ ", " + y4itDays.get(this.getDate());
		}

		public String getDate() {
			return new SimpleDateFormat(
					Y4iTTopLevelActivity.context.getString(R.string.format_date_y4it_event_display))
					.format(this.dateAndTimeStart);
		}

		/**
		 * Formats start and end with the same time pattern and puts the separator resource between
		 * them, so both dates must be set; the date part is not shown.
		 */
		public String getTimeslot() {
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					Y4iTTopLevelActivity.context.getString(R.string.format_time_y4it_event_display));
			return dateFormat.format(this.dateAndTimeStart)
					+ Y4iTTopLevelActivity.context.getString(R.string.separator_event_display_time)
					+ dateFormat.format(this.dateAndTimeEnd);
		}

		public String getVenue() {
			return venue;
		}

		public void setVenue(String venue) {
			this.venue = venue;
		}

		public String getImageUrl() {
			return imageUrl;
		}

		public void setImageUrl(String imageUrl) {
			this.imageUrl = imageUrl;
		}

		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		@Override
		public String toString() {
			// Anything that renders an item as plain text shows only its topic.
			return this.topic;
		}

		/**
		 * The debug form calls toString on both dates, so both must be set; it leaves out venue
		 * and image URL.
		 */
		public String toString(boolean isDebug) {
			StringBuilder strBuilder = new StringBuilder();

			if (isDebug) {
				strBuilder.append("\n\n\nEvent: ");
				strBuilder.append(this.topic);
				strBuilder.append("\nSpeaker: ");
				strBuilder.append(this.speaker);
				strBuilder.append("\nPosition: ");
				strBuilder.append(this.position);
				strBuilder.append("\nCompany: ");
				strBuilder.append(this.company);
				strBuilder.append("\nDate and time start: ");
				strBuilder.append(this.dateAndTimeStart.toString());
				strBuilder.append("\nDate and time end: ");
				strBuilder.append(this.dateAndTimeEnd.toString());
				strBuilder.append("\nDescription: ");
				strBuilder.append(this.description);
			} else {
				strBuilder.append(this.toString());
			}

			return strBuilder.toString();
		}

		@Override
		public int describeContents() {
			return 0;
		}

		/**
		 * The write order must match the reads in the private Parcel constructor exactly. Dates
		 * are written as epoch milliseconds, so both must be non-null here.
		 */
		@Override
		public void writeToParcel(Parcel parcel, int flags) {
			parcel.writeString(topic);
			parcel.writeString(speaker);
			parcel.writeString(position);
			parcel.writeString(this.company);
			parcel.writeLong(dateAndTimeStart.getTime());
			parcel.writeLong(dateAndTimeEnd.getTime());
			parcel.writeString(this.venue);
			parcel.writeString(this.imageUrl);
			parcel.writeString(this.description);
		}

		/**
		 * Android looks up this static CREATOR field to rebuild items, for example in
		 * getParcelable("event").
		 */
		public static final Parcelable.Creator<EventItem> CREATOR = new Parcelable.Creator<EventItem>() {
			@Override
			public EventItem createFromParcel(Parcel parcel) {
				return new EventItem(parcel);
			}

			@Override
			public EventItem[] newArray(int size) {
				return new EventItem[size];
			}
		};

		/**
		 * Reads the fields back in the order writeToParcel wrote them; reordering either side
		 * shifts every later field. Dates are rebuilt from their millisecond values.
		 */
		private EventItem(Parcel parcel) {
			topic = parcel.readString();
			speaker = parcel.readString();
			position = parcel.readString();
			company = parcel.readString();
			dateAndTimeStart = new Date(parcel.readLong());
			dateAndTimeEnd = new Date(parcel.readLong());
			venue = parcel.readString();
			imageUrl = parcel.readString();
			description = parcel.readString();
		}
	}
}
