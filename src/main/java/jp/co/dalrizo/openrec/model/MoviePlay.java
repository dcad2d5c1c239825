package jp.co.dalrizo.openrec.model;

/**
 * What the player gets from mobile_api/android_movie_play/{id}: where the movie streams from,
 * and its cool count and whether this user has cooled it ("media_url", "cool_num", "cooled").
 */
public class MoviePlay {
    private String mediaUrl;
    private long coolNum;
    private boolean cooled;

    public String getMediaUrl() {
        return mediaUrl;
    }

    public long getCoolNum() {
        return coolNum;
    }

    public boolean isCooled() {
        return cooled;
    }
}
