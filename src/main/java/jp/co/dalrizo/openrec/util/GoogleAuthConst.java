package jp.co.dalrizo.openrec.util;

public final class GoogleAuthConst {
    /** Uploading to the user's YouTube channel. */
    public static final String[] SCOPES = {"https://www.googleapis.com/auth/youtube.upload"};

    private GoogleAuthConst() {
    }
}
