/*
 * Declares static native entry points for display and framebuffer drawing, recording start and
 * stop, face-camera setting and UI visibility events, and upload progress. Both native libraries
 * load in the class initializer.
 */
package jp.co.dalrizo.openrec;

public class NativeInterface {
    public static native void BeginDispDraw();

    public static native boolean DispToFBO();

    public static native boolean FboToDisp();

    public static native boolean Init(int x, int y, int width, int height, int mode);

    public static native void Release();

    public static native void recxFaceCameraSettingHidden(int needRecordFaceCamera);

    public static native void recxFaceCameraSettingShown();

    public static native void recxHidden();

    public static native void recxRecordingStarted();

    public static native void recxRecordingStopped();

    public static native void recxShown();

    public static native void videoFinishedUploading(String videoId, int videoType, boolean success);

    public static native void videoUploadProgressed(String videoId, int videoType, float progress);

    public static native void videoWillUpload(String videoId, int videoType);

    static {
        // Loading runs when the class is first used, so the first call to any method here fails
        // with UnsatisfiedLinkError if either library cannot be found.
        System.loadLibrary("NativeFBO");
        System.loadLibrary("OPENREC");
    }
}
