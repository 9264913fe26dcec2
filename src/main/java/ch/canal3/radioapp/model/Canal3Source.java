/*
 * Turns the flavor's catalog JSON into media metadata for the player. trackList downloads the
 * catalog with HttpURLConnection, reads the playlist.track array and builds one
 * MediaMetadataCompat per entry. Every entry gets the same live stream URL as its source and an ID
 * hashed from that URL; only title, artist and cover differ between entries. The shared instance
 * keeps the last Last-Modified time and sends it as If-Modified-Since, so a later call that gets a
 * 304 returns null instead of a list. Network failures return null, and malformed JSON becomes a
 * RuntimeException.
 */
package ch.canal3.radioapp.model;

import android.support.v4.media.MediaMetadataCompat;
import android.util.Log;

import ch.canal3.radioapp.Environment;
import ch.canal3.radioapp.universalplayer.model.MusicProviderSource;
import ch.canal3.radioapp.universalplayer.utils.LogHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class to get a list of MusicTrack's based on a server-side JSON
 * configuration.
 */
public class Canal3Source implements MusicProviderSource {

    private static final String TAG = LogHelper.makeLogTag(Canal3Source.class);

    private static final String JSON_PLAYLIST = "playlist";
    private static final String JSON_MUSIC = "track";
    private static final String JSON_TITLE = "title";
    private static final String JSON_ARTIST = "artist";
    private static final String JSON_GENRE = "genre";
    private static final String JSON_SOURCE = "source";
    private static final String JSON_IMAGE = "cover";
    private static final String JSON_TRACK_NUMBER = "trackNumber";
    private static final String JSON_TOTAL_TRACK_COUNT = "totalTrackCount";

    private static final String JSON_ALBUM = "album";
    private static final String JSON_DURATION = "duration";

    private static Canal3Source instance = null;
    /**
     * Holds the Last-Modified time, in ms since the epoch, of the last 200 response. It starts at
     * 0.
     */
    private long lastCheck = 0;

    /**
     * @return a singleton instance
     */
    public static MusicProviderSource getInstance() {
        // The instance is created on the first call and then reused, so lastCheck carries over
        // between trackList calls.
        if (instance == null) {
            instance = new Canal3Source();
        }
        return instance;
    }

    @Override
    public ArrayList<MediaMetadataCompat> trackList() {

        try {
            JSONObject json = fetchJSONFromUrl(Environment.getCatalogUrl());
            ArrayList<MediaMetadataCompat> mediaList = new ArrayList<>();
            if (json != null) {
                // A missing "playlist" object or "track" array makes these getters throw
                // JSONException, which ends in the RuntimeException below.
                JSONArray tracks = json.getJSONObject(JSON_PLAYLIST).getJSONArray(JSON_MUSIC);
                if (tracks != null) {
                    for (int i = 0; i < tracks.length(); i++) {
                        // If any entry lacks a title, artist or cover, getString throws here and
                        // the whole list is lost.
                        mediaList.add(buildFromJSON(tracks.getJSONObject(i)));
                    }
                }
                // An empty "track" array gives an empty list, which is distinct from the null
                // returned when the fetch yields nothing.
                return mediaList;
            }
        } catch (JSONException e) {
            LogHelper.e(TAG, e, "Could not retrieve music list");
            throw new RuntimeException("Could not retrieve music list", e);
        }
        // Reached when fetchJSONFromUrl returned null, for example on a non-200 status such as 304
        // Not Modified or on an I/O failure.
        return null;
    }

    private MediaMetadataCompat buildFromJSON(JSONObject json) throws JSONException {
        String title = json.getString(JSON_TITLE);
        String artist = json.getString(JSON_ARTIST);
        String coverUrl = json.getString(JSON_IMAGE);

        LogHelper.d(TAG, "Found music track: ", json);

        String url = Environment.getStreamUrl();
        // Every track built for the same flavor gets this same hash as its media ID.
        String id = String.valueOf(url.hashCode());

        // Since we don't have a unique ID in the server, we fake one using the
        // hashcode of
        // the music source. In a real world app, this could come from the
        // server.
        // Adding the source to the mediaMetadata in the __SOURCE__ field, to
        // have it available in getMediaUri.
        return new MediaMetadataCompat.Builder().putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, id)
                .putString("__SOURCE__", url)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, -1)
                .putString(MediaMetadataCompat.METADATA_KEY_GENRE, "RadioStation")
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, coverUrl)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title).build();
    }

    /**
     * Download a JSON file from a server, parse the content and return the JSON
     * object.
     *
     * @return result JSONObject containing the parsed representation.
     */
    private JSONObject fetchJSONFromUrl(String urlString) throws JSONException {
        BufferedReader reader = null;
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();
            // Local caching is switched off and a no-cache header is sent, so only the conditional
            // request below decides whether a fresh body comes back.
            urlConnection.setDefaultUseCaches(false);
            urlConnection.setUseCaches(false);
            urlConnection.addRequestProperty("Cache-Control", "no-cache");
            urlConnection.setRequestMethod("GET");
            // With lastCheck 0, HttpURLConnection sends no If-Modified-Since header. Otherwise an
            // unchanged catalog is answered with 304, and the method returns null.
            urlConnection.setIfModifiedSince(lastCheck);
            urlConnection.connect();

            // The first getResponseCode call performs the request, and the check below reuses the
            // stored status.
            Log.d(TAG, "urlConnection: " + urlConnection.getResponseCode() + ", modifiedSince: " + urlConnection.getLastModified() + ", lastCheck: " + lastCheck);

            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            } else {
                // getLastModified returns 0 when the server sends no Last-Modified header, which
                // makes the next request unconditional again.
                lastCheck = urlConnection.getLastModified();
                reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
                String line;
                StringBuilder buffer = new StringBuilder();
                // readLine drops line breaks. JSON strings cannot contain raw line breaks, so the
                // joined text parses the same.
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }
                Log.d(TAG, "Answer from Server:" + buffer.toString());
                // Text before the first "{" is skipped; for example, "x{...}" is parsed from index
                // 1. With no "{" at all, indexOf gives -1 and substring throws, and the generic
                // catch below turns that into null.
                return new JSONObject(buffer.toString().substring(buffer.indexOf("{")));
            }
        } catch (JSONException e) {
            // This catch must come before the generic one. It lets parse errors reach trackList
            // instead of becoming null.
            throw e;
        } catch (Exception e) {
            // Any other failure, such as a malformed URL or an I/O error, is logged and mapped to
            // null.
            LogHelper.e(TAG, "Failed to parse the json for media list", e);
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // ignore
                }
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }
}
