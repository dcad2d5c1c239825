/*
 * Uploads one recorded movie to Niconico per intent and records each outcome in the local
 * upload-targets row for that movie id. onHandleIntent copies the intent's extras into instance
 * fields and reads the movie path saved under "s3lastmovie". It then reports the upload as
 * starting and blocks its worker thread on a one-count latch while AsyncTasks run the steps. The
 * upload step writes niconico_upload_result as 1 or 2, and the notify step sends status "2" or "3"
 * and writes notify_upload_tpy_api_result the same way. Only a successful notify deletes the row
 * and the file, and the branches where the chain stops release the latch.
 */
package jp.co.dalrizo.openrec.service;

import jp.co.dalrizo.openrec.VideoType;
import android.app.IntentService;
import android.content.Intent;
import android.os.AsyncTask;

import java.io.Serializable;
import java.util.concurrent.CountDownLatch;

import jp.co.dalrizo.openrec.database.DbManager;
import jp.co.dalrizo.openrec.database.UploadTargetsData;
import jp.co.dalrizo.openrec.util.LogUtils;
import jp.co.dalrizo.openrec.util.RequestUtils;

/**
 * Each intent runs one Niconico upload as a chain of AsyncTasks: upload, store the result, notify
 * the server, then delete the row and file. onHandleIntent starts the chain and waits until it
 * ends, so the next intent does not overwrite the fields the chain reads.
 */
public class NiconicoUploadService extends IntentService {

    private final static String TAG = "NiconicoUploadService";
    /**
     * The movie id keys each DB lookup, update and delete in the chain and is sent to the server;
     * mYtId and mYtStatus are only forwarded to the notify call.
     */
    private String mMovieId;
    private String mYtId;
    private String mYtStatus;
    String mGameTitle;
    String mComment;
    /**
     * Read in onHandleIntent from the "s3lastmovie" entry, uploaded, then saved under
     * "nicolastmovie" after the attempt.
     */
    String mMovie_path;
    String mDownRatedMovie_path;
    private DbManager mDbManager;
    // This intent's entity and the end of its chain.
    private EntityNicoNico mEntity;
    private CountDownLatch mChainEnded;

    /**
     * Shared across instances; each intent takes it as its own entity for key, id and premium, so
     * it must be set before an intent arrives. An attempt clears it unless a newer post has set
     * another meanwhile, so each upload needs a fresh entity.
     */
    public static EntityNicoNico mNicoEntity = null;

    /**
     * Of its fields, the shown code reads only key and id, in the progress check, and premium, in
     * the upload gate.
     */
    public static class EntityNicoNico implements Serializable {
        public String key = null;
        public String status = null;
        public String banned = null;
        public String id = null;
        public String nickname = null;
        public String premium = null;
        public String simple = null;
    }


    public NiconicoUploadService() {
        super("NiconicoUploadService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent i) {

        // Android may pass a null intent when an IntentService is restarted; returning here
        // creates no latch, so nothing waits.
        if(i == null) {
            return;
        }
        mGameTitle = i.getStringExtra("gameTitle");
        mComment = i.getStringExtra("comment");
        mMovieId = i.getStringExtra("movieId");
        mYtId = i.getStringExtra("youtube_id");
        mYtStatus = i.getStringExtra("youtube_status");
        mDbManager = DbManager.getInstance(getApplicationContext());
        // The static is read once, so a later post that sets mNicoEntity does not change the
        // entity this chain uses; the identity check after the upload compares against this copy.
        mEntity = mNicoEntity;
        // A fresh latch for each intent, with count one: a single countDown from whichever branch
        // ends the chain releases the wait.
        mChainEnded = new CountDownLatch(1);

        // An empty comment is replaced by an ideographic space
        if (mComment == null || mComment.equals("") ) {
            mComment = "\u3000";
        }

        mMovie_path = RequestUtils.getFilePath("s3lastmovie", getApplicationContext());

        // Announces the start before any network work; the matching finished report is made only
        // after the DB update in the upload callback succeeds.
        RequestUtils.onVideoWillUpload(String.valueOf(mMovieId),VideoType.NICONICO);

        // ニコ動のアップロード処理へ
        niconicoMovieUpload();
        try {
            // onPostExecute callbacks run on the main thread, so this wait on the worker thread
            // does not stop them from reaching countDown.
            mChainEnded.await();
        } catch (InterruptedException e) {
            // If interrupted, the method returns while the chain may still be running.
            e.printStackTrace();
        }
    }

    /**
     * Queries upload progress with the entity's key and id, treats a network failure as done, and
     * then starts a fresh attempt through niconicoMovieUpload.
     */
    private void niconicoUploadProgressCheck() {
        try {
            AsyncTask<Void,Void,Void> niconicoUploadProgressCheckTask =
                    new AsyncTask<Void,Void,Void>(){
                        @Override
                        protected Void doInBackground(Void... voids) {

                            LogUtils.LOGD(TAG,"niconicoUploadProgressCheck:doInBackground");
                            try {
                                RequestUtils.nicoUploadProgressCheck(getApplicationContext(),mEntity.key,mEntity.id);
                            } catch (RequestUtils.NetworkException networkException) {
                                networkException.printStackTrace();
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            LogUtils.LOGD(TAG, "niconicoUploadProgressCheck:onPostExecute");

                            niconicoMovieUpload();
                        }
                    };
            niconicoUploadProgressCheckTask.execute();
        }catch(Exception e) {
            LogUtils.LOGE(TAG,"catch exception",e);
        }
    }

    private void niconicoMovieUpload() {
        try {
            AsyncTask<Void, Void, Boolean> niconicoMovieUploadTask =
                    new AsyncTask<Void, Void, Boolean>() {
                        // doInBackground() の中でUIスレッドにあるビューに触ると例外
                        @Override
                        protected Boolean doInBackground(Void... voids) {
                            boolean ret = false;
                            // Only premium "1" accounts upload; any other value, or no entity,
                            // yields false and is stored as failure (2).
                            if (mEntity != null && mEntity.premium.equals("1") == true) {
                                try {
                                    // Only NetworkException is caught here; on it ret stays false,
                                    // so failure code 2 is stored.
                                    RequestUtils.nicoMovieUpload_v2(getApplicationContext(), mComment, mGameTitle, mMovie_path, String.valueOf(mMovieId));
                                    ret = true;
                                } catch (RequestUtils.NetworkException networkException) {
                                    networkException.printStackTrace();
                                }
                            }
                            return ret;
                        }
                        @Override
                        protected void onPostExecute(Boolean success) {
                            LogUtils.LOGD(TAG, "niconicoMovieUpload:onPostExecute");

                            // The path is recorded and the entity cleared on both success and
                            // failure, unless a newer post has set another.
                            RequestUtils.savePath(getApplicationContext(), "nicolastmovie", mMovie_path);
                            if (mNicoEntity == mEntity) {
                                mNicoEntity = null;
                            }

                            // Re-reads the row by movie id so the result is written onto its
                            // current stored values.
                            UploadTargetsData uploadTargetsData = mDbManager.getSelectedData(mMovieId);
                            if (success) {
                                uploadTargetsData.niconico_upload_result = 1;
                                // If the row cannot be updated, the chain stops here: there is no
                                // finished report and no server notify, and the row and file are
                                // kept, but the latch is still released.
                                if (!mDbManager.updateUploadTargets(uploadTargetsData)) {
                                    mChainEnded.countDown();
                                    return;
                                }
                                RequestUtils.onVideoFinishedUploading(String.valueOf(mMovieId),VideoType.NICONICO,true);
                                // Progress is set to 100 only on success; the failure branch
                                // reports no progress.
                                RequestUtils.onVideoUploadProgressed(String.valueOf(mMovieId),VideoType.NICONICO,100.0f);
                            } else {
                                uploadTargetsData.niconico_upload_result = 2;
                                if (!mDbManager.updateUploadTargets(uploadTargetsData)) {
                                    mChainEnded.countDown();
                                    return;
                                }
                                RequestUtils.onVideoFinishedUploading(String.valueOf(mMovieId),VideoType.NICONICO,false);
                            }
                            // The upload outcome passed here selects which status code is sent to
                            // the server.
                            callNotifyTpy(success);
                        }
                    };
            niconicoMovieUploadTask.execute();
        } catch(Exception e) {
            LogUtils.LOGD(TAG,"catch exception",e);
            // Reached if the task could not be started, so no callback will count down; releasing
            // here keeps onHandleIntent from waiting forever.
            mChainEnded.countDown();
        }
    }

    /**
     * Sends the upload outcome to the server as status "2" for success or "3" for failure, with
     * the YouTube id and status from the intent, then stores whether that call got through.
     */
    private void callNotifyTpy(final boolean success) {

        try {

            AsyncTask<Void,Void,Boolean> callNotifyTpyTask = new AsyncTask<Void,Void,Boolean>() {

                @Override
                protected Boolean doInBackground(Void... voids) {
                    LogUtils.LOGD(TAG, "callNotifyTpy:doInBackground");

                    if(success == true) {
                        try {
                            RequestUtils.notifyUploadStatustpy(getApplicationContext(),mMovieId,mYtId,mYtStatus,"2");
                        } catch(RequestUtils.NetworkException networkException) {
                            networkException.printStackTrace();
                            return false;
                        }
                    } else {
                        try {
                            RequestUtils.notifyUploadStatustpy(getApplicationContext(),mMovieId,mYtId,mYtStatus,"3");
                        } catch(RequestUtils.NetworkException networkException) {
                            networkException.printStackTrace();
                            return false;
                        }
                    }

                    return true;
                }

                @Override
                protected void onPostExecute(Boolean success) {
                    LogUtils.LOGD(TAG,"callNotifyTpy:onPostExecute");

                    UploadTargetsData uploadTargetsData = mDbManager.getSelectedData(mMovieId);

                    if(success) {
                        uploadTargetsData.notify_upload_tpy_api_result = 1;
                    }else {
                        uploadTargetsData.notify_upload_tpy_api_result = 2;
                    }

                    mDbManager.updateUploadTargets(uploadTargetsData);

                    if(success){
                        // A failed notify keeps the row and the file, with
                        // notify_upload_tpy_api_result left at 2.
                        removeFile();
                    }
                    mChainEnded.countDown();
                }
            };
            callNotifyTpyTask.execute();

        }catch (Exception e) {
            LogUtils.LOGE(TAG, "catch exception", e);
            // Same release as in niconicoMovieUpload: a task that never started will never count
            // down.
            mChainEnded.countDown();
        }
    }

    /**
     * Deletes this movie's upload-targets row and the file at the path now saved under
     * "s3lastmovie"; the path is read again rather than taken from mMovie_path.
     */
    private void removeFile() {

        DbManager dbManager = DbManager.getInstance(getApplicationContext());
        dbManager.deleteDataByMovieId(mMovieId);

        final String movie_path = RequestUtils.getFilePath("s3lastmovie", getApplicationContext());
        RequestUtils.removeFiles(movie_path);
    }
}
