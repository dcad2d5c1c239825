package unnamed;

/**
 * Runs the start notice and the encoder start off the calling thread, for auto start.
 */
final class RecordWorker implements Runnable {
    private final OpenRecManager manager;

    RecordWorker(OpenRecManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.notifyRecordingStarted(SdkConfig.recordingActive);
    }
}
