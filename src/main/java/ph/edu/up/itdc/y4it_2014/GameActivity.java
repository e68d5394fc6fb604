/*
 * Hosts the game screen by adding a GameFragment to game_container on first creation. It also
 * shows a bottom row of three image buttons that switch between sections. The events and social
 * buttons start Y4iTTopLevelActivity with a "state" extra naming the section to open, while the
 * game button starts another GameActivity. In developer mode StrictMode logs disk and network use
 * on the main thread, and the VM policy kills the process on leaked SQLite or closable objects.
 * Uncaught exceptions on threads that have no handler of their own go to ExceptionHandler.
 */
package ph.edu.up.itdc.y4it_2014;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;

public class GameActivity extends ActionBarActivity implements GameFragment.OnFragmentInteractionListener {

    /**
     * Holds the last value passed to setIndeterminateVisible.
     */
    private boolean indeterminateVisible;
    private ImageButton eventsActionButton;
    private ImageButton socialActionButton;
    private ImageButton gameActionButton;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The policies are set before super.onCreate so that they also cover work done during it.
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

        // The default handler is process-wide, so each activity created this way replaces the one
        // installed before it.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));

        // Window features must be requested before setContentView; requesting them after the
        // content is set throws.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_game);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        setIndeterminateVisible(true);

        eventsActionButton = (ImageButton)findViewById(R.id.button_events);
        socialActionButton = (ImageButton)findViewById(R.id.button_social);
        gameActionButton = (ImageButton)findViewById(R.id.button_game);
        setOnClickListeners();

        // After recreation the fragment manager restores the existing GameFragment, and adding
        // another here would put two in the container.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.game_container, GameFragment.newInstance());
            transaction.commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.game, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Respond to the action bar's Up/Home button
                NavUtils.navigateUpFromSameTask(this);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
        return;
    }

    public ImageButton getGameActionButton() {
        return gameActionButton;
    }

    public void openEvents() {
        Intent mainIntent = new Intent(this, Y4iTTopLevelActivity.class);
        // State is an enum and therefore Serializable, so it travels as a Serializable extra that
        // the receiving activity casts back from extras.get("state").
        mainIntent.putExtra("state", Y4iTTopLevelActivity.State.EVENTS);
        startActivity(mainIntent);
    }

    public void openFacebook() {
        Intent mainIntent = new Intent(this, Y4iTTopLevelActivity.class);
        mainIntent.putExtra("state", Y4iTTopLevelActivity.State.FACEBOOK);
        startActivity(mainIntent);
    }

    public void openTwitter() {
        Intent mainIntent = new Intent(this, Y4iTTopLevelActivity.class);
        mainIntent.putExtra("state", Y4iTTopLevelActivity.State.TWITTER);
        startActivity(mainIntent);
    }

    public void openGame() {
        // Starts a new GameActivity on top of this one, even though this screen already is the
        // game.
        Intent gameIntent = new Intent(this, GameActivity.class);
        startActivity(gameIntent);
    }

    public void setIndeterminateVisible(boolean visible) {
        indeterminateVisible = visible;
        this.setSupportProgressBarIndeterminateVisibility(visible);
    }

    private void setOnClickListeners() {
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the selected button only deselects it and opens nothing. Otherwise all
                // three are cleared, the tapped one is selected and its section opened; for
                // example, with game selected, tapping social selects social and calls
                // openFacebook.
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
