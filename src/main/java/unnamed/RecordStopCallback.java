package unnamed;

import jp.co.dalrizo.openrec.NativeInterface;

/**
 * Run by the encoder once the recording is closed: tells the game that recording stopped,
 * through Unity's RecxRecordingStopped in bridge mode 3, else through the native interface.
 */
public final class RecordStopCallback implements Runnable {
    private final OpenRecManager manager;

    RecordStopCallback(OpenRecManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        if (SdkConfig.bridgeMode == 3) {
            manager.notifyRecordingState(false);
        } else {
            NativeInterface.recxRecordingStopped();
        }
    }
}
