/*
 * Supplies the list that AbstractMusicProvider.retrieveMedia takes, or null to keep the old one.
 */
package ch.canal3.radioapp.universalplayer.model;

import android.support.v4.media.MediaMetadataCompat;

import java.util.ArrayList;

/**
 * Where the catalog comes from. A null list means there is nothing new to take.
 */
public interface MusicProviderSource {

    ArrayList<MediaMetadataCompat> trackList();
}
