/*
 * Main screen that swaps one content container between the events list, the Facebook feed and the
 * Twitter feed, and starts GameActivity for the game. The first section comes from a "state" extra
 * in the launching intent and falls back to events when there is none. Fragments are created on
 * first use and kept in fields, so later switches within the same instance reuse them. A selected
 * event goes to the two-pane detail container inside EventListMainFragment or to
 * EventDetailActivity. refreshEventList forwards loaded items to the registered EventListFragment
 * and stops the spinner. Child fragments cast their activity to this class to select bottom
 * buttons and hide the spinner.
 */
package ph.edu.up.itdc.y4it_2014;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;

import java.util.List;

public class Y4iTTopLevelActivity
    extends ActionBarActivity
    implements EventListFragment.Callbacks,
               GameFragment.OnFragmentInteractionListener {

    /**
     * Sent as a Serializable extra under "state" by the open methods in GameActivity and read back
     * in onCreate.
     */
    public enum State { EVENTS, FACEBOOK, TWITTER }

    /**
     * Set to the application context in every onCreate; until the first one runs it is null.
     */
    public static Context context;

    private State currentState;
    private boolean indeterminateVisible;
    private ImageButton eventsActionButton;
    private ImageButton socialActionButton;
    private ImageButton gameActionButton;
    /**
     * Reused by openEvents, and it must be non-null before onItemSelected runs.
     */
    private EventListMainFragment eventListMainFragment;
    private EventListFragment eventListFragment;
    private EventDetailFragment eventDetailFragment;
    private FacebookFeedFragment facebookFeedFragment;
    private TwitterFeedFragment twitterFeedFragment;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The policies are installed before super.onCreate so they cover it too; in developer mode
        // penaltyDeath makes a leaked SQLite or closable object crash the process.
        if (this.getResources().getBoolean(R.bool.developer_mode)) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .detectDiskReads()
                    .detectDiskWrites()
                    .detectNetwork()
                    .penaltyLog()
                    .build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                    .detectLeakedSqlLiteObjects()
                    .detectLeakedClosableObjects()
                    .penaltyLog()
                    .penaltyDeath()
                    .build());
        }

        super.onCreate(savedInstanceState);

        // The handler is process-wide and is replaced each time an activity installs its own.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));

        Y4iTTopLevelActivity.context = getApplicationContext();

        // This must come before setContentView, because requesting a window feature after the
        // content is set throws.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_y4it_top);

        // The spinner stays on until refreshEventList delivers items or a feed fragment finishes
        // or fails a page.
        setIndeterminateVisible(true);

        eventsActionButton = (ImageButton)findViewById(R.id.button_events);
        socialActionButton = (ImageButton)findViewById(R.id.button_social);
        gameActionButton = (ImageButton)findViewById(R.id.button_game);
        setOnClickListeners();

        // Only on a fresh start; after recreation the fragment manager restores the previous
        // fragment, which is kept in eventListMainFragment if it is the events screen, and
        // currentState is left unset.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null && extras.get("state") != null) {
                // Because the "state" key is expected to hold a State, a value of any other type
                // stored under it would throw ClassCastException here.
                State state = (State)extras.get("state");

                switch (state) {
                    case EVENTS:
                        currentState = State.EVENTS;
                        openEvents();
                        break;
                    case FACEBOOK:
                        currentState = State.FACEBOOK;
                        openFacebook();
                        break;
                    case TWITTER:
                        currentState = State.TWITTER;
                        openTwitter();
                        break;
                    // Falls back to the events list; missing extras or state do the same below.
                    default:
                        currentState = State.EVENTS;
                        openEvents();
                        break;
                }
            } else {
                currentState = State.EVENTS;
                openEvents();
            }
        } else {
            // Only the events fragment is reattached to its field; the feed fields stay null, so
            // the next openFacebook or openTwitter creates new instances.
            Fragment content = getSupportFragmentManager().findFragmentById(R.id.container_content);
            if (content instanceof EventListMainFragment)
                eventListMainFragment = (EventListMainFragment) content;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.y4it_top_level, menu);
        // Returning the superclass result keeps the default decision on whether the menu is shown.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Nothing is handled here, so every item is passed to the superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Callback method from {@link EventListFragment.Callbacks}
     * indicating that the given event item was selected.
     */
    @Override
    public void onItemSelected(EventListContent.EventItem item) {
        // eventListMainFragment is assigned in openEvents or, after recreation, in onCreate, so
        // items can be selected only once the events screen is shown. Two-pane replaces the
        // detail pane in place; otherwise EventDetailActivity is started. Both pass the item
        // under "event".
        if (eventListMainFragment.isMTwoPane()) {
            // putParcelable requires EventItem to be Parcelable; the detail fragment reads the
            // item back under "event".
            Bundle arguments = new Bundle();
            arguments.putParcelable("event", item);
            eventDetailFragment = new EventDetailFragment();
            eventDetailFragment.setArguments(arguments);
            // The child fragment manager is used because event_detail_container lives in
            // EventListMainFragment's layout; replace swaps out any earlier detail tagged
            // "Detail".
            eventListMainFragment.getChildFragmentManager().beginTransaction()
                    .replace(R.id.event_detail_container, eventDetailFragment, "Detail")
                    .commit();
        } else {
            // In single-pane mode the same item travels as a Parcelable intent extra under
            // "event".
            Intent detailIntent = new Intent(this, EventDetailActivity.class);
            detailIntent.putExtra("event", item);
            startActivity(detailIntent);
        }
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
        return;
    }

    public void openEvents() {
        // The instance is kept, so switching back to events re-adds the same fragment rather than
        // a fresh one.
        if (eventListMainFragment == null)
            eventListMainFragment = new EventListMainFragment();

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // replace removes whatever is in container_content, and because nothing is added to the
        // back stack, Back leaves the activity instead of returning to the previous section.
        transaction.replace(R.id.container_content, eventListMainFragment);
        transaction.commit();
    }

    public void openFacebook() {
        if (facebookFeedFragment == null) {
            facebookFeedFragment = new FacebookFeedFragment();
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.container_content, facebookFeedFragment);
        transaction.commit();
    }

    public void openTwitter() {
        if (twitterFeedFragment == null) {
            twitterFeedFragment = new TwitterFeedFragment();
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.container_content, twitterFeedFragment);
        transaction.commit();
    }

    public void openGame() {
        Intent gameIntent = new Intent(this, GameActivity.class);
        startActivity(gameIntent);
    }

    public void setIndeterminateVisible(boolean visible) {
        indeterminateVisible = visible;
        this.setSupportProgressBarIndeterminateVisibility(visible);
    }


    public ImageButton getEventsActionButton() {
        return eventsActionButton;
    }

    public ImageButton getSocialActionButton() {
        return socialActionButton;
    }

    public ImageButton getGameActionButton() {
        return gameActionButton;
    }

    /**
     * EventListFragment registers itself here; until it does, refreshEventList does nothing.
     */
    public void setEventListFragment(EventListFragment eventListFragment) {
        this.eventListFragment = eventListFragment;
    }

    public void setEventDetailFragment(EventDetailFragment eventDetailFragment) {
        this.eventDetailFragment = eventDetailFragment;
    }

    /**
     * If no list fragment is registered, the items are dropped and the spinner keeps spinning.
     */
    public void refreshEventList(List<EventListContent.EventItem> eventItems) {
        if (eventListFragment != null) {
            eventListFragment.refreshEventList(eventItems);
            setIndeterminateVisible(false);
        }
    }

    private void setOnClickListeners() {
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the selected button just deselects it. Otherwise the other buttons are
                // cleared and the tapped section opens; for example, tapping events while social
                // is selected selects events and calls openEvents.
                if (v.isSelected()) {
                    v.setSelected(false);
                } else {
                    eventsActionButton.setSelected(false);
                    socialActionButton.setSelected(false);
                    gameActionButton.setSelected(false);
                    v.setSelected(true);

                    if (v == eventsActionButton) openEvents();
                    else if (v == socialActionButton) openFacebook();
                    else if (v == gameActionButton) openGame();
                }
            }
        };

        eventsActionButton.setOnClickListener(clickListener);
        socialActionButton.setOnClickListener(clickListener);
        gameActionButton.setOnClickListener(clickListener);
    }
}
