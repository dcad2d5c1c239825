package jp.co.dalrizo.openrec.ui;

import android.app.Fragment;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.co.dalrizo.openrec.R;
import jp.co.dalrizo.openrec.hardware.Camera;
import jp.co.dalrizo.openrec.util.MovieParser;

/**
 * REC機能. getCurrentStatusで取得したステータスでstartRec/stopRec/resumeRec/pauseRecを呼んで
 * アクションを起こす。
 * startRec/deleteRec間のリソースの開放忘れに注意
 */
public class RecFragment extends Fragment {

    private static final String TAG = RecFragment.class.getSimpleName();
    private final static String STATE_RECORD_NUMBER = "record_number";
    private final static String STATE_ORIG_FILE_PATH = "orig_file_path";
    private final static String STATE_CURRENT_STATE = "current_state";

    enum Status {
        // アイドル状態
        IDLE,
        // 録画中状態
        RECORDING,
        // ポーズ中状態
        PAUSING
    }

    protected MediaRecorder mRecorder;
    private Status mCurrentStatus = Status.IDLE;

    private boolean isInitializedCamera = false;
    /**
     * 録画回数を記録。resumeRecのタイミングで加算される 記録ファイルを重ねないようにするために必要
     */
    private int mRecordNumber;

    /**
     * startRecの時に送られたfilePath 録画ファイルは録画毎に増えるため、xxx-0.mp4やxxx-1.mp4などがある
     * ここで保持するのは末尾に0がついていないファイルパス
     */
    private String mOrigFilePath;

    public boolean isInitializedCamera() {
        return isInitializedCamera;
    }

    public void setInitializedCamera(boolean isInitializedCamera) {

        Log.d(TAG, "setInitializedCamera" + isInitializedCamera);

        this.isInitializedCamera = isInitializedCamera;

    }

    public RecFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rec, container, false);
        return view;
    }

    @Override
    public void onPause() {
        // 録画中なら録画を停止する
        if (mCurrentStatus == Status.RECORDING) {
            // Order matters. stopRecPre releases the recorder so the segment file is complete,
            // stopRec then merges or renames the files, and stopRecPost returns to IDLE. A PAUSING
            // recording is not finalized here, and its segments stay on disk.
            stopRecPre();
            stopRec();
            stopRecPost();
        }
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_RECORD_NUMBER, mRecordNumber);
        outState.putString(STATE_ORIG_FILE_PATH, mOrigFilePath);
        // Status is an enum and therefore Serializable.
        outState.putSerializable(STATE_CURRENT_STATE, mCurrentStatus);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            mRecordNumber = savedInstanceState.getInt(STATE_RECORD_NUMBER);
            mOrigFilePath = savedInstanceState.getString(STATE_ORIG_FILE_PATH);
            mCurrentStatus = (Status) savedInstanceState.getSerializable(STATE_CURRENT_STATE);
        }
    }

    /**
     * @return 現在の録画機能の状態
     */
    public Status getCurrentStatus() {
        return mCurrentStatus;
    }

    /**
     * 録画開始するメソッド
     *
     * @param filePath ファイルの書き込み先を指定するパス
     * @throws Camera.CameraException
     */
    public void startRec(String filePath) throws Camera.CameraException {
        // A new recording always starts at segment 0, for example "rec.mp4" becomes "rec-0.mp4".
        mRecordNumber = 0;
        mOrigFilePath = filePath;
        startRecInternal(getFilePath(mOrigFilePath, mRecordNumber));
        // The status changes only if starting succeeded. A thrown exception leaves the previous
        // status.
        mCurrentStatus = Status.RECORDING;
    }

    /**
     * 録画停止Pre処理
     *
     * @return 録画停止時にエラーがおきた場合やレコーダーがない場合はfalse
     */
    public boolean stopRecPre() {
        boolean ret = true;
        if (mRecorder != null) {
            try {
                // MediaRecorder.stop() throws RuntimeException when no valid data was recorded.
                // finally releases the recorder either way.
                mRecorder.stop();
            } catch (RuntimeException re) {
                re.printStackTrace();
                ret = false;
            } finally {
                mRecorder.reset();
                mRecorder.release();
                mRecorder = null;
            }
        } else {
            ret = false;
        }
        return ret;
    }

    /**
     * 録画停止メインメソッド
     */
    public void stopRec() {
        // A fragment that never started, as one left from before the activity was made anew, has
        // nothing to stop.
        if (mOrigFilePath == null) {
            return;
        }
        // A single segment is renamed to the original path. Several segments are concatenated into
        // it and then removed.
        if (mRecordNumber == 0) {
            renameToOrigin(getFilePath(mOrigFilePath, mRecordNumber));
        } else {
            List<String> inputFiles = new ArrayList<>();
            // Inclusive bound: mRecordNumber 2 means segments 0, 1 and 2.
            for (int i = 0; i <= mRecordNumber; i++) {
                inputFiles.add(getFilePath(mOrigFilePath, i));
            }
            MovieParser.concat(inputFiles, mOrigFilePath);

            // いらないファイルを消す
            for (String file : inputFiles) {
                new File(file).delete();
            }
        }
    }

    /**
     * 録画停止Post処理
     */
    public void stopRecPost() {
        mCurrentStatus = Status.IDLE;
    }

    /**
     * 録画中に録画を一時停止するメソッド
     */
    public void pauseRec() {
        // The status is set before the recorder is stopped. A stop that fails, as right after a
        // start with no data yet, still resets and releases the recorder.
        mCurrentStatus = Status.PAUSING;
        if (mRecorder != null) {
            try {
                mRecorder.stop();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            mRecorder.reset();
            mRecorder.release();
            mRecorder = null;
        }
    }

    /**
     * 一時停止から録画を再開するメソッド
     *
     * @throws Camera.CameraException
     */
    public void resumeRec() throws Camera.CameraException {
        // The new segment takes the next number, so it does not overwrite the previous one; the
        // number counts it only once it has started.
        startRecInternal(getFilePath(mOrigFilePath, mRecordNumber + 1));
        mRecordNumber++;
        mCurrentStatus = Status.RECORDING;
    }

    /**
     * 録画ファイルを削除するメソッド
     */
    public void deleteRec() {
        if (mOrigFilePath != null) {
            // Deletes every segment and the merged file.
            for (int i = 0; i < mRecordNumber + 1; i++) {
                File file = new File(getFilePath(mOrigFilePath, i));
                file.delete();
            }
            File origFile = new File(mOrigFilePath);
            origFile.delete();
        }
    }

    /**
     * 録画機能の内部処理
     *
     * @param filePath 録画ファイルの書き込み先を指定する
     * @throws Camera.CameraException
     */
    protected void startRecInternal(String filePath) throws Camera.CameraException {
        try {
            // Records microphone audio only, as AAC in an MPEG-4 container. No video source is set
            // here.
            mRecorder = new MediaRecorder();

            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mRecorder.setOutputFile(filePath);

            try {
                mRecorder.prepare();
            } catch (IllegalStateException e) {
                Log.e(TAG, e.getMessage());
                throw new Camera.CameraException(e);
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
                throw new Camera.CameraException(e);
            }

            mRecorder.start();
        } catch (Camera.CameraException ce) {
            // A recorder that failed to prepare lets go of the microphone.
            mRecorder.release();
            mRecorder = null;
            throw ce;
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

    /**
     * @param fileName ファイル名
     * @param number 連番
     * @return 末尾にナンバリングされたファイルパス(xxx-1.mp4など)
     */
    protected static String getFilePath(String fileName, int number) {
        // The number goes before the extension. For example, "/s/rec.mp4" with 1 gives
        // "/s/rec-1.mp4", and "/a.b/rec.mp4" gives "/a.b/rec-1.mp4".
        int dot = fileName.lastIndexOf('.');
        return fileName.substring(0, dot) + "-" + number + fileName.substring(dot);
    }

    /**
     * 末尾の-0を取ったファイル名に変更する
     */
    private static void renameToOrigin(String fileName) {
        String bef = fileName;
        // Removes the "-0" before the extension, for example "/s/rec-0.mp4" becomes "/s/rec.mp4"
        // and "/s/2016-05-01-0.mp4" becomes "/s/2016-05-01.mp4". The result of renameTo is
        // ignored.
        int number = fileName.lastIndexOf("-0.");
        String af = fileName.substring(0, number) + fileName.substring(number + 2);
        File fileA = new File(bef);
        File fileB = new File(af);
        fileA.renameTo(fileB);
    }
}
