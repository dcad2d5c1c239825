/*
 * Uploads a recorded movie to YouTube on the IntentService worker thread and reports the outcome
 * to the local database, to RequestUtils callbacks and to a notify API. onHandleIntent copies the
 * intent extras into fields, builds an OAuth2 YouTube client and calls
 * tryUploadAndShowSelectableNotification, which uploads through ResumableUpload.upload and writes
 * the result code into the upload row for the movie id. After a successful upload, control goes
 * either to RequestUtils.niconicoAuth when Niconico sharing is on, or to callNotifyTpy.
 * callNotifyTpy reports to the notify API in an AsyncTask and deletes the row and a movie file
 * once both steps have succeeded. The fields set in onHandleIntent are shared state that the later
 * methods read, so they must be filled before the upload starts.
 */
package jp.co.dalrizo.openrec.service;

import jp.co.dalrizo.openrec.VideoType;
import android.app.IntentService;
import android.content.Intent;
import android.os.AsyncTask;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.youtube.YouTube;

import java.util.Arrays;

import jp.co.dalrizo.openrec.R;
import jp.co.dalrizo.openrec.database.DbManager;
import jp.co.dalrizo.openrec.database.UploadTargetsData;
import jp.co.dalrizo.openrec.util.GoogleAuthConst;
import jp.co.dalrizo.openrec.util.RequestUtils;

import static jp.co.dalrizo.openrec.util.LogUtils.LOGD;
import static jp.co.dalrizo.openrec.util.LogUtils.LOGE;

public class YoutubeUploadService extends IntentService {

    private static final String TAG = "UploadService";

    // Youtube動画処理ポーリング時間
    private static final int PROCESSING_POLL_INTERVAL_SEC = 10;

    // Youtube動画処理 タイムアウト
    private static final int PROCESSING_TIMEOUT_SEC = 20 * 60;

    // Youtube動画処理失敗した場合のリトライ回数
    private static final int MAX_RETRY = 3;

    // Youtube動画投稿失敗した場合の再試行間隔
    private static final int UPLOAD_REATTEMPT_DELAY_SEC = 60;

    // youtubeに投稿する動画のtitle
    private String mGameTitle;
    // youtubeに投稿する動画のmovieId
    private String mMovieId;
    // youtubeに投稿する動画のcomment
    private String mComment;
    // ニコニコ動画への共有が有効か
    private boolean mIsShareToNiconico;
    // 投稿失敗回数
    private int mUploadAttemptCount;
    // Databaseマネージャクラス
    private DbManager mDbManager;

    /**
     * Set again for each intent in onHandleIntent, while the transport and JSON factory below are
     * created once per service instance and reused by every client that onHandleIntent builds.
     */
    GoogleAccountCredential credential;
    /** The YouTube API host: Google's unless the setting openrec.youtube.rootUrl names another. */
    private static final String ROOT_URL_SETTING = "openrec.youtube.rootUrl";
    final HttpTransport transport = AndroidHttp.newCompatibleTransport();
    final JsonFactory jsonFactory = new GsonFactory();

    /**
     * Takes milliseconds and blocks the calling worker thread; an interrupt is thrown on to the
     * caller rather than handled here.
     */
    private static void sleepAndLog(int duration) throws InterruptedException {
        LOGD(TAG, String.format("Sleeping for [%d] ms ...", duration));
        Thread.sleep(duration);
        LOGD(TAG, String.format("Sleeping for [%d] ms ... done", duration));
    }

    /**
     * Compares elapsed wall-clock milliseconds with the limit in seconds; with the 20-minute
     * limit, 1200 * 1000 = 1,200,000 ms, which fits in an int, and the result turns true once that
     * much time has passed since startTime.
     */
    private static boolean timeoutExpired(long startTime, int timeoutSeconds) {
        long currTime = System.currentTimeMillis();
        long elapsed = currTime - startTime;
        return elapsed >= timeoutSeconds * 1000;
    }

    // IntentServiceの基底に必須コンストラクタ
    public YoutubeUploadService(){
        // The string names the worker thread that runs onHandleIntent.
        super("YTUploadService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    //メインロジック
    @Override
    protected void onHandleIntent(final Intent intent){

        // Activityから渡された取得
        String chosenAccountName = intent.getStringExtra("accountName");
        // Absent extras leave these strings null and the Niconico flag false.
        mGameTitle = intent.getStringExtra("gameTitle");
        mComment = intent.getStringExtra("comment");
        mIsShareToNiconico = intent.getBooleanExtra("nicocheck", false);
        mMovieId = intent.getStringExtra("movieId");

        mDbManager = DbManager.getInstance(getApplicationContext());

        // oauth2のクレデンシャル生成
        credential = GoogleAccountCredential.usingOAuth2(getApplicationContext(), Arrays.asList(GoogleAuthConst.SCOPES));
        // The account name picks which signed-in Google account supplies the token, and the
        // ExponentialBackOff sets how retries are spaced.
        credential.setSelectedAccountName(chosenAccountName);
        credential.setBackOff(new ExponentialBackOff());


        // Youtubeクライアントの初期化
        String applicationName = getResources().getString(R.string.app_name);
        // The root URL is read from the system property on each intent and falls back to the
        // library default when the property is unset.
        YouTube youtube =
                new YouTube.Builder(transport, jsonFactory, credential)
                        .setApplicationName(applicationName)
                        .setRootUrl(System.getProperty(ROOT_URL_SETTING, YouTube.DEFAULT_ROOT_URL))
                        .build();


        // Upload動画
        try {
            // The whole upload runs synchronously here, because IntentService handles one intent
            // at a time on its worker thread.
            tryUploadAndShowSelectableNotification(youtube, mGameTitle);
        } catch (InterruptedException e) {

        }
    }

    /**
     * Youtubeにupload、結果をDBに保存して通知する
     *
     * @param youtube
     * @param gametitle
     * @throws InterruptedException
     */
    private void tryUploadAndShowSelectableNotification(YouTube youtube, String gametitle) throws InterruptedException {


        // JSに開始処理
        RequestUtils.onVideoWillUpload(String.valueOf(mMovieId), VideoType.YOUTUBE);

        // The row is read before the upload so that the same object can carry the result codes
        // written afterwards.
        UploadTargetsData data = mDbManager.getSelectedData(mMovieId);

        // アップロードAPIを使用
        String videoId = tryUpload(youtube, gametitle, String.valueOf(mMovieId));

        // A null id is tryUpload's signal that the upload failed.
        if (videoId != null) {
            // 成功したことをJSに通知
            RequestUtils.onVideoFinishedUploading(String.valueOf(mMovieId), VideoType.YOUTUBE, true);
            // Progress is forced to 100 here, whatever the last reported value was.
            RequestUtils.onVideoUploadProgressed(String.valueOf(mMovieId), VideoType.YOUTUBE, 100f);
            // UploadIdとアップステータス更新
            LOGD(TAG, String.format("Uploaded video with ID: %s", videoId));
            LOGD(TAG, "Uploading to Youtube is done");
            // In this class, result code 1 marks success and 2 marks failure for both upload
            // columns.
            data.youtube_video_id = videoId;
            data.youtube_upload_result = 1;
            // Later steps run only when the database write returns true, so a failed write stops
            // both the Niconico hand-off and the notify call.
            if (mDbManager.updateUploadTargets(data)) {
                if (mIsShareToNiconico) {
                    // ニコニコ動画に
                    LOGD(TAG, "Uploading to Niconico start");
                    // On this branch callNotifyTpy is not called; the YouTube video id is handed
                    // to the Niconico flow instead.
                    RequestUtils.niconicoAuth(getApplicationContext(), mGameTitle, mComment, mMovieId, videoId, "2");
                } else {
                    callNotifyTpy(videoId, true);
                }
            }
        } else {
            // youtube投稿に失敗したときの処理
            data.youtube_upload_result = 2;

            // ニコニコ動画へのuploadも失敗扱い
            if (mIsShareToNiconico) {
                // The Niconico share is started only from the success branch, so with a failed
                // YouTube upload it would never run and is recorded as failed here.
                data.niconico_upload_result = 2;
            }

            // The failure callbacks and the notify call run only when this write succeeds.
            if (mDbManager.updateUploadTargets(data)) {
                // 失敗したことをJSに通知
                RequestUtils.onVideoFinishedUploading(String.valueOf(mMovieId), VideoType.YOUTUBE, false);
                if (mIsShareToNiconico) {
                    RequestUtils.onVideoFinishedUploading(String.valueOf(mMovieId), VideoType.NICONICO, false);
                }
                // A failed upload has no video id, so null is passed along with the failure flag.
                callNotifyTpy(null, false);
            }
        }
    }

    /**
     * Uploadの完了を通知する API を呼び出す
     * API が失敗した際にはフラグを立てる
     *
     * @param uploaded アップロード完了を通知するか
     */
    private void callNotifyTpy(final String videoId, final boolean uploaded) {
        // The request runs off the UI thread, and onPostExecute records whether the notify API
        // call succeeded. The movie id is this upload's, whatever intent comes next.
        final String movieId = mMovieId;
        // Only an exception thrown while creating or starting the task is caught here; errors
        // inside the background call are handled in doInBackground.
        try {
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... args) {
                    LOGD(TAG, "callNotifyTpy:doInBackground");
                    // A success sends the video id with status "2"; a failure sends a null id with
                    // status "3".
                    if (uploaded) {
                        // videoIdを渡す
                        try {
                            RequestUtils.notifyUploadStatustpy(getApplicationContext(), movieId, videoId, "2", null);
                        } catch (RequestUtils.NetworkException e) {
                            e.printStackTrace();
                            // A network failure returns false, which onPostExecute stores as
                            // notify result 2.
                            return false;
                        }
                    } else {
                        // videoIdは空
                        try {
                            RequestUtils.notifyUploadStatustpy(getApplicationContext(), movieId, null, "3", null);
                        } catch (RequestUtils.NetworkException e) {
                            e.printStackTrace();
                            return false;
                        }
                    }
                    return true;
                }

                @Override
                protected void onPostExecute(Boolean notified) {
                    // onPostExecute runs on the main thread after the request and reads the row
                    // again by the captured id instead of reusing the earlier object.
                    UploadTargetsData data = mDbManager.getSelectedData(movieId);
                    if (notified) {
                        data.notify_upload_tpy_api_result = 1;
                    } else {
                        data.notify_upload_tpy_api_result = 2;
                    }
                    mDbManager.updateUploadTargets(data);
                    LOGD(TAG, "callNotifyTpy:onPostExecute");
                    // The local data is deleted only when the upload and the notify call both
                    // succeeded, so a failure leaves the row and file in place.
                    if (uploaded && notified) removeFile(movieId);
                }
            }.execute();
        } catch (Exception e) {
            LOGE(TAG, "catch exception", e);
        }
    }

    /**
     * Deletes the row for the given movie id, then removes the files at the path that
     * RequestUtils.getFilePath returns for the "s3lastmovie" key.
     */
    private void removeFile(String movieId) {
        mDbManager.deleteDataByMovieId(movieId);

        String movie_path = RequestUtils.getFilePath("s3lastmovie", getApplicationContext());
        RequestUtils.removeFiles(movie_path);
    }

    /**
     * Youtube-apiのprocessingを参照する
     * アップロードした動画がYoutubeサーバー内で処理が完了してるかの判断処理
     *
     * @param videoId
     * @param youtube
     * @throws InterruptedException
     */
    private void tryShowSelectableNotification(String videoId, YouTube youtube) throws InterruptedException {

        // Polls ResumableUpload.checkIfProcessed every 10 seconds until it reports the video as
        // processed or 20 minutes have passed. With no call time, checks fall at 0, 10, and so on
        // up to 1200 seconds, which is about 121 checks.
        long startTime = System.currentTimeMillis();

        boolean processed = false;
        while (!processed) {
            // Youtubeのprocessing状態を確認する
            processed = ResumableUpload.checkIfProcessed(videoId, youtube);
            if (processed) {
                break; // ループ脱出
            }

            LOGD(TAG, String.format("Video [%s] is not processed yet, will retry after [%d] seconds", videoId, PROCESSING_POLL_INTERVAL_SEC));
            // The timeout is tested after a failed check and before sleeping, so the loop never
            // sleeps once the limit has been reached.
            if (timeoutExpired(startTime, PROCESSING_TIMEOUT_SEC)) {
                LOGD(TAG, String.format("Bailing out polling for processing status after [%d] seconds", PROCESSING_TIMEOUT_SEC));
                break; // ループ脱出
            }

            sleepAndLog(PROCESSING_POLL_INTERVAL_SEC * 1000);
        }
    }

    /**
     * Youtubeへ動画をアップロードし、動画IDを返す（失敗時はnull）
     */
    private String tryUpload(YouTube youtube, String gametitle, String movieId) {

        // Delegates to ResumableUpload and passes the application context and movie id through;
        // its return value is the video id, or null on failure.
        return ResumableUpload.upload(youtube, gametitle, getApplicationContext(), movieId);
    }
}
