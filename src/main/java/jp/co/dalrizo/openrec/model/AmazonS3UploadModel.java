/*
 * Uploads one file to an S3 bucket through a TransferManager and blocks the calling thread until
 * the transfer ends. The constructor builds one progress listener that sets mStatus and
 * mUploadResult on completion or failure. upload resets the result, sends the request with that
 * listener, then polls the Upload until it is done and a result is set, reporting rescaled
 * progress for movie-bucket uploads as it goes.
 */
package jp.co.dalrizo.openrec.model;

import jp.co.dalrizo.openrec.VideoType;
import android.content.Context;

import com.amazonaws.event.ProgressEvent;
import com.amazonaws.event.ProgressListener;
import com.amazonaws.mobileconnectors.s3.transfermanager.TransferManager;
import com.amazonaws.mobileconnectors.s3.transfermanager.TransferManagerConfiguration;
import com.amazonaws.mobileconnectors.s3.transfermanager.Upload;
import com.amazonaws.services.s3.model.PutObjectRequest;

import java.io.File;
import java.lang.reflect.Field;

import jp.co.dalrizo.openrec.service.AmazonS3NetworkService.Mode;
import jp.co.dalrizo.openrec.util.AmazonS3Constants;
import jp.co.dalrizo.openrec.util.Connectivity;
import jp.co.dalrizo.openrec.util.LogUtils;
import jp.co.dalrizo.openrec.util.RequestUtils;

public class AmazonS3UploadModel extends AmazonS3TransferModel{
    private final static String TAG = "AmazonS3UploadModel";

    private ProgressListener mListener;
    private Status mStatus;
    private TransferManager mManager;
    private Context mContext;

    // 映像のアップロードかを判別
    private boolean mIsMovie = false;

    // 録画のMode
    private Mode mMode;

    // 録画を一意に判別するためのユニークキー
    private String mMovieId;

    // 進捗率を算出した結果を代入
    private float mTransferredPercent;
    /**
     * Percent at the last progress notification; compared with mTransferredPercent to throttle
     * notifications.
     */
    private float mLastTransferredPercent;

    // アップロード時間
    long start;

    // 結果
    public final static int RESULT_NONE = -1;
    public final static int RESULT_SUCCESS = 1;
    public final static int RESULT_FAILED = 0;
    private int mUploadResult = -1;


    public AmazonS3UploadModel(final Context context, TransferManager manager, Mode mode, String movieId){
        super(context, manager);
        mContext = context;
        mManager = manager;
        mStatus = Status.IN_PROGRESS;
        mMode = mode;
        mMovieId = movieId;



        // Created once and reused by every upload call, so events from any request it is attached
        // to write the same fields.
        mListener = new ProgressListener() {
            @Override
            public void progressChanged(ProgressEvent progressEvent) {
                if ( progressEvent.getEventCode() == ProgressEvent.COMPLETED_EVENT_CODE ) {
                    // アップロード完了の通知がきた場合
                    mStatus = Status.COMPLETED;

                    // アップロード時間計算
                    long end = System.currentTimeMillis();
                    long interval = end - start;

                    LogUtils.LOGD(TAG, interval + "ミリ秒");
                    LogUtils.LOGD(TAG, "succeed");
                    mUploadResult = RESULT_SUCCESS;


                } else if ( progressEvent.getEventCode() == ProgressEvent.FAILED_EVENT_CODE ) {
                    // 失敗の通知がきた場合
                    LogUtils.LOGD(TAG, "failed");
                    mStatus = Status.FAILED;
                    mUploadResult = RESULT_FAILED;
                }

            }
        };
    }


    // ファイルの種類のバケット名、パス、アップロード時のファイルパスを引数に
    public int upload(String bucketName, String filePath, String uploadKey){

        mTransferredPercent = 0;
        mLastTransferredPercent = 0;
        // Resetting the result makes the loop below wait for this upload's own event rather than
        // exit on a previous call's result.
        mUploadResult = RESULT_NONE;

        // 動画のバケットと一致したら進捗を通知する対象とする
        if(bucketName.equals(AmazonS3Constants.MOVIE_BUCKET)){
            mIsMovie = true;
        } else{
            mIsMovie = false;
        }

        File file = new File(filePath);
        PutObjectRequest por = new PutObjectRequest(bucketName, uploadKey, file);
        // The listener goes on the request, so it hears the transfer's end however soon that comes.
        por.setGeneralProgressListener(mListener);

        TransferManager tm = getTransferManager();

        TransferManagerConfiguration configuration = new TransferManagerConfiguration();
        if (Connectivity.isConnectedWifi(mContext)) {
            LogUtils.LOGD(TAG, "Wifi connected set setMinimumUploadPartSize 5mb");
            configuration.setMinimumUploadPartSize(5242880L);
        } else {
            LogUtils.LOGD(TAG, "4G connected set setMinimumUploadPartSize 50kb");
            try {
                Field f = TransferManagerConfiguration.class.getDeclaredField("DEFAULT_MINIMUM_UPLOAD_PART_SIZE");
                f.setAccessible(true);
                f.set(this , new Integer(51200));
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            configuration.setMinimumUploadPartSize(51200L);
        }

        configuration.setMinimumUploadPartSize(5242880L);
        tm.setConfiguration(configuration);
        // Set just before the upload starts so the listener's completion log measures the
        // transfer.
        start = System.currentTimeMillis();

        if(mStatus == Status.IN_PROGRESS){
            LogUtils.LOGD(TAG, "in_progress");
        }
        Upload upload = null;
        try {
            // Any exception here is logged, marks the result failed and leaves upload null.
            upload = tm.upload(por);
        } catch (Exception e) {
            LogUtils.LOGD(TAG, "upload failed... trapping exception");
            e.printStackTrace();
            mUploadResult = RESULT_FAILED;
        }
        // If tm.upload threw, RESULT_FAILED is returned at once.
        if (upload == null) {
            return mUploadResult;
        }

        // Polls continuously until the Upload reports done and the listener has set a result; both
        // are required, since either may come first.
        while (true) {

            if(upload.isDone() && mUploadResult != RESULT_NONE){
                break;
            }
            // 映像のアップロード中は、進捗率が1%を超えて進むごとに通知する
            if(mIsMovie){
                mTransferredPercent = (float)upload.getProgress().getPercentTransferred();


                // The previous value is updated only when a notification is sent, so this is the
                // change since the last notification. Each rise of more than one point is
                // reported.
                if (mTransferredPercent - mLastTransferredPercent > 1) {
                    // Example: last 0, now 1.5 sends a notification and last becomes 1.5; 2.3 is
                    // only 0.8 above and is skipped; 2.6 is 1.1 above and is sent.
                    float calcPercent = 0;

                    // Rescales 0-100 into a mode band: FACE or VOICE map to 24-49 (40% gives 34),
                    // GAME to 49-99 (40% gives 69); any other mode reports 0.
                    if(mMode == Mode.FACE || mMode == Mode.VOICE){

                        // FaceまたはVoiceの場合、24%-49%まで。調整範囲0-25の範囲をtransferredPercentから算出。
                        calcPercent = (mTransferredPercent/4) + 24;

                    } else if (mMode == Mode.GAME){

                        // Gameの場合、transferredPercentを2で割った結果を出して出力。
                        calcPercent = (mTransferredPercent / 2) + 49;

                    }
                    RequestUtils.onVideoUploadProgressed(mMovieId ,VideoType.OPENREC, calcPercent);
                    mLastTransferredPercent = mTransferredPercent;
                }
            }
        }

        // Returns RESULT_SUCCESS or RESULT_FAILED as set by the listener once the loop exits.
        return mUploadResult;

    }




}
