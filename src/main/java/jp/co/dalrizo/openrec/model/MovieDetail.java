package jp.co.dalrizo.openrec.model;

import android.net.Uri;

import java.io.Serializable;

/**
 * A movie picked on a community page, from its link
 * "schema://show_url?movie_id=..&video_width=..&video_height=..&thumbnail_url=..". The orientation
 * is 0 for portrait and 1 for landscape, once known.
 */
public class MovieDetail implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String movieId;
    private final Integer width;
    private final Integer height;
    private final String thumbnailUrl;
    private int orientation = -1;

    public MovieDetail(String url) {
        Uri uri = Uri.parse(url);
        movieId = getDecodedStringParam(uri, "movie_id");
        width = parseInteger(getDecodedStringParam(uri, "video_width"));
        height = parseInteger(getDecodedStringParam(uri, "video_height"));
        thumbnailUrl = getDecodedStringParam(uri, "thumbnail_url");
    }

    /** The URL-decoded value of the link's parameter, or null when it has none. */
    public static String getDecodedStringParam(Uri uri, String key) {
        return uri.getQueryParameter(key);
    }

    private static Integer parseInteger(String value) {
        try {
            return value == null ? null : Integer.valueOf(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public String getMovieId() {
        return movieId;
    }

    public Integer getWidth() {
        return width;
    }

    public Integer getHeight() {
        return height;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }
}
