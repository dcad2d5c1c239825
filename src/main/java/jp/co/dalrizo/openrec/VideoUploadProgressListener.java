/*
 * Callbacks for a video upload, by id and service: before it starts, as it progresses, and when it
 * ends with its outcome.
 */
package jp.co.dalrizo.openrec;

/**
 * The game's upload callbacks, set with Openrec.setVideoUploadListener.
 */
public interface VideoUploadProgressListener {
    void onVideoWillUpload(String videoId, VideoType videoType);

    void onVideoUploadProgressed(String videoId, VideoType videoType, float progress);

    void onVideoFinishedUploading(String videoId, VideoType videoType, boolean success);
}
