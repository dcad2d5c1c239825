/*
 * Holds one upload record as public fields: per-service share flags, per-part upload results,
 * identifiers and metadata for a movie, and integer codes for flag, result, initial-state and
 * sub-video values. Apart from toString it has no behaviour, so callers read and write every field
 * directly and nothing here checks that a field holds one of the listed codes.
 */
package jp.co.dalrizo.openrec.database;

public class UploadTargetsData {

    /**
     * The class itself never reads these code constants or ties them to fields; matching codes to
     * the int fields below is left to the code that fills them.
     */
    public static final int SHARED_FLAG_NONE = 0;
    public static final int SHARED_FLAG_SHARE = 1;
    public static final int SHARED_FLAG_UNKNOWN = -1;

    public static final int UPLOAD_RESULT_NONE = 0;
    public static final int UPLOAD_RESULT_SUCCESSES = 1;
    public static final int UPLOAD_RESULT_FAILED = 2;

    public static final int INITIAL_UPLOADING_STATE_WAIT = 0;
    public static final int INITIAL_UPLOADING_STATE_UPLOADING = 1;

    public static final int SUB_VIDEO_TYPE_NONE = 0;
    public static final int SUB_VIDEO_TYPE_FACE_CAMERA = 1;
    public static final int SUB_VIDEO_TYPE_VOICE = 2;

    public int twitter_flag;
    public int facebook_flag;
    public int openrec_flag;
    public int youtube_flag;
    public int niconico_flag;

    public int result_original_thumb;
    public int result_big_thumb ;
    public int result_middle_thumb;
    public int result_small_thumb;
    public int result_video;
    public int result_subvideo;

    public int notify_upload_api_result;
    public int notify_upload_tpy_api_result;
    public int niconico_upload_result;
    public int youtube_upload_result;

    public String movie_id;
    public String reference_id;
    public String video_md5;
    public String video_unique_key;
    public String metatags;
    public int retry_count;
    public String youtube_video_id;

    public int subvideo_type;
    public String meta_data;
    public String file_name_prefix;
    public int initial_uploading_status;

    /**
     * Retry limit constant; this class never compares retry_count with it or increments the count,
     * so enforcing the limit falls to callers.
     */
    public static final int MAX_RETRY_COUNT = 5;


    @Override
    public String toString() {
        // Joins each label and value with no separator between one value and the next label, so a
        // record reads like movie_id:12reference_id:null...; null strings print as null.
        return "movie_id:" + movie_id
        + "reference_id:" + reference_id
        + "video_md5:" + video_md5
        + "twitter_flag:" + twitter_flag
        + "facebook_flag:" + facebook_flag
        + "openrec_flag:" + openrec_flag
        + "youtube_flag:" + youtube_flag
        + "niconico_flag:" + niconico_flag
        + "metatags:" + metatags
        + "retry_count:" + retry_count
        + "result_original_thumb:" + result_original_thumb
        + "result_big_thumb:" + result_big_thumb
        + "result_middle_thumb:" + result_middle_thumb
        + "result_small_thumb:" + result_small_thumb
        + "result_video:" + result_video
        + "result_subvideo:" + result_subvideo
        + "notify_upload_api_result:" + notify_upload_api_result
        + "notify_upload_tpy_api_result:" + notify_upload_tpy_api_result
        + "niconico_upload_result:" + niconico_upload_result
        + "youtube_upload_result:" + youtube_upload_result
        + "youtube_video_id:" + youtube_video_id
        + "subvideo_type:" + subvideo_type
        + "meta_data:" + meta_data
        + "file_name_prefix:" + file_name_prefix
        + "initial_uploading_status:" + initial_uploading_status
        + "video_unique_key:" + video_unique_key;

    }

}
