package unnamed;

/**
 * Runs the start notice and the encoder start off the calling thread, when the face camera records.
 */
final class RecordWorker implements Runnable {
    private final OpenRecManager manager;

    RecordWorker(OpenRecManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.notifyRecordingStarted(SdkConfig.needRecordAudio);
    }
}
