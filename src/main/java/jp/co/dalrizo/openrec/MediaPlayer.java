/*
 * Extends the platform player so that, while the platform plays a file, a second thread decodes
 * the same audio track with MediaExtractor and MediaCodec and hands raw sample buffers to a
 * listener, paced to the platform's playback position. setDataSource opens the same source for
 * both the platform and the extractor. prepare or prepareAsync then configures the decoder and
 * starts the thread running run(), waiting until that thread reports it is decoding. The two
 * threads share the flags below through the lock object: start() wakes the thread, seekTo flags a
 * flush, and stop() and release() request an end and wait for decodeFinished before touching the
 * codec. Calls must come in the order setDataSource, prepare, start.
 */
package jp.co.dalrizo.openrec;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;

import unnamed.RecorderConfig;

public class MediaPlayer extends android.media.MediaPlayer implements Runnable {
    public static String LOG_TAG = MediaPlayer.class.getSimpleName();
    private MediaCodec codec;
    private boolean decodeFinished = false;
    private boolean decoding = false;
    private MediaExtractor extractor = new MediaExtractor();
    /**
     * Guards the shared flags, and carries every wait and notify between the caller thread and the
     * decode thread.
     */
    private Object lock = new Object();
    private int sampleRate;
    private OnMediaPlayerSampleDataListener sampleDataListener = null;
    private OnMediaPlayerStateListener stateListener = null;
    private boolean stopRequested = false;
    private boolean inputEnded = false;
    private boolean seekRequested = false;
    private int channelCount = 0;
    private int audioTrackIndex = -1;
    /**
     * Presentation time, in milliseconds, of the last decoded output buffer; run() compares it
     * with the platform position to decide whether to decode more.
     */
    private long lastSampleTimeMs = 0;

    public MediaPlayer() {
        RecorderConfig.registerPlayer(this);
    }

    @Override
    public void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
        // Both the platform player and the extractor read the same descriptor range, so the
        // decoded samples come from the file being played.
        super.setDataSource(fd, offset, length);
        this.extractor.setDataSource(fd, offset, length);
        int trackCount = this.extractor.getTrackCount();
        int audioTrack = -1;
        for (int i = 0; i < trackCount; i++) {
            MediaFormat format = this.extractor.getTrackFormat(i);
            // Every audio track is selected on the extractor, and the index kept is the last one
            // found; a file with no audio track throws.
            if (format.getString("mime").startsWith("audio")) {
                this.extractor.selectTrack(i);
                audioTrack = i;
            }
        }
        this.audioTrackIndex = audioTrack;
        if (this.audioTrackIndex == -1) {
            throw new IllegalStateException("Invalid audio");
        }
    }

    @Override
    public void prepareAsync() {
        super.prepareAsync();
        startDecoder();
    }

    @Override
    public void prepare() throws IOException {
        super.prepare();
        startDecoder();
    }

    private void startDecoder() {
        try {
            while (!this.decoding) {
                MediaFormat format = this.extractor.getTrackFormat(this.audioTrackIndex);
                this.codec = MediaCodec.createDecoderByType(format.getString("mime"));
                this.codec.configure(format, null, null, 0);
                this.codec.start();
                // The sample rate and channel count come from the track format; channelCount is
                // later used to turn a byte count into a frame count.
                this.sampleRate = format.getInteger("sample-rate");
                this.channelCount = format.getInteger("channel-count");
                this.stopRequested = false;
                // A new decode starts from a clean state, as does a player prepared again after
                // stop().
                this.decodeFinished = false;
                this.inputEnded = false;
                this.lastSampleTimeMs = 0L;
                // The thread sets decoding under the lock and notifies, so startDecoder returns
                // only once the decode thread is running.
                new Thread(this).start();
                synchronized (this.lock) {
                    try {
                        while (!this.decoding) {
                            this.lock.wait();
                        }
                    } catch (InterruptedException e) {
                    }
                }
            }
        } catch (IOException e) {
            // IOException from createDecoderByType leaves as an undeclared exception, because
            // prepareAsync cannot declare it.
            throw sneakyThrow(e);
        }
    }

    @Override
    public void start() {
        super.start();
        if (this.stateListener != null) {
            this.stateListener.onStart();
        }
        synchronized (this.lock) {
            // Wakes the decode thread, which waits on the lock while the platform player is not
            // playing.
            this.lock.notifyAll();
        }
    }

    @Override
    public void stop() {
        if (this.stateListener != null) {
            this.stateListener.onStop();
        }
        synchronized (this.lock) {
            // The decode thread checks stopRequested; the wait below ends when its finally block
            // sets decodeFinished, and only then is the codec stopped and released.
            this.stopRequested = true;
            this.decoding = false;
            this.lock.notifyAll();
            while (!this.decodeFinished) {
                try {
                    this.lock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (this.codec != null) {
                this.codec.stop();
                this.codec.release();
                this.codec = null;
            }
        }
        super.stop();
    }

    @Override
    public void seekTo(int msec) {
        super.seekTo(msec);
        synchronized (this.lock) {
            // The platform seek takes milliseconds, the extractor microseconds: 2500 ms becomes
            // 2,500,000 µs.
            this.extractor.seekTo(msec * 1000L, MediaExtractor.SEEK_TO_NEXT_SYNC);
            // The decode thread flushes what the decoder holds from the old position and paces
            // from the new one.
            this.seekRequested = true;
        }
    }

    @Override
    public void release() {
        // Like stop(), this wakes the decode thread and waits until it no longer uses the codec.
        synchronized (this.lock) {
            this.stopRequested = true;
            this.decoding = false;
            this.lock.notifyAll();
            // The wait is skipped when no codec exists.
            while (this.codec != null && !this.decodeFinished) {
                try {
                    this.lock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        if (this.codec != null) {
            this.codec.stop();
            this.codec.release();
            this.codec = null;
        }
        this.extractor.release();
        super.release();
    }

    /**
     * Blocks until an input buffer is free (timeout -1). Returns false only when the data has
     * ended and the player is not looping. At the end the extractor is rewound to 0 first.
     * Without looping, the decoder is then told the input has ended and is fed no more, so the
     * decode loop drains it to its end of stream.
     */
    private boolean feedInputBuffer(MediaCodec decoder, MediaExtractor extractor, ByteBuffer[] inputBuffers) {
        if (this.inputEnded) {
            return true;
        }
        int inputBufferIndex = decoder.dequeueInputBuffer(-1L);
        if (inputBufferIndex >= 0) {
            int inputSize = extractor.readSampleData(inputBuffers[inputBufferIndex], 0);
            if (inputSize >= 0) {
                // The sample's presentation time from the extractor, in microseconds, goes with
                // the input so it comes back in BufferInfo on output.
                decoder.queueInputBuffer(inputBufferIndex, 0, inputSize, extractor.getSampleTime(), 0);
                extractor.advance();
            } else {
                extractor.seekTo(0L, MediaExtractor.SEEK_TO_NEXT_SYNC);
                if (!isLooping()) {
                    decoder.queueInputBuffer(inputBufferIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    this.inputEnded = true;
                    return false;
                }
                feedInputBuffer(decoder, extractor, inputBuffers);
            }
        }
        return true;
    }

    @Override
    public void run() {
        try {
            synchronized (this.lock) {
                // Tells startDecoder, which is waiting on the lock, that the thread has started.
                this.decoding = true;
                this.lock.notifyAll();
            }
            // Local references to the codec and extractor are taken once; the loop uses these
            // rather than the fields.
            MediaCodec decoder = this.codec;
            MediaExtractor extractor = this.extractor;
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            ByteBuffer[] inputBuffers = decoder.getInputBuffers();
            ByteBuffer[] outputBuffers = decoder.getOutputBuffers();
            while (!this.stopRequested) {
                synchronized (this.lock) {
                    // While paused, the thread sleeps on the lock until start(), stop() or
                    // release() notifies it; the stop flag is checked after each wake.
                    while (!isPlaying()) {
                        try {
                            this.lock.wait();
                        } catch (InterruptedException e) {
                        }
                        if (this.stopRequested) {
                            break;
                        }
                    }
                    if (this.seekRequested) {
                        this.seekRequested = false;
                        // Drops input and output still queued from before the seek, and lets input
                        // be fed again even if the old position had reached the end.
                        decoder.flush();
                        this.inputEnded = false;
                        this.lastSampleTimeMs = 0L;
                    }
                }
                long playingTime = getCurrentPosition();
                // A position of 0 clears the stored timestamp, so playback from the beginning is
                // not held back by a timestamp from later in the file.
                if (playingTime == 0) {
                    this.lastSampleTimeMs = 0L;
                }
                // Decoding runs only while decoded audio lags the platform: with lastSampleTimeMs
                // 1200 and position 1180 the thread sleeps 5 ms, with position 1210 it decodes one
                // more buffer.
                if (this.lastSampleTimeMs >= playingTime) {
                    try {
                        Thread.sleep(5L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else if (feedInputBuffer(decoder, extractor, inputBuffers)) {
                    // Blocks until the decoder has an output buffer or a status code.
                    int outputBufferIndex = decoder.dequeueOutputBuffer(info, -1L);
                    // After a format change, sampleRate and channelCount keep the track's values.
                    switch (outputBufferIndex) {
                        case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                            outputBuffers = decoder.getOutputBuffers();
                            break;
                        case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                        case MediaCodec.INFO_TRY_AGAIN_LATER:
                            break;
                        default:
                            ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
                            byte[] outputSamples = new byte[info.size];
                            outputBuffer.get(outputSamples);
                            outputBuffer.clear();
                            if (this.sampleDataListener != null) {
                                // Frame count assumes 2 bytes per sample per channel: 4096 bytes
                                // of stereo give 4096 / (2 * 2) = 1024 frames; the position passed
                                // is the platform position at delivery.
                                this.sampleDataListener.onSampleData(this, outputSamples, getCurrentPosition(), outputSamples.length / (this.channelCount * 2), this.channelCount);
                            }
                            // Returns the buffer to the decoder so it can be reused for later
                            // output.
                            decoder.releaseOutputBuffer(outputBufferIndex, true);
                            // Microseconds to milliseconds: 1,234,567 µs becomes 1234 ms.
                            this.lastSampleTimeMs = info.presentationTimeUs / 1000;
                            break;
                    }
                    // end of stream reached
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Also after a codec or extractor error, so stop() and release() do not wait forever.
            synchronized (this.lock) {
                this.decodeFinished = true;
                this.lock.notifyAll();
            }
        }
    }

    /**
     * The listener is set under the lock; run() reads the field on each output buffer, so a
     * listener set during playback takes effect on the next buffer.
     */
    public void setOnSampleDataListener(OnMediaPlayerSampleDataListener listener) {
        synchronized (this.lock) {
            this.sampleDataListener = listener;
        }
    }

    public void setOnStateListener(OnMediaPlayerStateListener listener) {
        synchronized (this.lock) {
            this.stateListener = listener;
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The declared return type lets callers write throw sneakyThrow(e), and the cast to the
        // erased type parameter is not checked at run time.
        throw (T) thrown;
    }

    /**
     * Receives each decoded buffer as raw bytes, the platform position in milliseconds, the frame
     * count and the channel count.
     */
    public interface OnMediaPlayerSampleDataListener {
        void onSampleData(MediaPlayer player, byte[] samples, long position, int frameCount, int channelCount);
    }

    public interface OnMediaPlayerStateListener {
        void onStart();

        void onStop();
    }
}
