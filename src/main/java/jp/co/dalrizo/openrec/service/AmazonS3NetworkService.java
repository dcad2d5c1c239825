/*
 * Uploads a recorded game video, its thumbnails and an optional face-camera or voice track to S3
 * in a background IntentService, records each step's result in the upload-targets database, then
 * notifies the server and hands off to YouTube or niconico sharing. AmazonS3TransferController
 * starts it with an EntityS3 extra. onHandleIntent copies that entity into instance fields and
 * either runs uploadProcedure on a worker thread it joins, or waits until the trim callback
 * processComplete has run. uploadProcedure runs its steps in a fixed order, and the first failed
 * step goes through setUploadResultFail, which marks every later step failed too.
 */
package jp.co.dalrizo.openrec.service;

import jp.co.dalrizo.openrec.VideoType;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.amazonaws.mobileconnectors.s3.transfermanager.TransferManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import jp.co.dalrizo.openrec.R;
import jp.co.dalrizo.openrec.database.DbManager;
import jp.co.dalrizo.openrec.database.UploadTargetsData;
import jp.co.dalrizo.openrec.model.AmazonS3UploadModel;
import jp.co.dalrizo.openrec.model.MovieEditModel;
import jp.co.dalrizo.openrec.ui.OpenrecActivity;
import jp.co.dalrizo.openrec.ui.PostVideoActivity;
import jp.co.dalrizo.openrec.util.AmazonS3Constants;
import jp.co.dalrizo.openrec.util.AmazonS3Util;
import jp.co.dalrizo.openrec.util.FileUtils;
import jp.co.dalrizo.openrec.util.LogUtils;
import jp.co.dalrizo.openrec.util.RequestUtils;

/**
 * IntentService handles one intent at a time on its own worker thread; uploadProcedure then runs
 * on a further low-priority thread.
 */
public class AmazonS3NetworkService extends IntentService implements
		OpenrecActivity.TrimCallback {
	private static final String TAG = "AmazonS3NetworkService";

	public static final String EXTRA_ENTITY = "jp.co.dalrizo.openrec_android.service.extra.entity";
	/**
	 * Built fresh for each intent from AmazonS3Util's client and shut down when that intent ends;
	 * every upload call within the intent shares it.
	 */
	private TransferManager mTransferManager;
	/**
	 * The fields from here to mShareToNiconico are filled from EntityS3 in onHandleIntent and read
	 * by uploadProcedure; the share flags are held as 1 or 0 because UploadTargetsData and Entity
	 * carry them as ints.
	 */
	private int mMovie_id;
	private int mFacebook;
	private int mTwitter;
	private int mOpenrecConnect;
	private String mReferenceId;
	private String mMetaTags;
	private String mChosenAccountName;
	private String mYtGameTitle;
	private String mGameComment;
	private String mMetaData;
	private boolean mShareToYoutube = false;
	private boolean mShareToNiconico = false;
	private DbManager mDbManager;
	/**
	 * A latch of count 1 opens once, in processComplete, and stays open, so any later await
	 * returns at once.
	 */
	private final CountDownLatch mTrimHeard = new CountDownLatch(1);
	/**
	 * Thread started by processComplete, kept so onHandleIntent can join it; it stays null when
	 * processComplete started none.
	 */
	private Thread mTrimUpload;

	public AmazonS3NetworkService() {
		super("AmazonS3NetworkService");
	}

	@Override
	public void processComplete(boolean successed) {
		LogUtils.LOGD(TAG, "detect trim processComplete");
		if (!successed) {
			PostVideoActivity.sCanPostVideo = true;
			try {
				Thread t = new Thread(new Runnable() {
					public void run() {
						uploadProcedure();
					}
				});
				t.setPriority(Thread.MIN_PRIORITY);
				t.start();
				// Assigned before mTrimHeard.countDown below, so onHandleIntent sees this thread
				// once await returns and can join it.
				mTrimUpload = t;
			} catch (Exception e) {
				e.printStackTrace();
				stopSelf();
			}
		}

		OpenrecActivity.removeTrimCallback(AmazonS3NetworkService.this);
		mTrimHeard.countDown();
	}

	@Override
	public void onCreate() {
		LogUtils.LOGD(TAG, "onCreate");
		super.onCreate();
		// Registering before any intent is handled lets a trim result that arrives while an intent
		// waits reach this instance.
		OpenrecActivity.addTrimCallback(AmazonS3NetworkService.this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters again for the case where processComplete never ran.
		OpenrecActivity.removeTrimCallback(AmazonS3NetworkService.this);
	}

	@Override
	public void onHandleIntent(Intent intent) {
		LogUtils.LOGD(TAG, "onHandleIntent");
		// Read under the literal key "entity", the key AmazonS3TransferController writes.
		EntityS3 entity = (EntityS3) intent
				.getSerializableExtra("entity");
		// These are static fields, so the keys apply process-wide, not only to this intent.
		AmazonS3Constants.ACCESS_KEY = entity.s3AccessKey;
		AmazonS3Constants.SECRET_KEY = entity.s3SecretKey;
		// movieId must be a decimal integer string; otherwise parseInt throws
		// NumberFormatException and handling of this intent stops here.
		mMovie_id = Integer.parseInt(entity.movieId);
		mFacebook = entity.isShareToFacebook ? 1 : 0;
		mTwitter = entity.isShareToTwitter ? 1 : 0;
		mOpenrecConnect = entity.isShareToOpenrec ? 1 : 0;
		mReferenceId = entity.reference_id;
		mMetaTags = entity.metaTags;
		mShareToYoutube = entity.isShareToYoutube;
		mShareToNiconico = entity.isShareToNiconico;
		mChosenAccountName = entity.chosenAccountName;
		mYtGameTitle = entity.YtGameTitle;
		mGameComment = entity.comment;
		mMetaData = entity.metaData;

		mTransferManager = new TransferManager(AmazonS3Util.getS3Client(this));
		// True starts the upload right away; false leaves starting it to processComplete.
		boolean canUploadFlg = entity.canUploadFlg;

		if (canUploadFlg) {
			LogUtils.LOGD(TAG, "onHandleIntent starts uploadProcedure");
			try {
				// The upload runs on its own thread, and onHandleIntent waits for it, so the next
				// intent does not overwrite the fields set above while the thread reads them.
				Thread t = new Thread(new Runnable() {
					public void run() {
						uploadProcedure();
					}
				});
				t.setPriority(Thread.MIN_PRIORITY);
				t.start();
				t.join();
			} catch (Exception e) {
				e.printStackTrace();
				stopSelf();
			}
		} else {
			// The service stays, with its trim callback, until processComplete has run.
			// An upload that processComplete started is waited for in the same way.
			try {
				mTrimHeard.await();
				if (mTrimUpload != null) {
					mTrimUpload.join();
				}
			} catch (InterruptedException e) {
				// An interrupt ends the wait early; the transfer manager is still shut down below.
				e.printStackTrace();
			}
		}
		// This intent's uploads are over, so its transfer manager's threads end.
		mTransferManager.shutdownNow();
	}

	/**
	 * The for loop makes a single pass. Each step either succeeds and records 1, or fails, records
	 * 2 and breaks out. If a database save fails, the method returns at once.
	 */
	private void uploadProcedure() {
		// upload files to S3 and save the result

		LogUtils.LOGD(TAG, "uploadProcedure Start");

		// Collects the ids and statuses that sendUploadResult reports. Each status starts at -1
		// and takes the value of that step's upload.
		AmazonS3NetworkService.Entity entity = new AmazonS3NetworkService.Entity();
		entity.movie_id = mMovie_id;
		entity.twitter_flg = mTwitter;
		entity.facebook_flg = mFacebook;
		entity.openrec_flg = mOpenrecConnect;
		entity.metaTags = mMetaTags;

		// Bucket names come from string resources and are written to static fields before any
		// upload reads them.
		AmazonS3Constants.MOVIE_BUCKET = getString(R.string.movie_bucket);
		AmazonS3Constants.APPDATA_BUCKET = getString(R.string.appdata_bucket);

		Context context = getApplicationContext();
		// removing old game cache video
		String dirname = RequestUtils.getFilePath(
				"openrec_game_movie_path", context).substring(0,
				RequestUtils.getFilePath("openrec_game_movie_path",
						context).lastIndexOf("/"));
		// dirname is the game-movie path up to its last "/", e.g. "/a/b/x.mp4" gives "/a/b". Every
		// file getRemoveTargetList returns for it is deleted before this upload's files are named.
		List<String> removeList = RequestUtils.getRemoveTargetList(dirname);
		if (!removeList.isEmpty()) {
			for (int i = 0; i < removeList.size(); i++) {
				RequestUtils.removeFiles(removeList.get(i));
			}
		}

		// The saved timestamp names every file of this upload and becomes the row's prefix and
		// unique key; it is deleted right after reading, so a later run will not reuse it.
		String filename_b = MovieEditModel.getTimestampFromPref(context);
		MovieEditModel.deleteTimestampOfPref(context);
		LogUtils.LOGD(TAG, "openrec_game_movie_path" + ":"
				+ RequestUtils.getFilePath("openrec_game_movie_path", context));
		// The game movie becomes <timestamp>_video.mp4, and every later step uses this new path.
		String movie_path = RequestUtils.renameFileByParam(
				"openrec_game_movie_path", filename_b + "_video.mp4", context);
		// delete old files
		String original_file_path = RequestUtils.getFilePath(
				"openrec_record_path", context);
		RequestUtils.removeFiles(original_file_path);
		int subVideoType = 0; // 0:no subvideo 1:Facecamera 2:Voice only

		String facecam_path = RequestUtils.getFilePath(
				"openrec_facecam_movie_path", context);
		if (facecam_path != null) {
			facecam_path = RequestUtils.renameFileByParam(
					"openrec_facecam_movie_path",
					filename_b + "_subvideo.mp4", context);
			subVideoType = 1;
		}
		String voice_path = RequestUtils.getFilePath(
				"openrec_voice_data_path", context);
		// When both a face-camera file and a voice file exist, this check runs last, so
		// subVideoType ends as 2.
		if (voice_path != null) {
			voice_path = RequestUtils.renameFileByParam(
					"openrec_voice_data_path",
					filename_b + "_subvideo.mp4", context);
			subVideoType = 2;
		}
		// Every result flag starts at 0 (not done) and initial_uploading_status at 1; the steps
		// below set a flag to 1 on success or 2 on failure.
		UploadTargetsData data = new UploadTargetsData();
		data.movie_id = String.valueOf(entity.movie_id);
		data.reference_id = mReferenceId;
		data.video_md5 = FileUtils.md5(movie_path);
		data.twitter_flag = mTwitter;
		data.facebook_flag = mFacebook;
		data.openrec_flag = mOpenrecConnect;
		data.youtube_flag = mShareToYoutube ? 1 : 0;
		data.niconico_flag = mShareToNiconico ? 1 : 0;
		data.metatags = mMetaTags;
		data.retry_count = 0;
		data.result_original_thumb = 0;
		data.result_big_thumb = 0;
		data.result_middle_thumb = 0;
		data.result_small_thumb = 0;
		data.result_video = 0;
		data.result_subvideo = 0;
		data.notify_upload_api_result = 0;
		data.notify_upload_tpy_api_result = 0;
		data.niconico_upload_result = 0;
		data.youtube_upload_result = 0;
		data.youtube_video_id = "";
		data.subvideo_type = subVideoType;
		data.meta_data = mMetaData;
		data.file_name_prefix = filename_b;
		data.initial_uploading_status = 1;
		data.video_unique_key = filename_b;

		mDbManager = DbManager.getInstance(getApplicationContext());
		// If the row cannot be inserted, nothing is uploaded.
		if(!mDbManager.insertUploadTargets(data)){
			return;
		}


		// All four thumbnails come from this one frame and are written next to the renamed movie
		// under fixed names, so each run overwrites the files of the run before.
		Bitmap bitmap = RequestUtils.getThumbnailBitmap(this, movie_path);
		String thumbnailDir = movie_path.substring(0,
				movie_path.lastIndexOf("/"));
		String thunbnalName = "openrec-appdata";
		String dest = "";

		RequestUtils.onVideoWillUpload(String.valueOf(mMovie_id), VideoType.OPENREC);

		// original thumbnai
		boolean isAbort = false;
		for (; !isAbort;) {
			LogUtils.LOGD(TAG, "original thumb start");
			int status;
			String orgImagePath = thumbnailDir + "/" + thunbnalName + ".png";
			// For movie 286838 this gives "thumbnails/2869/286838.png".
			dest = "thumbnails/" + getS3FolderName(mMovie_id) + "/"
					+ String.valueOf(mMovie_id) + ".png";
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(new File(orgImagePath));
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			} // 解像度無変換
			catch (FileNotFoundException e) {
				e.printStackTrace();
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						// do nothing
					}
				}
			}
			status = upload(AmazonS3Constants.APPDATA_BUCKET, orgImagePath, dest,
                        Mode.OTHER, String.valueOf(mMovie_id));
			entity.ot_status = status;
			LogUtils.LOGD(TAG, "returned :status" + entity.ot_status);

			// upload returns 1 on success and 0 on failure; any other value records nothing, and
			// the next step runs.
			if (entity.ot_status == 1) {
				data.result_original_thumb = 1;
				RequestUtils.onVideoUploadProgressed(String.valueOf(mMovie_id), VideoType.OPENREC, 10.0F);
				// A failed save ends the procedure without marking failure or notifying the
				// server; the same holds after each later step.
				if(!mDbManager.updateUploadTargets(data)){
					return;
				}
			} else if (entity.ot_status == 0) {
				data.result_original_thumb = 2;
				setUploadResultFail(data);
				isAbort = true;
			}
			// !!次の処理を行うかの確認
			if (isAbort)
				break;

			// big thumbnail
			LogUtils.LOGD(TAG, "big thumb start");
			String bigImagePath = thumbnailDir + "/n_" + thunbnalName + ".png";
			// trim the file to big thumbnail size
			if (RequestUtils.trimmingImage(bitmap, 608,
                    342, bigImagePath, 0)) {
				dest = "thumbnails/" + getS3FolderName(mMovie_id) + "/" + "n_"
						+ String.valueOf(mMovie_id) + ".png";
				status = upload(AmazonS3Constants.APPDATA_BUCKET, bigImagePath, dest,
                            Mode.OTHER, String.valueOf(mMovie_id));
				entity.bt_status = status;

				if (entity.bt_status == 1) {
					data.result_big_thumb = 1;
					RequestUtils.onVideoUploadProgressed(String.valueOf(mMovie_id), VideoType.OPENREC, 17.5F);
					if(!mDbManager.updateUploadTargets(data)){
						return;
					}
				} else if (entity.bt_status == 0) {
					data.result_big_thumb = 2;
					setUploadResultFail(data);
					isAbort = true;
				}
			}
			if (isAbort)
				break;

			// middle thumbnail
			LogUtils.LOGD(TAG, "middle thumb start");
			String mImagePath = thumbnailDir + "/m_" + thunbnalName + ".png";
			// trim the file to middle thumbnail size
			int w = bitmap.getWidth() * 342
					/ bitmap.getHeight();
			// w keeps the frame's aspect ratio at height 342, with integer division truncating; a
			// 1280x720 frame gives 1280*342/720 = 608.
			if (RequestUtils.trimmingImage(bitmap, w, 342, mImagePath, 0)) {
				dest = "thumbnails/" + getS3FolderName(mMovie_id) + "/" + "m_"
						+ String.valueOf(mMovie_id) + ".png";
				status = upload(AmazonS3Constants.APPDATA_BUCKET, mImagePath, dest,
						Mode.OTHER, String.valueOf(mMovie_id));
				// Unlike the other thumbnails, this status is not stored in entity, so
				// sendUploadResult never sees it.
				if (status == 1) {
					data.result_middle_thumb = 1;
					RequestUtils.onVideoUploadProgressed(String.valueOf(mMovie_id), VideoType.OPENREC, 22.5F);
					if(!mDbManager.updateUploadTargets(data)){
						return;
					}
				} else if (status == 0) {
					data.result_middle_thumb = 2;
					setUploadResultFail(data);
					isAbort = true;
				}
			}
			if (isAbort)
				break;

			// small thumbnail
			LogUtils.LOGD(TAG, "small thumb start");
			String smallImagePath = thumbnailDir + "/s_" + thunbnalName + ".png";
			// trim the file to small thumbnail size
			if (RequestUtils.trimmingImage(bitmap, 250,
                    140, smallImagePath, 0)) {
				dest = "thumbnails/" + getS3FolderName(mMovie_id) + "/" + "s_"
						+ String.valueOf(mMovie_id) + ".png";
				status = upload(AmazonS3Constants.APPDATA_BUCKET, smallImagePath, dest,
                            Mode.OTHER, String.valueOf(mMovie_id));
				entity.st_status = status;

				if (entity.st_status == 1) {
					data.result_small_thumb = 1;
					RequestUtils.onVideoUploadProgressed(String.valueOf(mMovie_id), VideoType.OPENREC, 25.0F);
					if(!mDbManager.updateUploadTargets(data)){
						return;
					}
				} else if (entity.st_status == 0) {
					data.result_small_thumb = 2;
					setUploadResultFail(data);
					isAbort = true;
				}
			}

			if (isAbort)
				break;

			// facecam
			if (facecam_path != null) {
				LogUtils.LOGD(TAG, "facecam start");

				// The face file's MD5 is taken before upload and sent with the result; the S3 key
				// uses mReferenceId instead.
				entity.facecam_refer_id = FileUtils.md5(facecam_path);
				// ex. 286838_jsdk2j34kjsfkwfnskdfjsdjf_facecam.mp4
				dest = getS3FolderName(mMovie_id) + "/"
						+ String.valueOf(mMovie_id) + "_"
						+ mReferenceId + "_" + "facecam.mp4";
				status = upload(AmazonS3Constants.MOVIE_BUCKET, facecam_path, dest,
                            Mode.FACE, String.valueOf(mMovie_id));
				entity.cv_status = status;

				if (entity.cv_status == 1) {
					// The face-camera and voice steps both write result_subvideo and both report
					// 49 percent.
					data.result_subvideo = 1;
					RequestUtils.onVideoUploadProgressed(String.valueOf(mMovie_id), VideoType.OPENREC, 49.0F);
					if(!mDbManager.updateUploadTargets(data)){
						return;
					}
				} else if (entity.cv_status == 0) {
					data.result_subvideo = 2;
					setUploadResultFail(data);
					isAbort = true;
				}
			}
			if (isAbort)
				break;

			// voice
			if (voice_path != null) {
				LogUtils.LOGD(TAG, "voice start");

				entity.voice_refer_id = FileUtils.md5(voice_path);
				// ex. 286838_jsdk2j34kjsfkwfnskdfjsdjf_voice.mp4
				dest = getS3FolderName(mMovie_id) + "/"
						+ String.valueOf(mMovie_id) + "_"
						+ mReferenceId + "_" + "voice.mp4";
				status = upload(AmazonS3Constants.MOVIE_BUCKET, voice_path, dest,
                            Mode.VOICE, String.valueOf(mMovie_id));
				entity.av_status = status;

				if (entity.av_status == 1) {
					data.result_subvideo = 1;
					RequestUtils.onVideoUploadProgressed(String.valueOf(mMovie_id), VideoType.OPENREC, 49.0F);
					if(!mDbManager.updateUploadTargets(data)){
						return;
					}
				} else if (entity.av_status == 0) {
					data.result_subvideo = 2;
					setUploadResultFail(data);
					isAbort = true;
				}
			}

			if (isAbort)
				break;

			// game video
			LogUtils.LOGD(TAG, "game video start");

			// entity.reference_id carries the game movie's MD5, while the S3 key below uses
			// mReferenceId from the intent.
			entity.reference_id = FileUtils.md5(movie_path);
			// ex. 286838_jsdk2j34kjsfkwfnskdfjsdjf_game.mp4
			dest = getS3FolderName(mMovie_id) + "/" + String.valueOf(mMovie_id)
					+ "_" + mReferenceId + "_" + "game.mp4";
			status = upload(AmazonS3Constants.MOVIE_BUCKET, movie_path, dest,
                        Mode.GAME, String.valueOf(mMovie_id));
			entity.gv_status = status;

			if (entity.gv_status == 1) {
				data.result_video = 1;
				RequestUtils.onVideoUploadProgressed(String.valueOf(mMovie_id), VideoType.OPENREC, 99.0F);
				if(!mDbManager.updateUploadTargets(data)){
					return;
				}
			} else if (entity.gv_status == 0) {
				data.result_video = 2;
				setUploadResultFail(data);
				isAbort = true;
			}

			if (isAbort)
				break;

			// The server is told only after every step through the game video has passed without
			// abort.
			if (sendUploadResult(entity)) {
				data.notify_upload_api_result = 1;
				// Saved, so a row kept for the sharing services shows the server was told.
				mDbManager.updateUploadTargets(data);
				LogUtils.LOGD(TAG, "DBGGGG:Amazons3_going to save path :" + movie_path);
				// Remembers the uploaded movie path under "s3lastmovie".
				RequestUtils.savePath(context,"s3lastmovie", movie_path);
				if (facecam_path != null)
					RequestUtils.removeFiles(facecam_path);
				if (voice_path != null)
					RequestUtils.removeFiles(voice_path);
				LogUtils.LOGD(TAG, "uploadProcedure End");

				RequestUtils.onVideoFinishedUploading(String.valueOf(mMovie_id), VideoType.OPENREC, true);

				// enter Youtube service.
				if (mShareToYoutube) { // niconicoある場合のチェックは、youtubeのアップロードサービス終了後に行う
					LogUtils.LOGD(TAG, "start upload to Youtube");
					Intent youtubeService = new Intent(context,
							YoutubeUploadService.class);
					youtubeService.putExtra("accountName",
							mChosenAccountName); // account nickname
					youtubeService.putExtra("gameTitle", mYtGameTitle);
					youtubeService.putExtra("comment", mGameComment);
					youtubeService.putExtra("nicocheck", mShareToNiconico);
					youtubeService.putExtra("movieId", data.movie_id);
					startService(youtubeService);
				} else if (mShareToNiconico) {
					RequestUtils.niconicoAuth(context, mYtGameTitle, mGameComment, data.movie_id, null, null);
				}else{
					// With no sharing service to follow, the row and the local movie are removed;
					// otherwise both stay for that service.
					mDbManager.deleteDataByMovieId(data.movie_id);
					RequestUtils.removeFiles(movie_path);
				}
			} else {
				// A failed notification marks nothing else failed, because every upload flag is
				// already 1 or 0.
				data.notify_upload_api_result = 2;
				setUploadResultFail(data);
			}

			break;
		}
	}

	/**
	 * Returns false only for RequestUtils.NetworkException; any other exception from
	 * notifyUploadStatus reaches the caller.
	 */
	private boolean sendUploadResult(Entity entity) {
		LogUtils.LOGD(TAG, "sendUploadResult");

		boolean res = true;
		try {
			RequestUtils.notifyUploadStatus(getApplicationContext(), entity);
		} catch (RequestUtils.NetworkException e) {
			LogUtils.LOGD(TAG, "sendUploadResult:" + e);
			res = false;
		}
		return res;
	}

	/**
	 * Groups ids by hundreds: 1–100 give "1", 101–200 give "2", and 286838 gives (286837/100)+1 =
	 * 2869. Java division truncates toward zero, so 0 also gives "1".
	 */
	private String getS3FolderName(int movie_id) {
		return String.valueOf(((movie_id - 1) / 100) + 1);
	}

	/**
	 * A new AmazonS3UploadModel is made for each file, and all of them share the intent's
	 * TransferManager; its result is returned unchanged.
	 */
	private int upload(String bucket, String filePath, String fileKey, Mode mode, String movieId) {
		AmazonS3UploadModel aum = new AmazonS3UploadModel(this, mTransferManager, mode, movieId);
		int result = aum.upload(bucket, filePath, fileKey);
		LogUtils.LOGD(TAG, "result:" + result);
		return result;
	}

	// marks the failed step and every step after it as failed, then saves the result
	private void setUploadResultFail(UploadTargetsData data) {
		LogUtils.LOGD(TAG, "setUploadResultFail");
		// A failed run never leaves initial_uploading_status at 1.
		data.initial_uploading_status = 0;
		// Checks run in upload order: original, big, middle, small, then subvideo; the first flag
		// found at 2 forces the flags of the steps after it to 2. The subvideo flag is only forced
		// when a subvideo exists.
		if (data.result_original_thumb == 2) {
			data.result_big_thumb = 2;
			data.result_middle_thumb = 2;
			data.result_small_thumb = 2;
			if (data.subvideo_type != 0) {
				data.result_subvideo = 2;
			}
			data.result_video = 2;
		} else if (data.result_big_thumb == 2) {
			// Example: the big thumbnail fails with subvideo_type 1, so middle, small, subvideo
			// and video all become 2 and original stays 1.
			data.result_middle_thumb = 2;
			data.result_small_thumb = 2;
			if (data.subvideo_type != 0) {
				data.result_subvideo = 2;
			}
			data.result_video = 2;
		} else if (data.result_middle_thumb == 2) {
			data.result_small_thumb = 2;
			if (data.subvideo_type != 0) {
				data.result_subvideo = 2;
			}
			data.result_video = 2;
		} else if (data.result_small_thumb == 2) {
			if (data.subvideo_type != 0) {
				data.result_subvideo = 2;
			}
			data.result_video = 2;
		} else if (data.result_subvideo == 2) {
			data.result_video = 2;
		}
		// The finished-with-failure event is sent only if the row was saved.
		if (mDbManager.updateUploadTargets(data)) {
			RequestUtils.onVideoFinishedUploading(String.valueOf(mMovie_id), VideoType.OPENREC, false);
		}
	}

	/**
	 * Payload for notifyUploadStatus. A status of -1 means that step's upload never ran, for
	 * example a thumbnail whose trimming failed.
	 */
	public static class Entity implements Serializable {
		public int movie_id = -1;
		public int ot_status = -1;
		public int bt_status = -1;
		public int st_status = -1;
		public int gv_status = -1;
		public int cv_status = -1;
		public int av_status = -1;
		public String reference_id = "";
		public String facecam_refer_id = "";
		public String voice_refer_id = "";
		public int twitter_flg = -1;
		public int facebook_flg = -1;
		public int openrec_flg = -1;
		public String metaTags = "";
	}

	/**
	 * Intent payload read by onHandleIntent: the S3 keys, movieId, reference_id, tags, metadata,
	 * share flags, account name, YtGameTitle and comment. canUploadFlg chooses between uploading
	 * at once and waiting for the trim.
	 */
	public static class EntityS3 implements Serializable {
		public String s3AccessKey;
		public String s3SecretKey;
		public String movieId;
		public String videoDuration;
		public String videoPath;
		public String reference_id;
		public String metaTags;
		public String metaData;
		public String gameVideoWidth = "0";
		public String gameVideoHeight = "0";
		public String faceVideoWidth = "0";
		public String faceVideoHeight = "0";
		public String score = "-1";
		public String level = "-1";
		public String nickname;
		public String playerId;
		public String gameTitle;
		public String comment;
		public String devKey;
		public boolean canUploadFlg;
		public boolean isShareToTwitter;
		public boolean isShareToFacebook;
		public boolean isShareToOpenrec;
		public boolean isShareToYoutube;
		public boolean isShareToNiconico;
		public String chosenAccountName; // Youtube account select
		public String YtGameTitle;
		public String nico_client_id;
		public String nico_client_secret;
		public String nico_callback_url;
	}

	/**
	 * Mode of processing upload by which type video
	 */
	public enum Mode {
		/**
		 * Passed to AmazonS3UploadModel: OTHER for every thumbnail, and GAME, FACE or VOICE for
		 * the matching video.
		 */
		OTHER, GAME, FACE, VOICE,
	}
}
