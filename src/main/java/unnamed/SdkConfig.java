package unnamed;

/**
 * Static settings that the Openrec facade and the manager read and write. The encoder settings
 * can be changed before initActivity.
 */
public final class SdkConfig {
    /** The game's developer key, sent to the screens and the app's server. */
    public static String devKey = "";
    /** 3 when the Unity bridge is found, 2 for a native game. */
    public static int bridgeMode = 2;
    public static boolean debug = false;
    public static boolean useCriAudio = false;
    public static boolean needRecordAudio = false;
    public static String s3AccessKey = "";
    public static String s3SecretKey = "";
    public static String whiteBlackListBaseUrl = "";
    public static int frameRate = 30;
    public static int bitRate = 4000000;
    /** Seconds between key frames. */
    public static int keyFrame = 1;
    public static int skipFirstFrameCount = 0;

    private SdkConfig() {
    }
}
