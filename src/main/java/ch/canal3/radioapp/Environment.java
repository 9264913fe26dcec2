/*
 * Picks the stream, catalog and news URLs for the build's language flavor. Each getter returns the
 * French address only when BuildConfig.FLAVOR is exactly "canal3fr" and the German one otherwise,
 * so any other flavor name, including this build's "canal3de", gets German.
 */
package ch.canal3.radioapp;

public class Environment {

    private static final String STREAM_URL_DE = "https://stream.radio-station.example/station-allemand-192.mp3";
    private static final String STREAM_URL_FR = "https://stream.radio-station.example/station-francais-192.mp3";

    private static final String CATALOG_URL_DE = "https://www.radio-station.example/DE/sites/de/files/livestream/PlaylistAppDneu.json";
    private static final String CATALOG_URL_FR = "https://www.radio-station.example/FR/sites/fr/files/livestream/PlaylistAppFneu.json";

    private static final String NEWS_URL_DE = "https://www.radio-station.example/DE/json/news.json";
    private static final String NEWS_URL_FR = "https://www.radio-station.example/FR/json/news.json";


    /**
     * Used as the playback URI and, hashed, as every track's media ID in Canal3Source, so changing
     * it changes those IDs too.
     */
    public static String getStreamUrl() {
        if (BuildConfig.FLAVOR.equals("canal3fr")) {
            return STREAM_URL_FR;
        }
        return STREAM_URL_DE;
    }

    public static String getCatalogUrl() {
        if (BuildConfig.FLAVOR.equals("canal3fr")) {
            return CATALOG_URL_FR;
        }
        return CATALOG_URL_DE;
    }

    public static String getNewsUrl() {
        if (BuildConfig.FLAVOR.equals("canal3fr")) {
            return NEWS_URL_FR;
        }
        return NEWS_URL_DE;
    }
}
