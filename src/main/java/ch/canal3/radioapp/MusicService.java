/*
 * Runs playback and the on-air catalog behind one media session. onCreate builds the session,
 * sends its play, pause and stop callbacks to play() and stop(), publishes its token, and starts a
 * single background thread that fetches the catalog at once and then again 30 s after each fetch
 * ends, each time putting the current metadata on the session. play() takes the stream URI of the
 * provider's current queue item, builds a new MediaPlayer and reports BUFFERING, then PLAYING once
 * preparing ends. The provider is used by both the fetch thread and the session callbacks, while
 * the player is only touched by the callbacks.
 */
package ch.canal3.radioapp;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import ch.canal3.radioapp.model.MusicProvider;
import ch.canal3.radioapp.universalplayer.utils.LogHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Plays the live stream through a media session, and keeps what is on air on the session by
 * fetching the catalog again at a fixed interval.
 */
public class MusicService extends MediaBrowserServiceCompat {

    private static final String TAG = LogHelper.makeLogTag(MusicService.class);
    private static final String MEDIA_ROOT_ID = "root";
    /**
     * Used with scheduleWithFixedDelay, so 30 s is counted from the end of one fetch to the start
     * of the next; a slow fetch pushes later ones back rather than stacking them.
     */
    private static final long CATALOG_INTERVAL_SECONDS = 30;

    private final MusicProvider mMusicProvider = new MusicProvider();
    private ScheduledExecutorService mCatalogFetcher;
    private MediaSessionCompat mSession;
    /**
     * Null whenever nothing plays; each play() replaces it and each stop() releases it.
     */
    private MediaPlayer mMediaPlayer;

    @Override
    public void onCreate() {
        super.onCreate();
        mSession = new MediaSessionCompat(this, TAG);
        mSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                play();
            }

            @Override
            public void onPause() {
                // Pause releases the player just as stop does, so the next play builds a new
                // player on the current stream URI instead of resuming.
                stop();
            }

            @Override
            public void onStop() {
                stop();
            }
        });
        // Clients such as BaseActivity build their controller from this token once connected.
        setSessionToken(mSession.getSessionToken());

        mCatalogFetcher = Executors.newSingleThreadScheduledExecutor();
        mCatalogFetcher.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                // A fetch that throws would end the schedule, so it is only logged.
                try {
                    mMusicProvider.retrieveMedia();
                    // Runs on the fetch thread; before any catalog has loaded the provider gives
                    // null metadata, which is set on the session as it is.
                    mSession.setMetadata(mMusicProvider.getCurrentMetadata());
                } catch (RuntimeException e) {
                    LogHelper.e(TAG, e, "Could not load the catalog");
                }
            }
        }, 0, CATALOG_INTERVAL_SECONDS, TimeUnit.SECONDS);
    }

    @Override
    public void onDestroy() {
        // Stops the schedule and interrupts a fetch in progress before the session that fetches
        // write to is released.
        mCatalogFetcher.shutdownNow();
        releasePlayer();
        mSession.release();
        super.onDestroy();
    }

    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, Bundle rootHints) {
        // Every client package gets the same root, with no extras.
        return new BrowserRoot(MEDIA_ROOT_ID, null);
    }

    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        // Browsing always yields an empty list; playback is driven only through the session's
        // transport controls.
        result.sendResult(new ArrayList<MediaBrowserCompat.MediaItem>());
    }

    private void play() {
        // Null until a fetch has delivered a catalog.
        MediaSessionCompat.QueueItem item = mMusicProvider.getCurrentQueueItem();
        if (item == null) {
            // No catalog yet, so nothing to play.
            return;
        }
        // Releasing first means a second play while already playing restarts the stream instead of
        // leaving a second player running.
        releasePlayer();
        Uri stream = item.getDescription().getMediaUri();
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                player.start();
                setState(PlaybackStateCompat.STATE_PLAYING);
            }
        });
        try {
            mMediaPlayer.setDataSource(this, stream);
            mMediaPlayer.prepareAsync();
            // Set right after prepareAsync returns; onPrepared later moves the state to PLAYING,
            // and BaseActivity already counts BUFFERING as playing.
            setState(PlaybackStateCompat.STATE_BUFFERING);
        } catch (IOException e) {
            LogHelper.e(TAG, e, "Could not play ", stream);
            // A data source that cannot be opened ends as STOPPED with no player kept.
            stop();
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackStateCompat.STATE_STOPPED);
    }

    private void releasePlayer() {
        if (mMediaPlayer != null) {
            // Setting the field to null afterwards makes later release calls no-ops, so stop() may
            // run any number of times.
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    private void setState(int state) {
        // The position is reported as unknown and the speed as 1.
        mSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1f).build());
    }
}
