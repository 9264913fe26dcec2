/*
 * Gives the player its view of the catalog. The base class is built with the Canal3Source
 * singleton, and both methods here read the inherited mMusicList but look only at its first entry.
 * The queue item and the metadata therefore always describe entry 0, with the live stream as media
 * URI, and an empty list makes both return null.
 */
package ch.canal3.radioapp.model;

import android.net.Uri;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;

import ch.canal3.radioapp.Environment;
import ch.canal3.radioapp.universalplayer.model.AbstractMusicProvider;
import ch.canal3.radioapp.universalplayer.utils.LogHelper;

/**
 * Simple data provider for music tracks. The actual metadata source is delegated to the
 * Canal3Source singleton.
 */
public class MusicProvider extends AbstractMusicProvider {

    private static final String TAG = LogHelper.makeLogTag(MusicProvider.class);

    public MusicProvider() {
        super(Canal3Source.getInstance());
    }

    @Override
    public MediaSessionCompat.QueueItem getCurrentQueueItem() {

        if (mMusicList.size() == 0) {
            return null;
        }
        MediaMetadataCompat mediaMetadata = mMusicList.get(0);
        MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
        // The URI comes from Environment rather than from the stored "__SOURCE__" value, but
        // Canal3Source fills that value from the same getter.
        builder.setMediaUri(Uri.parse(Environment.getStreamUrl()));
        builder.setIconUri(Uri.parse(mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI)));
        builder.setTitle(mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        // Canal3Source never sets DISPLAY_SUBTITLE, so getString returns null here for tracks
        // built by it.
        builder.setSubtitle(mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE));
        // The title serves as the media ID here, unlike the URL hash stored under
        // METADATA_KEY_MEDIA_ID.
        builder.setMediaId(mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        // The queue ID is the current time in ms, so each call gives the same track a new ID.
        return new MediaSessionCompat.QueueItem(builder.build(), System.currentTimeMillis());
    }

    @Override
    public MediaMetadataCompat getCurrentMetadata() {
        if (mMusicList.size() == 0) {
            return null;
        }
        return mMusicList.get(0);
    }
}
