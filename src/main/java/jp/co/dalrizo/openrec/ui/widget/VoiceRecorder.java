/*
 * Records microphone audio as AAC in an MPEG-4 file: startRec builds and starts a new
 * MediaRecorder, and stopRec stops and releases it.
 */
package jp.co.dalrizo.openrec.ui.widget;

import android.media.MediaRecorder;

import jp.co.dalrizo.openrec.util.LogUtils;

public class VoiceRecorder {
    private static final String TAG = VoiceRecorder.class.getSimpleName();

    private MediaRecorder mRecorder = null;

    public void startRec(String path) throws Exception {
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mRecorder.setOutputFile(path);

        try {
            mRecorder.prepare();
        } catch (Throwable t) {
            LogUtils.LOGE(TAG, t.getMessage());
            throw new RuntimeException(t);
        }

        mRecorder.start();
    }

    public boolean stopRec() {
        // Returns true only when stop succeeded. The recorder is reset and released either way, so
        // a second stopRec returns false until the next startRec.
        boolean ret = false;

        if (mRecorder != null) {
            try {
                mRecorder.stop();
                ret = true;
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                mRecorder.reset();
                mRecorder.release();
                mRecorder = null;
            }
        }

        return ret;
    }
}
