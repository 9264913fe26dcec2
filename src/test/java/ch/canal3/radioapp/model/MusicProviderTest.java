/*
 * Tests MusicProvider against StationServer at the catalog URL. The first track becomes the
 * current metadata, its media URI is the stream URL and its media ID is the hash of that URL. A
 * second fetch of an unchanged file leaves the same object in place, a catalog without a playlist
 * throws, and a provider that has never fetched has nothing to play. CATALOG is public because
 * MainActivityTest serves it too.
 */
package ch.canal3.radioapp.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;

import ch.canal3.radioapp.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import station.StationServer;

@RunWith(RobolectricTestRunner.class)
public class MusicProviderTest {

    public static final String CATALOG = "/* on air */ {\"playlist\": {\"track\": ["
            + "{\"title\": \"Now\", \"artist\": \"Band A\", \"cover\": \"https://www.radio-station.example/a.jpg\"},"
            + "{\"title\": \"Before\", \"artist\": \"Band B\", \"cover\": \"https://www.radio-station.example/b.jpg\"}]}}";

    @Test
    public void catalogGivesTheFirstTrackOnTheStreamAndIsKeptWhenNotModified() throws Exception {
        StationServer.start().serve(Environment.getCatalogUrl(), CATALOG);
        MusicProvider provider = new MusicProvider();
        provider.retrieveMedia();

        MediaMetadataCompat metadata = provider.getCurrentMetadata();
        assertEquals("Now", metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        assertEquals("Band A", metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
        assertEquals("https://www.radio-station.example/a.jpg",
                metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI));
        // The media ID comes from the stream URL's hash, not from the track, so it stays the same
        // for every track.
        assertEquals(String.valueOf(Environment.getStreamUrl().hashCode()),
                metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID));
        MediaSessionCompat.QueueItem item = provider.getCurrentQueueItem();
        assertEquals(Environment.getStreamUrl(), item.getDescription().getMediaUri().toString());

        // The same file again: the server answers 304 and the list from before stays.
        provider.retrieveMedia();
        // assertSame checks identity: after the 304 the old list is kept, so the very same
        // metadata object comes back.
        assertSame(metadata, provider.getCurrentMetadata());
    }

    /**
     * The exception leaves retrieveMedia, which is why MusicService's scheduled fetch catches
     * RuntimeException.
     */
    @Test(expected = RuntimeException.class)
    public void catalogWithoutPlaylistThrows() throws Exception {
        // Replaces whatever an earlier test served at this URL, as a newer file, so this fetch
        // gets the body.
        StationServer.start().serve(Environment.getCatalogUrl(), "{\"tracks\": []}");
        new MusicProvider().retrieveMedia();
    }

    @Test
    public void emptyProviderHasNothingToPlay() {
        MusicProvider provider = new MusicProvider();
        // Both are null before any fetch.
        assertNull(provider.getCurrentQueueItem());
        assertNull(provider.getCurrentMetadata());
    }
}
