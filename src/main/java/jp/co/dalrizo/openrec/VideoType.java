package jp.co.dalrizo.openrec;

/**
 * The int value, not the name, is what the host app's upload callbacks receive.
 */
public enum VideoType {
    OPENREC(1),
    YOUTUBE(2),
    NICONICO(3);

    private final int intValue;

    VideoType(int intValue) {
        this.intValue = intValue;
    }

    public int getIntValue() {
        return intValue;
    }

    /**
     * The type with this int value, or null when none has it.
     */
    public static VideoType valueOf(int intValue) {
        for (VideoType type : values()) {
            if (type.intValue == intValue) {
                return type;
            }
        }
        return null;
    }
}
