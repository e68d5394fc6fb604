/*
 * Each test starts an activity through Robolectric, drives it with clicks and menu items, and lets
 * background work settle with waitFor and idle before asserting on views and started intents.
 * serveFeed runs before every test: it resets the feed text and the task counters and reroutes
 * AsyncTask execution. On first use it also starts an HTTP server and installs holdExit. The
 * server and the saved security manager are static and outlive single tests until stopFeedServer.
 * A test that changes the feed must do so after serveFeed has reset it.
 */
package ph.edu.up.itdc.y4it_2014;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.Permission;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's jobs, each started from the launcher as a user starts it, against a feed server of
 * the test's own on the address that url_y4it_event names.
 */
@RunWith(RobolectricTestRunner.class)
public class Y4iTAppTest {

    /** Tag case varies, a topic stands before the first event and sponsor is no known tag. */
    private static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<events>\n"
            + "<topic>Not an event</topic>\n"
            + "<event><topic>Cloud Computing</topic><speaker>Ana Cruz</speaker>"
            + "<position>CTO</position><company>Acme</company>"
            + "<dateAndTimeStart>2014-09-16 09:00</dateAndTimeStart>"
            + "<dateAndTimeEnd>2014-09-16 10:30</dateAndTimeEnd><venue>Main Hall</venue>"
            + "<imageURL>%1$s</imageURL><description>About clouds</description></event>\n"
            + "<EVENT><Topic>Mobile Apps</Topic><SPEAKER>Jose Reyes</SPEAKER>"
            + "<Position>Developer</Position><sponsor>Not shown</sponsor><COMPANY>Sample</COMPANY>"
            + "<DateAndTimeStart>2014-09-17 13:00</DateAndTimeStart>"
            + "<DATEANDTIMEEND>2014-09-17 14:30</DATEANDTIMEEND><Venue>Room 101</Venue>"
            + "<ImageUrl>%1$s</ImageUrl><Description>About phones</Description></EVENT>\n"
            + "</events>\n";

    /** What the server answers for the feed's path; null answers 404. */
    private static volatile String feed;
    /**
     * Created once, by the first serveFeed, and bound to the host and port of url_y4it_event, so
     * the app's own feed address reaches it.
     */
    private static HttpServer server;
    /**
     * The security manager in force before holdExit was installed; stopFeedServer puts it back.
     */
    private static SecurityManager securityManager;
    /** AsyncTasks run each on a thread of its own, so that a test can count and wait for them. */
    private static AtomicInteger started;
    /**
     * Tasks of the current test still running; launch and waitFor wait for it to reach zero, while
     * started only ever rises.
     */
    private static AtomicInteger running;

    @Before
    public void serveFeed() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        // The string resource is the feed's URL, and its path is what tells the feed request apart
        // from picture requests.
        URL url = new URL(context.getString(R.string.url_y4it_event));
        // Resolving an absolute path against the feed URL keeps its scheme, host and port, so both
        // events' picture URL points at this same server.
        feed = String.format(FEED, new URL(url, "/speaker.png"));
        // The executor lambda captures this local counter, so a thread left over from an earlier
        // test decrements that test's counter and not the fresh one now in running.
        AtomicInteger count = running = new AtomicInteger();
        started = new AtomicInteger();
        // Every AsyncTask gets a new thread instead of a shared executor. started counts it, and
        // count stays raised until run returns, even if run throws.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            started.incrementAndGet();
            count.incrementAndGet();
            new Thread(() -> {
                try {
                    task.run();
                } finally {
                    count.decrementAndGet();
                }
            }).start();
        });
        // The executor and counters are replaced for every test, but the server, picture and
        // security manager are set up only once.
        if (server != null) return;

        ByteArrayOutputStream picture = new ByteArrayOutputStream();
        // A blank 20 by 30 PNG, the size the phone detail test checks on the decoded bitmap.
        ImageIO.write(new BufferedImage(20, 30, BufferedImage.TYPE_INT_RGB), "png", picture);
        server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
        server.createContext("/", exchange -> {
            // The volatile field is read once, so the null check and the bytes sent agree even if
            // a test changes feed meanwhile.
            String feedNow = feed;
            // Any path but the feed's gets the picture; the feed's path gets the current feed, or
            // no body when feed is null.
            byte[] body = !exchange.getRequestURI().getPath().equals(url.getPath())
                    ? picture.toByteArray() : feedNow == null ? null : feedNow.getBytes(UTF_8);
            // A length of -1 means no body, so a null feed becomes an empty 404 response.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Saved only on this first run, before holdExit replaces it, so the original is what gets
        // restored.
        securityManager = System.getSecurityManager();
        System.setSecurityManager(holdExit());
    }

    @AfterClass
    public static void stopFeedServer() {
        // A delay of 0 stops at once without waiting for open exchanges.
        server.stop(0);
        System.setSecurityManager(securityManager);
    }

    /**
     * ExceptionHandler ends the app with System.exit(10), which would end the test JVM: this holds
     * the thread that asks for it, as if its process had ended there.
     */
    static SecurityManager holdExit() {
        // checkPermission allows everything, so installing this manager changes nothing but exits.
        return new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            // Status 10 parks the calling thread forever; any other status returns and the exit
            // goes ahead.
            @Override
            public void checkExit(int status) {
                while (status == 10) LockSupport.park();
            }
        };
    }

    @Test
    public void launcherOpensEventsScreenAndSelectedButtonOnlyDeselects() throws Exception {
        Y4iTTopLevelActivity activity = launch();

        // Launching lands on the events page: its title, a selected events button and the other
        // two buttons visible.
        assertEquals(activity.getString(R.string.title_event_list),
                activity.getSupportActionBar().getTitle());
        assertTrue(activity.getEventsActionButton().isSelected());
        assertTrue(activity.getSocialActionButton().isShown());
        assertTrue(activity.getGameActionButton().isShown());

        // Clicking the already selected button only deselects it: the event list stays and no
        // activity starts.
        activity.getEventsActionButton().performClick();
        idle();
        assertFalse(activity.getEventsActionButton().isSelected());
        assertTrue(content(activity) instanceof EventListMainFragment);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A launch carrying an extra "source" still opens the event list.
        activity = Robolectric.buildActivity(Y4iTTopLevelActivity.class,
                launchIntent().putExtra("source", "shortcut")).setup().get();
        assertTrue(content(activity) instanceof EventListMainFragment);
    }

    @Test
    public void eventsListShowsOneRowPerFeedEvent() throws Exception {
        ListView list = (ListView) launch().findViewById(android.R.id.list);

        // The stray topic before the first event and the unknown sponsor tag add no row, and
        // mixed-case tags still fill topic and speaker, so there are exactly 2 rows.
        assertEquals(2, list.getCount());
        assertRow(list, 0, "Cloud Computing", "Ana Cruz");
        assertRow(list, 1, "Mobile Apps", "Jose Reyes");
    }

    @Test
    public void withoutNetworkTheListStaysAndAToastSaysSo() {
        ActivityController<Y4iTTopLevelActivity> controller =
                Robolectric.buildActivity(Y4iTTopLevelActivity.class, launchIntent());
        // The network is removed on the built but not yet created activity, so onCreate already
        // sees no connection.
        shadowOf((ConnectivityManager) controller.get()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        controller.setup();
        idle();

        assertEquals("No network connection available", ShadowToast.getTextOfLatestToast());
        // started counts every AsyncTask, so zero shows that no feed or picture download was even
        // begun.
        assertEquals("no download started", 0, started.get());
    }

    @Test
    public void tappingAnEventOnAPhoneOpensItsDetailWithThePicture() throws Exception {
        Y4iTTopLevelActivity activity = launch();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // Clicks child view 1 at position 1 with id 1, the second feed event.
        list.performItemClick(list.getChildAt(1), 1, 1);

        // In the default, narrow configuration the tap starts EventDetailActivity instead of
        // filling a pane.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(EventDetailActivity.class.getName(), intent.getComponent().getClassName());
        EventDetailActivity detail =
                Robolectric.buildActivity(EventDetailActivity.class, intent).setup().get();
        ImageView picture = (ImageView) detail.findViewById(R.id.img_event_speaker_profile);
        // Waits for ImageLoadTask's thread; waitFor then idles the main looper so that
        // onPostExecute sets the bitmap.
        waitFor(() -> running.get() == 0);

        // The 20 by 30 size shows the picture came from this server's PNG.
        assertEquals(20, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
        assertEquals(30, ((BitmapDrawable) picture.getDrawable()).getBitmap().getHeight());
        assertEquals("Mobile Apps", text(detail, R.id.txt_event_topic));
        assertEquals("Jose Reyes", text(detail, R.id.txt_event_speaker));
        // Position, divider and company are separate views that read as one line when joined, so
        // the divider must hold a comma and a space.
        assertEquals("Developer, Sample", text(detail, R.id.txt_event_position)
                + text(detail, R.id.txt_event_divider_1) + text(detail, R.id.txt_event_company));
        // Day, date, venue and time must come from the second event's start, end and venue tags,
        // in the formats shown.
        assertEquals("Wednesday, Day 2", text(detail, R.id.txt_event_day));
        assertEquals("September 17, 2014", text(detail, R.id.txt_event_date));
        assertEquals("Room 101", text(detail, R.id.txt_event_venue));
        assertEquals("1:00 PM - 2:30 PM", text(detail, R.id.txt_event_time));
        assertEquals("About phones", text(detail, R.id.txt_event_speaker_profile));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tappingAnEventOnAWideScreenReplacesTheDetailPane() throws Exception {
        Y4iTTopLevelActivity activity = launch();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        list.performItemClick(list.getChildAt(1), 1, 1);
        idle();

        // No started activity shows that the detail went into the pane instead.
        assertNull(shadowOf(activity).getNextStartedActivity());
        View pane = activity.findViewById(R.id.event_detail_container);
        assertEquals("Mobile Apps", ((TextView) pane.findViewById(R.id.txt_event_topic)).getText()
                .toString());
    }

    @Test
    public void afterRotationTappingAnEventStillOpensItsDetail() throws Exception {
        ActivityController<Y4iTTopLevelActivity> controller =
                Robolectric.buildActivity(Y4iTTopLevelActivity.class, launchIntent()).setup();
        waitFor(() -> running.get() == 0);
        // recreate destroys and rebuilds the activity as a rotation does; the rebuilt one may
        // start its own download, hence the second wait.
        controller.recreate();
        waitFor(() -> running.get() == 0);
        // The selected events button survives the rebuild.
        assertTrue(controller.get().getEventsActionButton().isSelected());
        ListView list = (ListView) controller.get().findViewById(android.R.id.list);
        list.performItemClick(list.getChildAt(1), 1, 1);

        // The started intent's "event" extra carries the tapped item, checked by its topic.
        assertEquals("Mobile Apps", shadowOf(controller.get()).getNextStartedActivity()
                .<EventListContent.EventItem>getParcelableExtra("event").getTopic());
    }

    @Test
    public void socialButtonAndMenusSwitchBetweenFacebookAndTwitter() throws Exception {
        Y4iTTopLevelActivity activity = launch();

        // The social button opens the first feed page; the two menu items then switch pages in
        // each direction.
        activity.getSocialActionButton().performClick();
        idle();
        assertFeedPage(activity, FacebookFeedFragment.class, R.string.title_activity_facebook,
                R.id.webview_facebook, R.string.url_facebook_mobile);

        shadowOf(activity).clickMenuItem(R.id.action_twitter);
        idle();
        assertFeedPage(activity, TwitterFeedFragment.class, R.string.title_activity_twitter,
                R.id.webview_twitter, R.string.url_twitter_mobile);

        shadowOf(activity).clickMenuItem(R.id.action_facebook);
        idle();
        assertFeedPage(activity, FacebookFeedFragment.class, R.string.title_activity_facebook,
                R.id.webview_facebook, R.string.url_facebook_mobile);
    }

    @Test
    public void gameScreenButtonsOpenTheirScreens() throws Exception {
        Y4iTTopLevelActivity activity = launch();
        // Unlike the other buttons, the game button starts an activity instead of swapping a
        // fragment.
        activity.getGameActionButton().performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), intent.getComponent().getClassName());

        GameActivity game = Robolectric.buildActivity(GameActivity.class, intent).setup().get();
        assertTrue(game.getSupportFragmentManager().findFragmentById(R.id.game_container)
                instanceof GameFragment);

        // The game screen's buttons leave it by intents: events and social carry a state extra,
        // and game starts GameActivity again.
        game.findViewById(R.id.button_events).performClick();
        assertEquals(Y4iTTopLevelActivity.State.EVENTS,
                shadowOf(game).getNextStartedActivity().getSerializableExtra("state"));
        game.findViewById(R.id.button_game).performClick();
        assertEquals(GameActivity.class.getName(),
                shadowOf(game).getNextStartedActivity().getComponent().getClassName());
        game.findViewById(R.id.button_social).performClick();
        intent = shadowOf(game).getNextStartedActivity();
        assertEquals(Y4iTTopLevelActivity.State.FACEBOOK, intent.getSerializableExtra("state"));

        // Handing the social intent back to the top-level activity shows the feed fragment its
        // state names.
        activity = Robolectric.buildActivity(Y4iTTopLevelActivity.class, intent).setup().get();
        idle();
        assertTrue(content(activity) instanceof FacebookFeedFragment);
    }

    @Test
    public void failedFeedDownloadShowsTheCrashReport() throws Exception {
        // Set after serveFeed, so the server answers this test's feed request with 404.
        feed = null;
        Y4iTTopLevelActivity activity = Robolectric.buildActivity(Y4iTTopLevelActivity.class,
                launchIntent()).setup().get();
        // Waits until an activity start is recorded, peeking so the intent stays for the next
        // line.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CrashActivity.class.getName(), intent.getComponent().getClassName());
        String report = intent.getStringExtra("error");
        assertTrue(report, report.startsWith("************ CAUSE OF ERROR ************"));
        // The report must name FileNotFoundException, the type the 404 feed request is expected to
        // raise.
        assertTrue(report, report.contains("java.io.FileNotFoundException"));
        CrashActivity crash = Robolectric.buildActivity(CrashActivity.class, intent).setup().get();
        // CrashActivity must show the report verbatim.
        assertEquals(report, text(crash, R.id.txt_error));
    }

    /**
     * The manifest's launcher intent, the one a home screen fires.
     */
    private static Intent launchIntent() {
        Context context = RuntimeEnvironment.getApplication();
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    /** Starts the launcher activity and lets the feed download finish. */
    private static Y4iTTopLevelActivity launch() throws InterruptedException {
        Intent intent = launchIntent();
        // Fails early if the manifest's launcher is not Y4iTTopLevelActivity.
        assertEquals(Y4iTTopLevelActivity.class.getName(), intent.getComponent().getClassName());
        Y4iTTopLevelActivity activity =
                Robolectric.buildActivity(Y4iTTopLevelActivity.class, intent).setup().get();
        // Waits for every task begun so far, here the feed download.
        waitFor(() -> running.get() == 0);
        return activity;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 200 rounds of 25 ms give the 5 s of the message; each round idles first, so posted
        // results run before the condition is read again.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(25);
        }
        // Checked once more after the loop, so a timeout fails with the message.
        assertTrue("waited 5 s in vain", condition.getAsBoolean());
        // A final idle runs whatever the last finished task posted.
        idle();
    }

    private static void idle() {
        // Runs every task queued on the main looper so far.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Fragment content(ActionBarActivity activity) {
        // The fragment currently in container_content, which the page switches replace.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container_content);
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void assertRow(ListView list, int position, String topic, String speaker) {
        // getChildAt counts visible child views, which match positions only while the list is at
        // its top.
        View row = list.getChildAt(position);
        assertEquals(topic, ((TextView) row.findViewById(R.id.txt_list_event_topic)).getText());
        assertEquals(speaker, ((TextView) row.findViewById(R.id.txt_list_event_speaker)).getText());
    }

    private static void assertFeedPage(Y4iTTopLevelActivity activity, Class<?> page, int title,
            int webView, int url) {
        assertTrue(page.isInstance(content(activity)));
        assertEquals(activity.getString(title), activity.getSupportActionBar().getTitle());
        // The page's WebView must have loaded the URL resource named for that page.
        assertEquals(activity.getString(url),
                shadowOf((WebView) activity.findViewById(webView)).getLastLoadedUrl());
    }
}
