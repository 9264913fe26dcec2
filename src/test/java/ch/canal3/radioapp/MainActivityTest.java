/*
 * Robolectric tests of MusicService and MainActivity against a local StationServer that serves the
 * catalog and the news at the Environment URLs. setUp registers the stream URL with
 * ShadowMediaPlayer so a player can prepare it. The catalog is fetched on a background thread and
 * results are delivered through the main looper, so tests poll with waitFor, which also idles that
 * looper. The tests read the private fields mSession, mMusicProvider, mMediaPlayer and mController
 * by reflection, so renaming those fields breaks them. tearDown destroys the service, which stops
 * its fetch schedule.
 */
package ch.canal3.radioapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.net.Uri;
import android.service.media.MediaBrowserService;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;

import ch.canal3.radioapp.data.RequestHelper;
import ch.canal3.radioapp.model.MusicProvider;
import ch.canal3.radioapp.model.MusicProviderTest;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import station.StationServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Three array entries: the first has no link, the middle one is the number 7 and not an
     * object, and the third has a link.
     */
    private static final String NEWS = "[{\"title\": \"First\", \"image\": \"https://www.radio-station.example/1.jpg\"},"
            + " 7, {\"title\": \"Second\", \"image\": \"https://www.radio-station.example/2.jpg\","
            + " \"link\": \"https://www.radio-station.example/news/2\"}]";

    private StationServer server;
    private ServiceController<MusicService> serviceController;
    private MusicService service;

    @Before
    public void setUp() throws Exception {
        server = StationServer.start();
        // StationServer lives once per JVM; each serve marks the file newer than anything served
        // before, so the first fetch in a test gets the full body.
        server.serve(Environment.getCatalogUrl(), MusicProviderTest.CATALOG);
        // Without media info for this source, ShadowMediaPlayer refuses the data source, and
        // play() could not prepare.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Environment.getStreamUrl()), new ShadowMediaPlayer.MediaInfo());
    }

    @After
    public void tearDown() {
        // Null in tests that never start the service.
        if (serviceController != null) {
            serviceController.destroy();
        }
    }

    // Robolectric binds no service: this hands it the binder that Android would.
    private MainActivity startActivity() {
        startService();
        Application app = (Application) service.getApplicationContext();
        // Binding to MusicService now returns the binder from its onBind for the media browser
        // interface, so MainActivity's browser connects to this service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class),
                service.onBind(new Intent(MediaBrowserService.SERVICE_INTERFACE)));
        // setup runs create, start and resume, so the browser connects during this call.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private MediaSessionCompat startService() {
        serviceController = Robolectric.buildService(MusicService.class).create();
        service = serviceController.get();
        return ReflectionHelpers.getField(service, "mSession");
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of 25 ms, about 5 s; on timeout it just returns, and the assertions
        // that follow report the failure.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            // Lets work posted to the main looper, such as Volley deliveries and browser
            // callbacks, run between polls.
            ShadowLooper.idleMainLooper();
        }
    }

    private MusicProvider catalogLoaded() throws InterruptedException {
        MusicProvider provider = ReflectionHelpers.getField(service, "mMusicProvider");
        // Metadata is non-null only after the first fetch has succeeded.
        waitFor(() -> provider.getCurrentMetadata() != null);
        return provider;
    }

    // Transport controls don't reach the session under Robolectric: call its callback as Android would.
    private static MediaSession.Callback sessionCallback(MediaSessionCompat session) {
        // Two nested mCallback fields, first in the platform session and then in its handler, lead
        // to the callback MusicService set; this depends on internal field names of the platform
        // and support library.
        Object handler = ReflectionHelpers.getField(session.getMediaSession(), "mCallback");
        return ReflectionHelpers.getField(handler, "mCallback");
    }

    @Test
    public void newsGridShowsOneCardPerEntryAndOpensItsLink() throws Exception {
        server.serve(Environment.getNewsUrl(), NEWS);
        MainActivity activity = startActivity();
        RecyclerView news = activity.findViewById(R.id.main_news);
        waitFor(() -> news.getAdapter().getItemCount() > 0);

        // 3 counts every array entry, the number 7 included.
        assertEquals(3, news.getAdapter().getItemCount());
        for (int position : new int[] {0, 2}) {
            NewsAdapter.NewsViewHolder card = (NewsAdapter.NewsViewHolder) news.findViewHolderForAdapterPosition(position);
            JSONObject entry = new JSONArray(NEWS).getJSONObject(position);
            assertEquals(entry.getString("title"), card.title.getText().toString());
            // Reads the URL the image view was given from its mUrl field rather than loading an
            // image.
            assertEquals(entry.getString("image"), ReflectionHelpers.getField(card.image, "mUrl"));
        }
        news.findViewHolderForAdapterPosition(2).itemView.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://www.radio-station.example/news/2"), opened.getData());

        // No app handles a card without a link: the tap does nothing.
        shadowOf(activity.getApplication()).checkActivities(true);
        news.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void newsErrorLeavesTheListEmpty() throws Exception {
        server.remove(Environment.getNewsUrl());
        MainActivity activity = startActivity();
        // RequestHelper logs under its canonical class name; a first log line means the failed
        // request has been handled.
        waitFor(() -> !ShadowLog.getLogsForTag(RequestHelper.class.getCanonicalName()).isEmpty());

        RecyclerView news = activity.findViewById(R.id.main_news);
        assertEquals(0, news.getAdapter().getItemCount());
        // The error leaves the activity running.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void newsRequestCarriesTheAppHeadersAndDoesNotRetry() throws Exception {
        // Built with null arguments because only its URL, headers and retry policy are read.
        Request<?> request = RequestHelper.getNewsRequest(null, null, null);
        assertEquals(Environment.getNewsUrl(), request.getUrl());
        assertEquals("ch.canal3.app.de;Android", request.getHeaders().get("User-agent"));
        assertEquals("2.4(15)", request.getHeaders().get("X-App-Version"));
        assertEquals(15000, request.getRetryPolicy().getCurrentTimeout());
        // retry throws on the first failure, so a failed news request is never retried.
        assertThrows(VolleyError.class, () -> request.getRetryPolicy().retry(new VolleyError()));
    }

    @Test
    public void playStartsTheStreamAndPauseStopsIt() throws Exception {
        MediaSessionCompat session = startService();
        catalogLoaded();

        // play() only calls prepareAsync; idling the main looper lets preparing finish, so
        // onPrepared starts the player and sets PLAYING.
        sessionCallback(session).onPlay();
        ShadowLooper.idleMainLooper();
        MediaPlayer player = ReflectionHelpers.getField(service, "mMediaPlayer");
        assertEquals(DataSource.toDataSource(Environment.getStreamUrl()), shadowOf(player).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, session.getController().getPlaybackState().getState());

        sessionCallback(session).onPause();
        // Pause released the player, which the shadow reports as END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertEquals(PlaybackStateCompat.STATE_STOPPED, session.getController().getPlaybackState().getState());
    }

    @Test
    public void playWithoutCatalogDoesNothing() throws Exception {
        server.remove(Environment.getCatalogUrl());
        MediaSessionCompat session = startService();
        // Waits until the catalog source has logged the 404, meaning the first fetch has ended
        // without a catalog.
        waitFor(() -> ShadowLog.getLogsForTag("Canal3Source").stream().anyMatch(log -> log.msg.contains("404")));

        sessionCallback(session).onPlay();
        assertNull(ReflectionHelpers.getField(service, "mMediaPlayer"));
        // setState was never called, so the session still has no playback state.
        assertNull(session.getController().getPlaybackState());
    }

    @Test
    public void toolbarShowsWhatIsOnAirAndThePlayPauseWord() throws Exception {
        MainActivity activity = startActivity();
        MusicProvider provider = catalogLoaded();
        Button playPause = activity.findViewById(R.id.play_pause);
        // No playback state yet, which reads as not playing.
        assertEquals(activity.getString(R.string.play), playPause.getText().toString());

        sessionCallback(ReflectionHelpers.getField(service, "mSession")).onPlay();
        ShadowLooper.idleMainLooper();
        // The controller reports BUFFERING or PLAYING, both shown as pause.
        assertEquals(activity.getString(R.string.pause), playPause.getText().toString());

        // Metadata doesn't reach a controller under Robolectric: feed the session's as Android would.
        MediaControllerCompat controller = ReflectionHelpers.getField(activity, "mController");
        shadowOf((MediaController) controller.getMediaController())
                .executeOnMetadataChanged((MediaMetadata) provider.getCurrentMetadata().getMediaMetadata());
        ShadowLooper.idleMainLooper();
        // Title and artist of the first track in MusicProviderTest.CATALOG.
        assertEquals("Now", activity.getSupportActionBar().getTitle());
        assertEquals("Band A", activity.getSupportActionBar().getSubtitle());
    }
}
