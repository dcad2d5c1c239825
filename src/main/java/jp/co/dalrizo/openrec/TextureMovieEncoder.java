/*
 * Records the game's frames and PCM into one MP4. startRecording opens the muxer and an H.264
 * encoder fed through an input Surface. startDraw and stopDraw bracket each game frame and copy it
 * from an FBO onto that Surface, through an EGL surface that shares the game's context.
 * writeAudioSamples feeds an AAC encoder created on first sound, and drain moves encoded output
 * into the muxer. Every public method runs under one lock, and timestamps come from nowUs, which
 * leaves out paused time.
 */
package jp.co.dalrizo.openrec;

import android.app.Activity;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.util.DisplayMetrics;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

import unnamed.Logger;
import unnamed.OpenRecManager;
import unnamed.RecorderConfig;
import unnamed.SdkConfig;

/**
 * The recorder: H.264 video of the frames the game draws between startDraw and stopDraw, taken
 * through NativeInterface's FBO calls, and AAC audio of the game's PCM, muxed into an MP4 at the
 * manager's export path.
 */
public class TextureMovieEncoder {
    private static final String VIDEO_MIME = "video/avc";
    private static final String AUDIO_MIME = "audio/mp4a-latm";
    private static final int AUDIO_BIT_RATE = 128000;
    /**
     * Ten milliseconds: how long to wait for a free audio input buffer, and for each output poll
     * at end of stream.
     */
    private static final long TIMEOUT_US = 10000L;
    /**
     * At end of stream, drain gives up after this many empty 10 ms polls, about 100 ms in all.
     */
    private static final int EOS_TRIES = 10;
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    private final OpenRecManager manager;
    private final Object lock = new Object();
    private int width;
    private int height;
    private int viewX;
    private int viewY;
    private int viewWidth;
    private int viewHeight;
    /**
     * True once NativeInterface.Init succeeded for the current viewport; resetViewport clears it
     * so the next startDraw runs Init again.
     */
    private boolean fboReady;
    /**
     * Set only after BeginDispDraw ran, so stopDraw copies a frame only when its start was
     * grabbed.
     */
    private boolean frameBegun;
    private boolean recording;
    private boolean paused;
    private MediaMuxer muxer;
    private MediaCodec videoEncoder;
    private MediaCodec audioEncoder;
    /**
     * Both tracks stay -1 until their encoder reports its output format; the muxer starts only
     * when neither is -1.
     */
    private int videoTrack = -1;
    private int audioTrack = -1;
    private boolean muxerStarted;
    private Surface inputSurface;
    private EGLDisplay eglDisplay;
    private EGLContext eglContext;
    private EGLSurface encoderSurface;
    /**
     * Time zero of the recording; nowUs subtracts this and pausedNs.
     */
    private long startNs;
    private long pauseStartNs;
    private long pausedNs;
    /**
     * Last audio timestamp in microseconds; -1 means no chunk yet in this recording.
     */
    private long lastAudioUs = -1;
    /**
     * Counts frames that reached the FBO, compared with SdkConfig.skipFirstFrameCount to drop the
     * first ones.
     */
    private int frameCount;

    public TextureMovieEncoder(Activity activity, OpenRecManager manager) {
        this.manager = manager;
        // By default both the output size and the grabbed rectangle are the whole display in
        // pixels.
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        this.width = metrics.widthPixels;
        this.height = metrics.heightPixels;
        this.viewWidth = this.width;
        this.viewHeight = this.height;
    }

    public boolean isRecording() {
        // Read under the lock so a change made by startRecording or release on another thread is
        // seen.
        synchronized (lock) {
            return recording;
        }
    }

    public boolean isPaused() {
        synchronized (lock) {
            return paused;
        }
    }

    /** The output size of the next recording (setOutPutVideoSize). */
    public void resetFrameSize(int width, int height) {
        synchronized (lock) {
            // The video format is built in startRecording, so a running recording keeps its old
            // size.
            this.width = width;
            this.height = height;
        }
    }

    /** The part of the game's view that is grabbed (setGameViewRect). */
    public void resetViewport(int x, int y, int width, int height) {
        synchronized (lock) {
            viewX = x;
            viewY = y;
            viewWidth = width;
            viewHeight = height;
            // Forces startDraw to call Init again with the new rectangle.
            fboReady = false;
        }
    }

    /**
     * Opens the video encoder and the muxer at the current export path; the audio encoder waits for
     * the recording's first sound (audioReady).
     */
    public void startRecording() {
        synchronized (lock) {
            if (recording) {
                return;
            }
            // The MP4 is written where the manager says.
            String path = manager.prepareExportPath();
            try {
                muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                // H.264 wants even sizes.
                MediaFormat videoFormat = MediaFormat.createVideoFormat(VIDEO_MIME, width & ~1, height & ~1);
                // Rounding with & ~1 turns 1081x2341 into 1080x2340. The surface colour format
                // means frames arrive through inputSurface, not byte buffers.
                videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
                videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, SdkConfig.bitRate);
                videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, SdkConfig.frameRate);
                videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, SdkConfig.keyFrame);
                videoEncoder = MediaCodec.createEncoderByType(VIDEO_MIME);
                videoEncoder.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                // MediaCodec allows createInputSurface only between configure and start.
                inputSurface = videoEncoder.createInputSurface();
                videoEncoder.start();
            } catch (IOException | RuntimeException e) {
                // Whatever was opened so far is freed and recording stays false.
                Logger.log("recording can't start : " + e);
                release();
                return;
            }
            recording = true;
            paused = false;
            frameCount = 0;
            pausedNs = 0;
            lastAudioUs = -1;
            // Taken last, so time zero is when the encoder is ready.
            startNs = System.nanoTime();
        }
    }

    /** Pauses the recording (Openrec.pauseRecording). */
    public void pause() {
        synchronized (lock) {
            // A second pause is ignored, so pauseStartNs keeps the first pause's time.
            if (recording && !paused) {
                paused = true;
                pauseStartNs = System.nanoTime();
            }
        }
    }

    /** Resumes the recording (Openrec.resumeRecording); the paused time is left out. */
    public void resume() {
        synchronized (lock) {
            if (recording && paused) {
                paused = false;
                // Paused from 5.0 s to 7.0 s adds 2 s here, so a frame at 7.1 s of wall time is
                // stamped 5.1 s.
                pausedNs += System.nanoTime() - pauseStartNs;
            }
        }
    }

    /** Begins a frame (Openrec.startDraw): the game's drawing is grabbed from here. */
    public void startDraw() {
        synchronized (lock) {
            if (!recording || paused) {
                return;
            }
            if (!fboReady) {
                // Init is tried on every startDraw until it succeeds, with the grabbed rectangle
                // and SdkConfig.bridgeMode.
                fboReady = NativeInterface.Init(viewX, viewY, viewWidth, viewHeight, SdkConfig.bridgeMode);
            }
            if (fboReady) {
                NativeInterface.BeginDispDraw();
                frameBegun = true;
            }
        }
    }

    /**
     * Ends a frame (Openrec.stopDraw): the drawn frame goes into the FBO and from there onto the
     * encoder's surface, after the first SdkConfig.skipFirstFrameCount frames.
     */
    public void stopDraw() {
        synchronized (lock) {
            if (!frameBegun) {
                return;
            }
            frameBegun = false;
            // frameBegun was cleared first, so a pause between startDraw and stopDraw still closes
            // the pair.
            if (!recording || paused || !NativeInterface.DispToFBO()) {
                return;
            }
            // Post-increment: with a skip count of 1, frame 0 is dropped and frames from 1 on are
            // encoded.
            if (frameCount++ < SdkConfig.skipFirstFrameCount) {
                return;
            }
            // The encoder's EGL surface is made on the first frame that is kept, from the context
            // current on this thread.
            if (encoderSurface != null || createEncoderSurface()) {
                // The game's surfaces are saved and restored after the copy, so its next drawing
                // goes to its own surface again.
                EGLSurface draw = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
                EGLSurface read = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
                EGL14.eglMakeCurrent(eglDisplay, encoderSurface, encoderSurface, eglContext);
                NativeInterface.FboToDisp();
                // eglPresentationTimeANDROID takes nanoseconds, hence the factor of 1000.
                EGLExt.eglPresentationTimeANDROID(eglDisplay, encoderSurface, nowUs() * 1000L);
                EGL14.eglSwapBuffers(eglDisplay, encoderSurface);
                EGL14.eglMakeCurrent(eglDisplay, draw, read, eglContext);
            }
            // Takes whatever output is ready without waiting.
            drain(videoEncoder, true, false);
        }
    }

    /** The game's PCM (writeAudioSamples); dropped while paused or not recording. */
    public void writeAudioSamples(int id, byte[] data, long timestamp) {
        synchronized (lock) {
            if (!recording || paused || !audioReady()) {
                return;
            }
            // A chunk never goes before the last one, so the audio track keeps its order.
            long ptsUs = Math.max(nowUs(), lastAudioUs + 1);
            // Two chunks in the same microsecond get 1000 and 1001.
            lastAudioUs = ptsUs;
            int offset = 0;
            // A chunk larger than one input buffer is split; every part carries the chunk's
            // timestamp.
            while (offset < data.length) {
                int index = audioEncoder.dequeueInputBuffer(TIMEOUT_US);
                // With no free input buffer, draining output lets the codec free one; the loop
                // then tries again.
                if (index < 0) {
                    drain(audioEncoder, false, false);
                    continue;
                }
                ByteBuffer buffer = audioEncoder.getInputBuffer(index);
                buffer.clear();
                int size = Math.min(buffer.remaining(), data.length - offset);
                buffer.put(data, offset, size);
                audioEncoder.queueInputBuffer(index, 0, size, ptsUs, 0);
                offset += size;
                drain(audioEncoder, false, false);
            }
        }
    }

    /** Closes the MP4 and then runs the callback, which tells the game. */
    public void stop(Runnable onStopped) {
        synchronized (lock) {
            if (recording) {
                // A recording without sound still gets its audio track.
                if (audioReady()) {
                    // One empty buffer marks end of stream; if none is free within 10 ms, drain
                    // still stops after EOS_TRIES empty polls.
                    int index = audioEncoder.dequeueInputBuffer(TIMEOUT_US);
                    if (index >= 0) {
                        audioEncoder.queueInputBuffer(index, 0, 0, Math.max(nowUs(), lastAudioUs + 1), MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    }
                    drain(audioEncoder, false, true);
                }
                if (inputSurface != null) {
                    // Surface input ends through signalEndOfInputStream, not through an input
                    // buffer.
                    videoEncoder.signalEndOfInputStream();
                }
                drain(videoEncoder, true, true);
                if (fboReady) {
                    NativeInterface.Release();
                    fboReady = false;
                }
            }
            // Runs even when not recording, so anything a failed start left open is freed.
            release();
        }
        // Outside the lock, so the callback can call back into this encoder.
        onStopped.run();
    }

    /**
     * The audio encoder, set up when the recording's first sound arrives, from the rate and channel
     * count in the recorder's config then (a CRI game's first frame sets them); false when it can't.
     */
    private boolean audioReady() {
        // Made once per recording, since release sets it to null; if it fails, the next chunk
        // tries again.
        if (audioEncoder == null) {
            try {
                RecorderConfig config = RecorderConfig.getInstance();
                MediaFormat audioFormat = MediaFormat.createAudioFormat(AUDIO_MIME, config.getSampleRate(), config.getChannelCount());
                audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, AUDIO_BIT_RATE);
                MediaCodec encoder = MediaCodec.createEncoderByType(AUDIO_MIME);
                encoder.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                encoder.start();
                audioEncoder = encoder;
            } catch (IOException | RuntimeException e) {
                Logger.log("audio can't start : " + e);
                return false;
            }
        }
        return true;
    }

    private long nowUs() {
        // Start at 1 s, 2 s paused in all, now at 10 s: 7,000,000 µs.
        return (System.nanoTime() - startNs - pausedNs) / 1000L;
    }

    private boolean createEncoderSurface() {
        // Without an input surface it fails, and stopDraw tries again on the next kept frame.
        if (inputSurface == null) {
            return false;
        }
        // stopDraw makes the encoder surface current with this same context.
        eglContext = EGL14.eglGetCurrentContext();
        if (eglContext == null || eglContext.equals(EGL14.EGL_NO_CONTEXT)) {
            return false;
        }
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] attributes = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // Asks for one RGB888 ES2 config with EGL_RECORDABLE_ANDROID set; fails when none matches.
        if (!EGL14.eglChooseConfig(eglDisplay, attributes, 0, configs, 0, 1, count, 0) || count[0] == 0) {
            return false;
        }
        encoderSurface = EGL14.eglCreateWindowSurface(eglDisplay, configs[0], inputSurface, new int[]{EGL14.EGL_NONE}, 0);
        return encoderSurface != null && !encoderSurface.equals(EGL14.EGL_NO_SURFACE);
    }

    /**
     * Moves the encoder's output into the muxer. The muxer starts once both tracks have their
     * formats; output before that is dropped. At the end of stream it waits for the last buffer.
     */
    private void drain(MediaCodec codec, boolean video, boolean endOfStream) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int idle = 0;
        while (true) {
            // Outside end of stream each poll returns at once; at end of stream it waits up to
            // TIMEOUT_US.
            int index = codec.dequeueOutputBuffer(info, endOfStream ? TIMEOUT_US : 0L);
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // Each encoder reports its format once per recording, so each track is added once.
                int track = muxer.addTrack(codec.getOutputFormat());
                if (video) {
                    videoTrack = track;
                } else {
                    audioTrack = track;
                }
                if (videoTrack >= 0 && audioTrack >= 0) {
                    muxer.start();
                    muxerStarted = true;
                }
            } else if (index >= 0) {
                ByteBuffer data = codec.getOutputBuffer(index);
                // Codec-config buffers are skipped, since the track's format from addTrack holds
                // that data.
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0 && muxerStarted) {
                    data.position(info.offset);
                    data.limit(info.offset + info.size);
                    muxer.writeSampleData(video ? videoTrack : audioTrack, data, info);
                }
                // Every buffer goes back to the codec, dropped or written, so the codec can reuse
                // it.
                codec.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            } else if (index == MediaCodec.INFO_TRY_AGAIN_LATER && (!endOfStream || ++idle >= EOS_TRIES)) {
                return;
            }
        }
    }

    private void release() {
        // The EGL surface goes before the Surface it wraps, and the codecs before the muxer.
        if (encoderSurface != null) {
            EGL14.eglDestroySurface(eglDisplay, encoderSurface);
            encoderSurface = null;
        }
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
        for (MediaCodec codec : new MediaCodec[]{audioEncoder, videoEncoder}) {
            if (codec != null) {
                try {
                    codec.stop();
                } catch (IllegalStateException e) {
                    // stop throws on a codec in the wrong state; it is logged and release still
                    // runs.
                    Logger.log("encoder stop : " + e);
                }
                codec.release();
            }
        }
        audioEncoder = null;
        videoEncoder = null;
        if (muxer != null) {
            try {
                if (muxerStarted) {
                    // A muxer that never started isn't stopped; an IllegalStateException from stop
                    // is logged and release still runs.
                    muxer.stop();
                }
            } catch (IllegalStateException e) {
                Logger.log("muxer stop : " + e);
            }
            muxer.release();
            muxer = null;
        }
        muxerStarted = false;
        videoTrack = -1;
        audioTrack = -1;
        recording = false;
        paused = false;
    }
}
