/*
 * Shows events in a list. The hosting activity must implement Callbacks, and onAttach keeps it for
 * taps. onCreate builds an ArrayAdapter over the fragment's own list, filled from the "events"
 * argument and drawn with EventListViewHolder rows. A tap is mapped through the adapter to its
 * EventItem and handed to the callback. The choice mode is kept in a field, so
 * setActivateOnItemClick works both before and after the list view exists.
 */
package ph.edu.up.itdc.y4it_2014;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ph.edu.up.itdc.y4it_2014.EventListContent.EventItem;

/**
 * A list of events, each row showing the topic and the speaker. Its first rows come from the
 * "events" argument; refreshEventList replaces them.
 */
public class EventListFragment extends ListFragment {

	/**
	 * Implemented by the hosting activity, which is told of the event that was tapped.
	 */
	public interface Callbacks {
		void onItemSelected(EventItem item);
	}

	private Callbacks mCallbacks;
	private ArrayAdapter<EventItem> adapter;
	private int choiceMode = ListView.CHOICE_MODE_NONE;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException when the host activity does not implement Callbacks.
		mCallbacks = (Callbacks) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The adapter holds this list, so clear and addAll in refreshEventList change this copy
		// and not the argument bundle's list. Without an "events" key the list starts empty.
		List<EventItem> events = new ArrayList<EventItem>();
		if (getArguments() != null && getArguments().containsKey("events")) {
			events.addAll(getArguments().<EventItem> getParcelableArrayList("events"));
		}

		// The resource id is 0 because getView inflates list_item_event itself and never asks the
		// adapter for a layout.
		adapter = new ArrayAdapter<EventItem>(getActivity(), 0, events) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				EventListViewHolder holder;
				// A recycled row already carries its holder in its tag, so findViewById runs only
				// once for each inflated row.
				if (convertView == null) {
					convertView = getActivity().getLayoutInflater().inflate(
							R.layout.list_item_event, parent, false);
					holder = new EventListViewHolder();
					holder.setTopicTextView((TextView) convertView
							.findViewById(R.id.txt_list_event_topic));
					holder.setSpeakerTextView((TextView) convertView
							.findViewById(R.id.txt_list_event_speaker));
					convertView.setTag(holder);
				} else {
					holder = (EventListViewHolder) convertView.getTag();
				}

				// The item is looked up against the adapter's current contents, so rows follow
				// refreshEventList.
				EventItem item = getItem(position);
				holder.getTopicTextView().setText(item.getTopic());
				holder.getSpeakerTextView().setText(item.getSpeaker());
				return convertView;
			}
		};
		setListAdapter(adapter);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Applies the mode that setActivateOnItemClick stored, even if it was called before the
		// view existed.
		getListView().setChoiceMode(choiceMode);
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) {
		super.onListItemClick(listView, view, position, id);
		// The position is resolved through the adapter, so the callback gets the item as shown
		// right now.
		mCallbacks.onItemSelected(adapter.getItem(position));
	}

	/**
	 * Shows exactly the given events.
	 */
	public void refreshEventList(List<EventItem> eventItems) {
		// Clear then addAll leaves exactly the new items, and ArrayAdapter notifies the list view
		// of each change.
		adapter.clear();
		adapter.addAll(eventItems);
	}

	/**
	 * Turns on single choice, so a tapped row stays activated, or turns choices off; before the
	 * list view exists, the choice is applied when it is created.
	 */
	public void setActivateOnItemClick(boolean activateOnItemClick) {
		choiceMode = activateOnItemClick
				? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE;
		// Before onCreateView there is no view, and onViewCreated applies the stored mode later.
		if (getView() != null)
			getListView().setChoiceMode(choiceMode);
	}
}
