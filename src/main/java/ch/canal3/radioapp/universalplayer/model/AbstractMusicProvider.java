/*
 * Keeps the catalog that subclasses read to pick the current item. retrieveMedia swaps the whole
 * list reference in one write, so a reader sees either the old list or the new one, never a mix.
 */
package ch.canal3.radioapp.universalplayer.model;

import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the catalog that its source delivers.
 */
public abstract class AbstractMusicProvider {

    private final MusicProviderSource mSource;

    /**
     * Volatile because the list is written on the fetch thread and read on others; this class only
     * replaces it and never changes its contents.
     */
    protected volatile List<MediaMetadataCompat> mMusicList = new ArrayList<>();

    public AbstractMusicProvider(MusicProviderSource source) {
        mSource = source;
    }

    public abstract MediaSessionCompat.QueueItem getCurrentQueueItem();

    public abstract MediaMetadataCompat getCurrentMetadata();

    /**
     * Loads the catalog from the source. This blocks, so it runs off the main thread. When the
     * source answers null (not modified, or failed), the list from before is kept.
     */
    public void retrieveMedia() {
        ArrayList<MediaMetadataCompat> tracks = mSource.trackList();
        if (tracks != null) {
            mMusicList = tracks;
        }
    }
}
