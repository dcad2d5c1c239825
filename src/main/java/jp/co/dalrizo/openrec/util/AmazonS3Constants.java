package jp.co.dalrizo.openrec.util;

/**
 * The S3 keys and buckets of the current upload, set by the upload services from the game's keys
 * and the movie_bucket and appdata_bucket strings.
 */
public final class AmazonS3Constants {
    public static String ACCESS_KEY = "";
    public static String SECRET_KEY = "";
    public static String MOVIE_BUCKET = "";
    public static String APPDATA_BUCKET = "";

    private AmazonS3Constants() {
    }
}
