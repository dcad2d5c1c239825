package jp.co.dalrizo.openrec.util;

/**
 * The game's Niconico client, set by the post screen from Openrec.setNiconicoInfo.
 */
public final class NiconicoConstants {
    public static String CLIENT_ID = "";
    public static String CLIENT_SECRET = "";
    /** The OAuth redirect (callback) URL. */
    public static String AUTHCODE_URL = "";

    private NiconicoConstants() {
    }
}
