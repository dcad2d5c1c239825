package jp.co.dalrizo.openrec.service;

import jp.co.dalrizo.openrec.VideoType;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.InputStreamContent;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoListResponse;
import com.google.api.services.youtube.model.VideoSnippet;
import com.google.api.services.youtube.model.VideoStatus;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.co.dalrizo.openrec.util.LogUtils;
import jp.co.dalrizo.openrec.util.RequestUtils;

/**
 * Static helper for a YouTube upload; it returns the new video id, or null on any failure.
 */
public class ResumableUpload  {
    private static final String TAG = "ResumableUpload";
    private static final String SUCCEEDED = "succeeded";


    public static final String[] DEFAULT_KEYWORDS = {"MultiSquash", "Game"};

    private static int UPLOAD_NOTIFICATION_ID = 1001;
    private static int PLAYBACK_NOTIFICATION_ID = 1002;
    private static String VIDEO_FILE_FORMAT = "video/*";

    /**
     * Holds the context from the latest upload call; it is used to save the uploaded path.
     */
    static Context mContext;

	/**
	 * Blocks until the insert completes, so call it off the UI thread. On an auth error it
	 * broadcasts the recovery intent and returns null.
	 */
	public static String upload(YouTube youtube,String gametitle ,Context context, final String movieId) {
        String videoId = null;

        mContext = context;

        String movie_path = RequestUtils.getFilePath("s3lastmovie", context);
        InputStream videoStream = null;

        try {
            // Add extra information to the video before uploading.
            Video videoObjectDefiningMetadata = new Video();

            // Set the video to be publicly visible.
            VideoStatus status = new VideoStatus();
            status.setPrivacyStatus("public");
            videoObjectDefiningMetadata.setStatus(status);

            // Most of the video's metadata is set on the VideoSnippet object.
            VideoSnippet snippet = new VideoSnippet();

            Calendar.getInstance();
            snippet.setTitle(gametitle);

            // Set the keyword tags that you want to associate with the video.
            List<String> tags = new ArrayList<String>();
            tags.add(gametitle);
            snippet.setTags(tags);

            // Add the completed snippet object to the video resource.
            videoObjectDefiningMetadata.setSnippet(snippet);

            File videoFile = new File(movie_path);
            LogUtils.LOGD(TAG, "You chose " + videoFile + " to upload.");

            videoStream = new BufferedInputStream(new FileInputStream(videoFile));
            InputStreamContent mediaContent = new InputStreamContent(VIDEO_FILE_FORMAT, videoStream);
            // The uploader needs a known length to compute getProgress(); without it no percentage
            // can be reported.
            mediaContent.setLength(videoFile.length());
            LogUtils.LOGD(TAG, "videoFile.length()=" + videoFile.length());

            // Insert the video. The command sends three arguments. The first specifies which information the API request is setting and which information the API response should return. The second argument is the video resource that contains metadata about the new video. The third argument is the actual video content.
            YouTube.Videos.Insert videoInsert = youtube.videos().insert("snippet,statistics,status", videoObjectDefiningMetadata, mediaContent);

            // Set the upload type and add an event listener.
            MediaHttpUploader mediaUploader = videoInsert.getMediaHttpUploader();
            // false selects resumable, chunked upload, so progress callbacks arrive per chunk
            // instead of once for a single request.
            mediaUploader.setDirectUploadEnabled(false);

            // A MediaHttpUploaderProgressListener catches events that occur while the video file is being uploaded.
            // The listener logs the upload state and reports progress updates.
            MediaHttpUploaderProgressListener progressListener = new MediaHttpUploaderProgressListener() {

                public void progressChanged(MediaHttpUploader uploader) throws IOException {

                    switch (uploader.getUploadState()) {
                        case INITIATION_STARTED:
                            LogUtils.LOGD(TAG, "Initiation Started");
                            break;
                        case INITIATION_COMPLETE:
                            LogUtils.LOGD(TAG, "Initiation Completed");
                            break;
                        case MEDIA_IN_PROGRESS:
                            LogUtils.LOGD(TAG, "Upload in progress");
                            // getProgress() runs from 0 to 1, so 0.25 becomes 25.0 percent.
                            float persent = (float) uploader.getProgress() * 100.0f;
                            LogUtils.LOGD(TAG, "Upload percentage: " + persent);

                            RequestUtils.onVideoUploadProgressed(movieId,VideoType.YOUTUBE,persent);
                            break;
                        case NOT_STARTED:
                        case MEDIA_COMPLETE:
                            LogUtils.LOGD(TAG, "Upload Not Started!");
                        default:
                            break;
                    }
                }
            };
            mediaUploader.setProgressListener(progressListener);

            // Call the API and upload the video.
            Video returnedVideo = videoInsert.execute();
            LogUtils.LOGD(TAG, "Video upload completed");

            // Remember the path of the uploaded movie.
            RequestUtils.savePath(mContext, "youtubelastmovie", movie_path);


            // Print data about the newly inserted video from the API response.
            videoId = returnedVideo.getId();
            LogUtils.LOGD(TAG, String.format("videoId = [%s]", videoId));

        } catch (GooglePlayServicesAvailabilityIOException availabilityException) {
            LogUtils.LOGE(TAG, "GooglePlayServicesAvailabilityIOException", availabilityException);
            return videoId;
        } catch (UserRecoverableAuthIOException userRecoverableException) {
            LogUtils.LOGD(TAG, String.format("UserRecoverableAuthIOException: %s", userRecoverableException.getMessage()));
            // The caller still gets null; the upload must be started again once the user grants
            // access.
            requestAuth(context, userRecoverableException);
            return videoId;
        } catch (Exception e) {
            LogUtils.LOGE(TAG, "Exception", e);
            videoId = null;
            return videoId;
        } finally {
            // The file is closed whether or not the upload got through.
            if (videoStream != null) {
                try {
                    videoStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return videoId;
    }

    /**
     * Wraps the exception's intent in a local broadcast. A receiver must be registered through
     * LocalBroadcastManager in this process with the same action and extra key.
     */
    private static void requestAuth(Context context, UserRecoverableAuthIOException e) {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        Intent originalIntent = e.getIntent();
        Intent runReqAuthIntent = new Intent("jp.co.dalrizo.openrec_android.RequestAuth");

        runReqAuthIntent.putExtra("jp.co.dalrizo.openrec_android.RequestAuth.param", originalIntent);
        broadcastManager.sendBroadcast(runReqAuthIntent);

        LogUtils.LOGD(TAG, String.format("Sent broadcast %s", "jp.co.dalrizo.openrec_android.RequestAuth"));
    }

    /**
     * Returns true only when exactly one video matches and its processing status is "succeeded". A
     * missing video, any other status, or an IOException gives false.
     */
    public static boolean checkIfProcessed(String videoId, YouTube youtube) {
        boolean ret = true;
        try {
            YouTube.Videos.List list = youtube.videos().list("processingDetails");
            list.setId(videoId);

            VideoListResponse listResponse = list.execute();
            List<Video> videos = listResponse.getItems();

            // Zero matches, or more than one, count as not found.
            if(videos.size() != 1) {
                LogUtils.LOGD(TAG, String.format("Can't find video with ID [%s]", videoId));
                return false;
            }

            Video video = videos.get(0); //No need for nullcheck, exception would be thrown earlier
            String processingStatus = video.getProcessingDetails().getProcessingStatus();

            LogUtils.LOGD(TAG, String.format("Processing status of [%s] is [%s]", videoId, processingStatus));

            if (processingStatus.equals(SUCCEEDED)) {
                return ret;
            }
        } catch (IOException e) {
            LogUtils.LOGE(TAG, "Error fetching video metadata", e);
        }
        return false;
    }
}
