/*
 * Hosts the event list and, on wide layouts, the detail pane as child fragments. onCreate starts
 * the download through EventListContent and shows the action bar spinner. onCreateView inflates
 * the layout, marks the events button as selected, and places an EventListFragment, plus an
 * EventDetailFragment when the layout has a detail container. Both children are found again by
 * their "List" and "Detail" tags after recreation and are registered with Y4iTTopLevelActivity.
 * New children are built from whatever ITEMS holds at that moment, which may still be empty
 * because loading is asynchronous.
 */
package ph.edu.up.itdc.y4it_2014;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import ph.edu.up.itdc.y4it_2014.EventListContent.EventItem;

public class EventListMainFragment extends Fragment {

	public static Context context;
	/**
	 * True only when the inflated layout contains the detail container; it is set in onCreateView
	 * and is false until then.
	 */
	private boolean mTwoPane;

	public EventListMainFragment() {
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setHasOptionsMenu(true);
		// Every onCreate, including after recreation, starts a fresh download.
		EventListContent.setContext(getActivity());
		((ActionBarActivity) getActivity())
				.setSupportProgressBarIndeterminateVisibility(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_event_main,
				container, false);
		// Not in onCreate, which after recreation runs before the activity has its content.
		((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(
				R.string.title_event_list);
		((Y4iTTopLevelActivity) getActivity()).getEventsActionButton()
				.setSelected(true);

		FragmentManager fragmentManager = this.getChildFragmentManager();

		// The layout resource decides the mode: only a layout with event_detail_container gets a
		// detail pane.
		if (rootView.findViewById(R.id.event_detail_container) != null) {
			mTwoPane = true;

			EventDetailFragment eventDetailFragment = (EventDetailFragment) fragmentManager
					.findFragmentByTag("Detail");

			if (eventDetailFragment == null) {
				eventDetailFragment = new EventDetailFragment();

				Bundle defaultEventBundle = new Bundle();
				// With no items loaded yet, the bundle has no "event" key and the detail fragment
				// shows blank fields; otherwise the first event is shown.
				if (EventListContent.ITEMS.size() > 0) {
					defaultEventBundle.putParcelable("event",
							EventListContent.ITEMS.get(0));
				}
				eventDetailFragment.setArguments(defaultEventBundle);
			}

			((Y4iTTopLevelActivity) getActivity())
					.setEventDetailFragment(eventDetailFragment);
			// Replacing under the same tag keeps a single detail fragment in the container,
			// whether it was restored or newly made.
			fragmentManager
					.beginTransaction()
					.replace(R.id.event_detail_container, eventDetailFragment,
							"Detail").commit();

			// In two-pane mode, list items should be given the
			// 'activated' state when touched.
			if (fragmentManager
					.findFragmentById(R.id.event_list) != null) {
				((EventListFragment) fragmentManager
						.findFragmentById(R.id.event_list))
						.setActivateOnItemClick(true);
			}
		}

		// A restored list fragment keeps its old arguments; only a new one receives the current
		// ITEMS as its "events" argument.
		EventListFragment eventListFragment = (EventListFragment) fragmentManager
				.findFragmentByTag("List");

		if (eventListFragment == null) {
			eventListFragment = new EventListFragment();
			Bundle eventListBundle = new Bundle();
			((Y4iTTopLevelActivity) getActivity())
					.setEventListFragment(eventListFragment);
			// The cast holds because every list EventListContent assigns to ITEMS is an ArrayList.
			eventListBundle.putParcelableArrayList("events",
					(ArrayList<EventItem>) EventListContent.ITEMS);
			eventListFragment.setArguments(eventListBundle);
		}

		((Y4iTTopLevelActivity) getActivity())
				.setEventListFragment(eventListFragment);
		// The lookup above finds the list only when it was restored; a new one is added below.
		if (mTwoPane)
			eventListFragment.setActivateOnItemClick(true);

		fragmentManager
				.beginTransaction()
				.replace(R.id.event_list, eventListFragment, "List")
				.commit();

		return rootView;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle presses on the action bar items
		switch (item.getItemId()) {
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * @return the mTwoPane
	 */
	public boolean isMTwoPane() {
		return mTwoPane;
	}	
}
