/*
 * Base for activities that show playback on the toolbar. The subclass names the service; onCreate
 * builds a browser for it, onStart connects and onStop disconnects. When connected, a controller
 * is built from the session token, the callback is registered, and the current state and metadata
 * are fed to it once, so the toolbar is right at once. Subclasses must call initializeToolbar
 * before connecting ends, because the callbacks use the button and action bar without checks. The
 * button sends pause or play depending on the state the controller reports.
 */
package ch.canal3.radioapp.universalplayer.ui;

import android.content.ComponentName;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;

import ch.canal3.radioapp.R;
import ch.canal3.radioapp.universalplayer.utils.LogHelper;

/**
 * Connects to the music service while started, and shows its playback on the toolbar: a
 * play/pause button, and the title and artist on air.
 */
public abstract class BaseActivity extends AppCompatActivity {

    private static final String TAG = LogHelper.makeLogTag(BaseActivity.class);

    private MediaBrowserCompat mMediaBrowser;
    private MediaControllerCompat mController;
    /**
     * Assigned only in initializeToolbar; onPlaybackStateChanged uses it unchecked.
     */
    private Button mPlayPause;

    protected abstract Class<?> getMusicServiceClass();

    private final MediaControllerCompat.Callback mControllerCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            // Buffering also counts as playing: just after play the service reports BUFFERING, and
            // the button already reads pause.
            mPlayPause.setText(isPlaying(state) ? R.string.pause : R.string.play);
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            ActionBar actionBar = getSupportActionBar();
            // Null metadata, as sent before any catalog has loaded, leaves the title and subtitle
            // as they were.
            if (metadata != null) {
                actionBar.setTitle(metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
                actionBar.setSubtitle(metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
            }
        }
    };

    private final MediaBrowserCompat.ConnectionCallback mConnectionCallback = new MediaBrowserCompat.ConnectionCallback() {
        @Override
        public void onConnected() {
            try {
                // The token comes from the connected browser, so the controller can only be built
                // here, after connection.
                mController = new MediaControllerCompat(BaseActivity.this, mMediaBrowser.getSessionToken());
            } catch (RemoteException e) {
                LogHelper.e(TAG, e, "Could not connect a media controller");
                return;
            }
            mController.registerCallback(mControllerCallback);
            // A registered callback only hears later changes, so the present values are pushed by
            // hand; a null state, sent before the service has set any, reads as not playing.
            mControllerCallback.onPlaybackStateChanged(mController.getPlaybackState());
            mControllerCallback.onMetadataChanged(mController.getMetadata());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMediaBrowser = new MediaBrowserCompat(this, new ComponentName(this, getMusicServiceClass()), mConnectionCallback, null);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mMediaBrowser.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Null if the browser never connected or building the controller failed.
        if (mController != null) {
            mController.unregisterCallback(mControllerCallback);
            mController = null;
        }
        // Matches the connect in onStart, so each start has its own connection.
        mMediaBrowser.disconnect();
    }

    protected void initializeToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mPlayPause = findViewById(R.id.play_pause);
        mPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps before a connection exists are ignored.
                if (mController == null) {
                    return;
                }
                // The service handles pause like stop, so this tap releases the stream.
                if (isPlaying(mController.getPlaybackState())) {
                    mController.getTransportControls().pause();
                } else {
                    mController.getTransportControls().play();
                }
            }
        });
    }

    /**
     * A null state, as before any playback, gives false.
     */
    private static boolean isPlaying(PlaybackStateCompat state) {
        return state != null && (state.getState() == PlaybackStateCompat.STATE_PLAYING
                || state.getState() == PlaybackStateCompat.STATE_BUFFERING);
    }
}
