package jp.co.dalrizo.openrec.util;

/**
 * The game's Niconico client, set by the post screen from Openrec.setNiconicoInfo.
 */
public final class NiconicoConstants {
    public static String CLIENT_ID = "";
    public static String CLIENT_SECRET = "";
    /** The OAuth redirect (callback) URL. */
    public static String AUTHCODE_URL = "";
    /** Niconico's OAuth and upload hosts: the real ones unless the settings name others. */
    public static final String OAUTH_URL = System.getProperty("openrec.niconico.oauthUrl", "https://oauth.nicovideo.jp/oauth2/");
    public static final String UPLOAD_URL = System.getProperty("openrec.niconico.uploadUrl", "https://tool-upload.smilevideo.jp/");

    private NiconicoConstants() {
    }
}
