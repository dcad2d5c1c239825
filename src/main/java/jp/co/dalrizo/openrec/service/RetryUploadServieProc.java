/*
 * Retries uploads that are still pending in the local database. Each queued intent runs
 * initialize, which goes through every stored upload target, raises its retry count, and sends to
 * S3 only the pieces not yet marked successful: thumbnails, then the sub-video, then the game
 * video. A flag under "db_openrec" in SharedPreferences stops two passes from overlapping; it is
 * reset to WAIT at the end of a pass and again in onDestroy. The per-target file paths live in the
 * mMovie_path, mFacecam_path and mVoice_path fields, so initialize must set them before
 * retryUploadProcedure, convertUploadTargetsData2Entity or sendUploadResultAndRemoveFileRecs reads
 * them.
 */
package jp.co.dalrizo.openrec.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.amazonaws.mobileconnectors.s3.transfermanager.TransferManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import jp.co.dalrizo.openrec.R;
import jp.co.dalrizo.openrec.database.DbManager;
import jp.co.dalrizo.openrec.database.UploadTargetsData;
import jp.co.dalrizo.openrec.model.AmazonS3UploadModel;
import jp.co.dalrizo.openrec.model.MovieEditModel;
import jp.co.dalrizo.openrec.util.AmazonS3Constants;
import jp.co.dalrizo.openrec.util.AmazonS3Util;
import jp.co.dalrizo.openrec.util.Connectivity;
import jp.co.dalrizo.openrec.util.FileUtils;
import jp.co.dalrizo.openrec.util.LogUtils;
import jp.co.dalrizo.openrec.util.RequestUtils;

/**
 * As an IntentService, it hands each intent to onHandleIntent on a single worker thread, one at a
 * time, and stops itself once the queue is empty.
 */
public class RetryUploadServieProc extends IntentService {
    private static final String TAG = "RetryUploadServieProc";

    // アップロードデータを管理するDBマネージャー
    private DbManager mDbManager;

    // リトライデータのリスト
    private ArrayList<UploadTargetsData> mDataList;

    // Amazon S3にアップロードするマネージャー
    private TransferManager mTransferManager;

    /**
     * This key is stored in the "db_openrec" preferences file and holds one of the two states
     * below.
     */
    public static final String RETRY_UPLOADING_STATUS_PREFS_KEY = "openrec_retry_uploading_status";
    public static final int RETRY_UPLOADING_STATE_UPLOADING = 1;
    public static final int RETRY_UPLOADING_STATE_WAIT = 0;

    // アップロードするファイルパス
    String mMovie_path = "";
    /**
     * Set to null unless subvideo_type is 1; sendUploadResultAndRemoveFileRecs reads the null as
     * "no face camera file to delete".
     */
    String mFacecam_path = "";
    /**
     * Set to null unless subvideo_type is 2, for the same reason as mFacecam_path.
     */
    String mVoice_path = "";

    public RetryUploadServieProc() {
        super("RetryUploadServieProc");
    }

    @Override
    public void onCreate() {
        LogUtils.LOGD(TAG, "onCreate");
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // The flag is cleared whenever the service goes away, so a stale UPLOADING value cannot
        // turn away the next started service.
        LogUtils.LOGD(TAG, "onDestroy");
        // RetryUploadServiceのステータスの初期化をしています
        SharedPreferences prefs = getSharedPreferences("db_openrec",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(RETRY_UPLOADING_STATUS_PREFS_KEY, RETRY_UPLOADING_STATE_WAIT);
        editor.apply();

        super.onDestroy();
    }

    @Override
    public void onHandleIntent(Intent intent) {
        LogUtils.LOGD(TAG, "onHandleIntent");

        // The whole retry pass runs synchronously on the worker thread; initialize returns only
        // after every target has been handled or skipped.
        initialize();
    }

    /**
     * syncronizedメソッドで、initailizeを実行します
     */
    private synchronized void initialize(){
        LogUtils.LOGD(TAG, "initialize");

        // 処理前に、SharedPreferencesのエディタオブジェクトを取得
        SharedPreferences prefs = getSharedPreferences("db_openrec",
                Context.MODE_PRIVATE);

        // One editor is used for both the UPLOADING write at the start and the WAIT write at the
        // end.
        SharedPreferences.Editor editor = prefs.edit();

        // すでに、処理実行中の場合は処理せずリターンをします(二重実行を防ぐ対策)
        int retryUploadingState = prefs.getInt(RETRY_UPLOADING_STATUS_PREFS_KEY, RETRY_UPLOADING_STATE_WAIT);
        // apply updates the in-memory preferences at once, so another read in this process sees
        // UPLOADING even before the disk write has finished.
        if( retryUploadingState == RETRY_UPLOADING_STATE_UPLOADING ){
            LogUtils.LOGD(TAG, "openrec_retry_uploading_status == RETRY_UPLOADING_STATE_UPLOADING return");
            return;
        }

        editor.putInt(RETRY_UPLOADING_STATUS_PREFS_KEY, RETRY_UPLOADING_STATE_UPLOADING);
        editor.apply();
        LogUtils.LOGD(TAG, "openrec_retry_uploading_status = RETRY_UPLOADING_STATE_UPLOADING");

        // データ取得
        mDataList = new ArrayList<UploadTargetsData>();
        mDbManager = DbManager.getInstance(getApplicationContext());
        // The empty list created just above is replaced by the database result.
        mDataList = mDbManager.getUploadTargetsDataList();

        if( mDataList != null ) {
            LogUtils.LOGD(TAG, "mDataList isEmpty :" + mDataList.isEmpty());
            LogUtils.LOGD(TAG, "mDataList size :" + mDataList.size());
        }

        for( UploadTargetsData data : mDataList ){

            // getTargetMovieFilePathFromPrefix only tells type 0 apart from the others, so types 1
            // and 2 both resolve to "<prefix>_subvideo.mp4". Which field gets that path records
            // which kind of sub-video it is.
            mMovie_path = getTargetMovieFilePathFromPrefix(data.file_name_prefix, 0);

            // パスを設定
            if( data.subvideo_type == 1 ) {
                // フェイスカメラ
                mFacecam_path = getTargetMovieFilePathFromPrefix(data.file_name_prefix, 1);
                mVoice_path = null;
            } else if( data.subvideo_type == 2 ) {
                // 音声サポート
                mVoice_path = getTargetMovieFilePathFromPrefix(data.file_name_prefix, 2);
                mFacecam_path = null;
            } else {
                mFacecam_path = null;
                mVoice_path = null;
            }

            LogUtils.LOGD(TAG, "mMovie_path=" + mMovie_path + " : "
                            + "initial_uploading_status=" + data.initial_uploading_status);

            // 初回アップロードが終わっている & ネットワークがつながっている場合は処理を続行
            if( (data.initial_uploading_status != 1)
                    && Connectivity.isConnectedFast(getApplicationContext()) ){

                LogUtils.LOGD(TAG, String.format(Locale.JAPANESE, "youtube_flag=%d / niconico_flag=%d / notify_upload_tpy_api_result=%d",
                        data.youtube_flag, data.niconico_flag, data.notify_upload_tpy_api_result));
                // tpyAPIが成功していない場合に実行
                if( ( data.youtube_flag == 1 || data.niconico_flag == 1 ) && data.notify_upload_tpy_api_result != 1 ){
                    // callNotifyTpy only starts an AsyncTask. Its result is written to data and
                    // the database later, so the checks below may still see the earlier
                    // notify_upload_tpy_api_result.
                    callNotifyTpy(data);
                }

                // リトライ回数に達した場合は、通知ステータスAPIを叩きファイルを消す
                if (data.retry_count >= 5) {
                    // The count is raised and saved below on every attempt. Once it reaches 5, the
                    // next pass uploads nothing more: it only reports the stored results and may
                    // remove the target.
                    sendUploadResultAndRemoveFileRecs(data);
                    continue;
                }

                // リトライ回数を加算してDBを更新
                data.retry_count++;
                // The increment is saved before uploading, so the attempt still counts if
                // retryUploadProcedure returns early.
                mDbManager.updateUploadTargets(data);

                File file = new File(getTargetMovieFilePathFromPrefix(data.file_name_prefix, 0));
                // If the game video is gone, or the status API already reported success
                // (notify_upload_api_result 1), uploading is skipped and only the status report
                // and cleanup run.
                if (file.exists() && data.notify_upload_api_result != 1) {
                    // ファイルが存在する場合は、TransferManagerを生成
                    mTransferManager = new TransferManager(AmazonS3Util.getS3Client(RetryUploadServieProc.this));
                    LogUtils.LOGD(TAG, "onHandleIntent starts retryUploadProcedure");
                    retryUploadProcedure(data);
                    // Each target gets a fresh TransferManager that is shut down afterwards.
                    // upload() reads this field, so it has to be set before retryUploadProcedure
                    // runs.
                    mTransferManager.shutdownNow();
                } else {
                    // それ以外の場合は、通知ステータスAPIだけ叩いてファイルレコードを消す
                    sendUploadResultAndRemoveFileRecs(data);
                }
            } else {
                // Skipped targets keep their retry_count, so waiting for an initial upload or a
                // fast connection does not use up attempts.
                LogUtils.LOGD(TAG, "initialize skipped :");
            }
        }

        // RetryUploadServiceのステータスの終了をしています
        editor.putInt(RETRY_UPLOADING_STATUS_PREFS_KEY, RETRY_UPLOADING_STATE_WAIT);
        editor.apply();
        LogUtils.LOGD(TAG, "openrec_retry_uploading_status = RETRY_UPLOADING_STATE_WAIT");
    }

    /**
     * Turns database result codes into status-API codes. For example, 1 (success) becomes 1, 2
     * (failure) becomes 0, and any other value, such as 0, becomes -1.
     */
    private int getAmazonS3UploadResultStatus(int uploadTargetsDataResultStatus) {
        int amazonS3UploadResultStatus = -1;
        switch (uploadTargetsDataResultStatus) {
            case 1:
                amazonS3UploadResultStatus = 1;
                break;
            case 2:
                amazonS3UploadResultStatus = 0;
                break;
        }
        return amazonS3UploadResultStatus;
    }

    /**
     * UploadTargetsDataオブジェクトからステータスAPIのパラメータオブジェクトへ変換
     */
    private AmazonS3NetworkService.Entity convertUploadTargetsData2Entity(UploadTargetsData data) {
        AmazonS3NetworkService.Entity entity = new AmazonS3NetworkService.Entity();

        entity.movie_id = Integer.valueOf(data.movie_id);

        // アップロード結果
        entity.ot_status = getAmazonS3UploadResultStatus(data.result_original_thumb);
        entity.bt_status = getAmazonS3UploadResultStatus(data.result_big_thumb);
        entity.st_status = getAmazonS3UploadResultStatus(data.result_small_thumb);
        entity.gv_status = getAmazonS3UploadResultStatus(data.result_video);

        // For type 1, cv_status is 1 when result_subvideo is 1 and 0 when it is 0 or 2. Any other
        // value leaves the Entity default. Type 2 fills av_status the same way, and types outside
        // 0–2 set neither field here.
        switch (data.subvideo_type) {
            case 1: {
                if(data.result_subvideo == 1){
                    // 内カメ動画UPLOAD成功
                    entity.cv_status = 1;
                } else if (data.result_subvideo == 2 || data.result_subvideo == 0){
                    // 内カメ動画UPLOAD失敗
                    entity.cv_status = 0;
                }
                entity.av_status = -1;

                // The refer ids are set only when the file still exists on disk; otherwise the
                // Entity default is sent.
                File file = new File(mFacecam_path);
                if( file.exists() ) {
                    entity.facecam_refer_id = FileUtils.md5(mFacecam_path);
                }
                break;
            }
            case 2: {
                if(data.result_subvideo == 1){
                    // 音声サポート成功
                    entity.av_status = 1;
                } else if (data.result_subvideo == 2 || data.result_subvideo == 0){
                    // 音声サポート失敗
                    entity.av_status = 0;
                }
                entity.cv_status = -1;

                File file = new File(mVoice_path);
                if( file.exists() ) {
                    entity.voice_refer_id = FileUtils.md5(mVoice_path);
                }
                break;
            }
            case 0:
                entity.cv_status = -1;
                entity.av_status = -1;
                break;
        }

        // reference_id follows the same rule: it is set only while the game video file exists.
        File file = new File(mMovie_path);
        if( file.exists() ) {
            entity.reference_id = FileUtils.md5(mMovie_path);
        }

        // Twitter共有フラグ
        entity.twitter_flg = data.twitter_flag;
        // Facebook共有フラグ
        entity.facebook_flg = data.facebook_flag;
        // OPENREC共有フラグ
        entity.openrec_flg = data.openrec_flag;

        entity.metaTags = data.metatags;

        return entity;
    }

    /**
     * 動画ファイルのパスを取得する
     * @param prefix ファイルプレフィックス
     * @param fileType ファイルタイプ
     * @return ファイルパス
     */
    private String getTargetMovieFilePathFromPrefix(String prefix, int fileType){
        String dirname = "";
        String filename = "";

        Context context = getApplicationContext();
        // dirname is everything before the last "/" of MovieEditModel's video path. For example,
        // "/a/b/rec.mp4" gives "/a/b"; prefix "p" then yields "/a/b/p_video.mp4" for type 0 and
        // "/a/b/p_subvideo.mp4" for any other type.
        dirname = MovieEditModel.getVideoPath(context)
                .substring(0, MovieEditModel.getVideoPath(context).lastIndexOf("/"));
        LogUtils.LOGD(TAG, "dirname:"+dirname);

        switch (fileType) {
            case 0:
                // 編集動画ファイルのパスを生成
                filename = prefix;
                filename += "_video.mp4";
                break;
            default:
                // サブ動画ファイルのパスを生成
                filename = prefix;
                filename += "_subvideo.mp4";
                break;
        }
        return dirname + "/" + filename;
    }

    /**
     * アップロードメインプロシージャー
     * @param data アップロードデータ
     */
    private void retryUploadProcedure(UploadTargetsData data){

        // The steps run in a fixed order: original, big, middle and small thumbnails, then the
        // sub-video, then the game video. A step runs only if its result is not already 1. It
        // stores 1 on success or 2 when upload returns 0, saves the row, and then returns if the
        // save failed or the upload did not return 1. Later pieces then wait for the next retry,
        // which skips the ones that already succeeded.
        LogUtils.LOGD(TAG , "retryUploadProcedure Start:" + "retryCount:" + data.retry_count);
        LogUtils.LOGD(TAG , "data.movie_id:" + data.movie_id);
        LogUtils.LOGD(TAG , "data.reference_id:" + data.reference_id);

        // bucket名を取得
        AmazonS3Constants.MOVIE_BUCKET = getString(R.string.movie_bucket);
        AmazonS3Constants.APPDATA_BUCKET = getString(R.string.appdata_bucket);

        // アップロードするファイルのパスから動画のサムネイルbitmapを取得
        Bitmap bitmap = RequestUtils.getThumbnailBitmap(RetryUploadServieProc.this, mMovie_path);
        String dir = mMovie_path.substring(0, mMovie_path.lastIndexOf("/"));
        // The work images sit next to the movie, named "openrec-appdata.png" with "n_", "m_" or
        // "s_" prefixes. Every target reuses and overwrites these names.
        String filename = "openrec-appdata";
        int ret;

        String imageDir;
        String dest;

        // Original thumb
        if (data.result_original_thumb != 1) {

            String orgImagePath = dir + "/" + filename + ".png";

            // bitmapをローカルに保存
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(new File(orgImagePath));
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException ignored) {
                    }
                }
            }

            imageDir = getS3FolderName(Integer.valueOf(data.movie_id));
            // For example, movie_id 250 falls in folder 3, so the key is "thumbnails/3/250.png" in
            // the appdata bucket.
            dest = "thumbnails/" + imageDir + "/" + data.movie_id + ".png";

            ret = upload(AmazonS3Constants.APPDATA_BUCKET, orgImagePath, dest, AmazonS3NetworkService.Mode.OTHER, String.valueOf(data.movie_id));
            // Any return other than 1 or 0 leaves the stored result unchanged, but the ret != 1
            // check below still ends the procedure.
            if (ret == 1) {
                data.result_original_thumb = 1;
            } else if (ret == 0) {
                data.result_original_thumb = 2;
            }
            if (!mDbManager.updateUploadTargets(data)) {
                LogUtils.LOGD(TAG, "original_thumb:DB updateError");
                return;
            }
            if (ret != 1) {
                LogUtils.LOGD(TAG, "original_thumb:updateError");
                return;
            }
            LogUtils.LOGD(TAG, "original_thumb:success");
        }

        // Big thumb
        if (data.result_big_thumb != 1) {

            String bigImagePath = dir + "/n_" + filename + ".png";

            // 608x342 bitmap
            if (RequestUtils.trimmingImage(bitmap, 608, 342, bigImagePath, 0)) {
                // If trimming fails, this step is skipped without returning. result_big_thumb
                // stays unset and the steps after it still run; the middle and small steps behave
                // the same way.
                imageDir = getS3FolderName(Integer.valueOf(data.movie_id));
                dest = "thumbnails/" + imageDir + "/n_" + data.movie_id + ".png";

                ret = upload(AmazonS3Constants.APPDATA_BUCKET, bigImagePath, dest, AmazonS3NetworkService.Mode.OTHER, String.valueOf(data.movie_id));
                if (ret == 1) {
                    data.result_big_thumb = 1;
                } else if (ret == 0) {
                    data.result_big_thumb = 2;
                }
                if (!mDbManager.updateUploadTargets(data)) {
                    LogUtils.LOGD(TAG, "big_thumb:DB updateError");
                    return;
                }
                if (ret != 1) {
                    LogUtils.LOGD(TAG, "big_thumb:updateError");
                    return;
                }
                LogUtils.LOGD(TAG, "big_thumb:success");
            }
        }

        // Middle thumb
        if (data.result_middle_thumb != 1) {

            String mImagePath = dir + "/m_" + filename + ".png";

            // 高さ342で元画像の縦横比を保った幅
            int bitmapWidth = bitmap.getWidth() * 342 / bitmap.getHeight();
            // The width keeps the aspect ratio at height 342 using integer math. For example, a
            // 1280x720 bitmap gives 1280*342/720 = 608.
            if (RequestUtils.trimmingImage(bitmap, bitmapWidth, 342, mImagePath, 0)) {

                imageDir = getS3FolderName(Integer.valueOf(data.movie_id));
                dest = "thumbnails/" + imageDir + "/m_" + data.movie_id + ".png";

                ret = upload(AmazonS3Constants.APPDATA_BUCKET, mImagePath, dest, AmazonS3NetworkService.Mode.OTHER, String.valueOf(data.movie_id));
                if (ret == 1) {
                    data.result_middle_thumb = 1;
                } else if (ret == 0) {
                    data.result_middle_thumb = 2;
                }
                if (!mDbManager.updateUploadTargets(data)) {
                    LogUtils.LOGD(TAG, "middle_thumb:DB updateError");
                    return;
                }
                if (ret != 1) {
                    LogUtils.LOGD(TAG, "middle_thumb:updateError");
                    return;
                }
                LogUtils.LOGD(TAG, "middle_thumb:success");
            }
        }

        // Small thumb
        if (data.result_small_thumb != 1) {

            String smallImagePath = dir + "/s_" + filename + ".png";

            // The small thumbnail is a fixed 250x140; its key is
            // "thumbnails/<folder>/s_<movie_id>.png".
            if (RequestUtils.trimmingImage(bitmap, 250, 140, smallImagePath, 0)) {
                imageDir = getS3FolderName(Integer.valueOf(data.movie_id));
                dest = "thumbnails/" + imageDir + "/s_" + data.movie_id + ".png";

                ret = upload(AmazonS3Constants.APPDATA_BUCKET, smallImagePath, dest, AmazonS3NetworkService.Mode.OTHER, String.valueOf(data.movie_id));
                if (ret == 1) {
                    data.result_small_thumb = 1;
                } else if (ret == 0) {
                    data.result_small_thumb = 2;
                }
                if (!mDbManager.updateUploadTargets(data)) {
                    LogUtils.LOGD(TAG, "small_thumb:DB updateError");
                    return;
                }
                if (ret != 1) {
                    LogUtils.LOGD(TAG, "small_thumb:updateError");
                    return;
                }
                LogUtils.LOGD(TAG, "small_thumb:success");
            }
        }

        // 内カメ動画 or 音声アップロード
        if (data.result_subvideo != 1) {
            // Sub-videos go to the movie bucket as
            // "<folder>/<movie_id>_<reference_id>_facecam.mp4" or "_voice.mp4". Type 0 falls to
            // default and leaves result_subvideo as it is.
            switch (data.subvideo_type) {
                case 1:
                    // 内カメ動画
                    imageDir = getS3FolderName(Integer.valueOf(data.movie_id));
                    dest = imageDir + "/" + data.movie_id + "_" + data.reference_id + "_facecam.mp4";

                    LogUtils.LOGD(TAG, "faceCam dest:" + dest);

                    ret = upload(AmazonS3Constants.MOVIE_BUCKET, mFacecam_path, dest, AmazonS3NetworkService.Mode.OTHER,
                                    String.valueOf(data.movie_id));
                    if (ret == 1) {
                        data.result_subvideo = 1;
                    } else if (ret == 0) {
                        data.result_subvideo = 2;
                    }
                    if (!mDbManager.updateUploadTargets(data)) {
                        LogUtils.LOGD(TAG, "SUB_VIDEO_TYPE_FACE_CAMERA:DB updateError");
                        return;
                    }
                    if (ret != 1) {
                        LogUtils.LOGD(TAG, "SUB_VIDEO_TYPE_FACE_CAMERA:updateError");
                        return;
                    }
                    LogUtils.LOGD(TAG, "SUB_VIDEO_TYPE_FACE_CAMERA:success");
                    break;
                case 2:
                    // 音声サポート
                    imageDir = getS3FolderName(Integer.valueOf(data.movie_id));
                    dest = imageDir + "/" + data.movie_id + "_" + data.reference_id + "_voice.mp4";

                    LogUtils.LOGD(TAG, "voice dest:" + dest);

                    ret = upload(AmazonS3Constants.MOVIE_BUCKET, mVoice_path, dest, AmazonS3NetworkService.Mode.OTHER,
                                    String.valueOf(data.movie_id));
                    if (ret == 1) {
                        data.result_subvideo = 1;
                    } else if (ret == 0) {
                        data.result_subvideo = 2;
                    }
                    if (!mDbManager.updateUploadTargets(data)) {
                        LogUtils.LOGD(TAG, "SUB_VIDEO_TYPE_VOICE:DB updateError");
                        return;
                    }
                    if (ret != 1) {
                        LogUtils.LOGD(TAG, "SUB_VIDEO_TYPE_VOICE:updateError");
                        return;
                    }
                    LogUtils.LOGD(TAG, "SUB_VIDEO_TYPE_VOICE:success");
                    break;
                default:
                    // ここには来ない想定
                    break;
            }
        }

        // ゲーム動画アップロード
        if (data.result_video != 1) {
            imageDir = getS3FolderName(Integer.valueOf(data.movie_id));
            // The game video is sent last, so it goes up only after every thumbnail and sub-video
            // step before it has succeeded or been skipped.
            dest = imageDir + "/" + data.movie_id + "_" + data.reference_id + "_game.mp4";

            LogUtils.LOGD(TAG, "gameVideo dest:"+dest);

            ret = upload(AmazonS3Constants.MOVIE_BUCKET, mMovie_path, dest, AmazonS3NetworkService.Mode.OTHER,
                            String.valueOf(data.movie_id));
            if (ret == 1) {
                data.result_video = 1;
            } else if (ret == 0) {
                data.result_video = 2;
            }
            if (!mDbManager.updateUploadTargets(data)) {
                LogUtils.LOGD(TAG, "video:DB updateError");
                return;
            }
            if (ret != 1) {
                LogUtils.LOGD(TAG, "video:updateError");
                return;
            }
            LogUtils.LOGD(TAG, "video:success");
        }

        // 通知ステータスAPIを叩いてファイルレコードを消す
        // The record and files go only when the status call and any share notification succeeded;
        // otherwise both stay for the next retry.
        sendUploadResultAndRemoveFileRecs(data);

        LogUtils.LOGD(TAG , "retryUploadProcedure End");
    }

    /**
     * アップロード（リクエスト）結果を通知する。
     * リクエスト仕様は、ステータスAPIを参照
     * @param data アップロードデータ
     */
    private void sendUploadResultAndRemoveFileRecs(UploadTargetsData data) {
        LogUtils.LOGD(TAG, "sendUploadResultAndRemoveFileRecs");

        try {
            // アップロード結果はDB結果から取得
            RequestUtils.notifyUploadStatus(getApplicationContext(), convertUploadTargetsData2Entity(data));
            // リトライファイルリストからデータを消す
            if( ( data.youtube_flag == 0 && data.niconico_flag == 0 ) ||
                    ( ( data.youtube_flag == 1 || data.niconico_flag == 1 ) && data.notify_upload_tpy_api_result == 1 ) ){
                // Local files are deleted before the database row. The paths come from the fields
                // set in initialize for this target, and null sub-paths are skipped. initialize
                // also calls this directly for targets it gives up on or cannot upload.
                RequestUtils.removeFiles(mMovie_path);
                if( mFacecam_path != null ) {
                    RequestUtils.removeFiles(mFacecam_path);
                }
                if( mVoice_path != null ) {
                    RequestUtils.removeFiles(mVoice_path);
                }
                mDbManager.deleteDataByMovieId(data.movie_id);
            }
        } catch (RequestUtils.NetworkException e) {
            e.printStackTrace();
        }
    }

    /**
     * AmazonS3にアップロードするファイル名となるフォルダ名を取得
     * @param movie_id 動画のmovie_id
     * @return フォルダ名を表す文字列
     */
    private String getS3FolderName(int movie_id) {
        // Groups ids into folders of 100 using integer division: 1–100 give "1", 101–200 give "2",
        // and 250 gives (249/100)+1 = 3.
        return String.valueOf(((movie_id - 1) / 100) + 1);
    }

    private int upload(String bucket, String path, String dest, AmazonS3NetworkService.Mode mode, String movieId){
        // A new model is built for each file and shares the current mTransferManager. Its return
        // value is passed back unchanged, and callers read 1 as success and 0 as failure.
        AmazonS3UploadModel model = new AmazonS3UploadModel(this, mTransferManager, mode, movieId);
        int ret = model.upload(bucket, path, dest);
        LogUtils.LOGD(TAG, "result:" + ret);
        return ret;
    }

    /**
     * TPY APIを実行します
     * @param data DBに持っているアップロード情報
     */
    private void callNotifyTpy(final UploadTargetsData data){
        try{
            // In the background step, each site's status is null when its flag is not 1; otherwise
            // it is "2" if its upload result is 1 and "3" if not. For example, youtube_flag 1 with
            // youtube_upload_result 0 and niconico_flag 0 sends "3" and null. onPostExecute stores
            // 1 for success or a skipped call and 2 for a NetworkException, then saves the row.
            new AsyncTask<Void, Void, Boolean>() {

                @Override
                protected Boolean doInBackground(Void... params) {
                    LogUtils.LOGD(TAG, "callNotifyTpy:doInBackground");
                    try {
                        String youtubeStatus = (data.youtube_flag != 1) ? null : (data.youtube_upload_result == 1 ? "2" : "3");
                        String niconicoStatus = (data.niconico_flag != 1) ? null : (data.niconico_upload_result == 1 ? "2" : "3");

                        // ニコニコとYouTubeがパラメータ未設定の場合は、APIを呼ばずに終了させる。
                        if( youtubeStatus == null && niconicoStatus == null ){
                            // Returning true records the result as 1, which lets
                            // sendUploadResultAndRemoveFileRecs delete the target on a later call.
                            return true;
                        }

                        RequestUtils.notifyUploadStatustpy(getApplicationContext(),
                                data.movie_id,
                                data.youtube_video_id,
                                youtubeStatus,
                                niconicoStatus);
                    } catch (RequestUtils.NetworkException e) {
                        return false;
                    }
                    return true;
                }

                @Override
                protected void onPostExecute(Boolean success) {
                    LogUtils.LOGD(TAG, "callNotifyTpy:onPostExecute");

                    if(success){
                        data.notify_upload_tpy_api_result = 1;
                    } else {
                        data.notify_upload_tpy_api_result = 2;
                    }

                    mDbManager.updateUploadTargets(data);
                }
            }.execute();
        }
        catch ( Exception e ) {
            // Exceptions from creating or starting the task are only logged, and the row keeps its
            // previous tpy result.
            LogUtils.LOGE(TAG, "catch exception", e);
        }
    }
}
