/*
 * Lets the user pick an image source (camera or gallery), brings the image into a cache file in
 * the app's internal profile directory, and hands it to an external crop activity that writes a
 * square icon file, whose path then goes back to the caller. A status stored as an extra on the
 * activity's own Intent records the current step: none, dialog shown, external activity running,
 * or finishing. Dialog callbacks, onActivityResult and finish(int, Intent) read that status to
 * decide whether closing a dialog ends the flow, and to avoid finishing twice. Both finish paths
 * delete the cache file. An image that does not already sit at the cache path is first copied
 * there in the background by DownloadSelectFileTask.
 */
package jp.co.dalrizo.openrec.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;

import java.io.File;

import jp.co.dalrizo.openrec.R;
import jp.co.dalrizo.openrec.model.MovieEditModel;
import jp.co.dalrizo.openrec.util.FileUtils;

/**
 * プロフィールアイコンの変更を行うActivity。
 *
 */
public class ChangeProfileIconActivity extends FragmentActivity implements ListDialogFragment.OnSelectItemListener, ConfirmDialogFragment.OnButtonClickListener {

    /** アイコンの保存ディレクトリ名 */
    private static final String PROFILE_ICON_DIR_NAME = "profile";
    /** 確定したアイコンのファイル名 */
    private static final String PROFILE_ICON_FILE_NAME = "profile_icon_image.png";
    /** キャッシュ保存のアイコンのファイル名 */
    private static final String PROFILE_ICON_CACHE_FILE_NAME = "profile_icon_cache_image.png";

    /** アイコン画像を取得するIntent Extra Key(戻り値として使用) */
    public static final String RESULT_EXTRA_ICON_DATA_KEY = "data";
    /** アイコン画像を消すことを指示するIntent Extra Key(戻り値として使用) */
    public static final String RESULT_EXTRA_ICON_DELETE_KEY = "delete";

    /** Intentに付与するStateのKey */
    private static final String ACTIVITY_STATUS_KEY = "state";

    /** 初期化状態などStateがない状態 */
    private static final int ACTIVITY_STATUS_NONE = 0;
    /** ダイアログ表示中 */
    private static final int ACTIVITY_STATUS_SHOW_DIALOG = 1;
    /** 外部Activityを起動中 */
    private static final int ACTIVITY_STATUS_SHOW_EXTERNAL = 2;
    /** Activityを終了する */
    private static final int ACTIVITY_STATUS_FINISH = 3;

    /** ギャラリー選択のRequestCode */
    private static final int REQUEST_START_GALLERY = 0;
    /** カメラ起動のRequestCode */
    private static final int REQUEST_START_CAMERA = 1;
    /** トリミングアプリのRequestCode */
    private static final int REQUEST_START_TRIM = 2;

    /** アイコンのタイプ:確定 */
    private static final int PROFILE_ICON_TYPE_IMAGE = 0;
    /** アイコンのタイプ:キャッシュ */
    private static final int PROFILE_ICON_TYPE_CACHE = 1;


    /**
     * プロフィールアイコン変更のActivityを起動する。
     *
     */
    public static void startActivity(Activity activity, int requestCode) {
        // Launched for a result so the caller's onActivityResult gets the icon path, or the delete
        // flag, back under the given requestCode.
        Intent i = new Intent(activity, ChangeProfileIconActivity.class);
        activity.startActivityForResult(i, requestCode);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = this.getIntent();
        if(intent == null) {
            intent = new Intent();
        }

        this.setContentView(R.layout.activity_change_profile_icon);
        // The activity's state is kept as an extra on its own Intent, and saved with the instance
        // state, since recreation brings back the Intent it was started with. A fresh start shows
        // the source dialog. After recreation while that dialog was up, the activity ends as
        // canceled rather than rebuilding the dialog. In any other state it waits for
        // onActivityResult.
        if (savedInstanceState == null) {
            // 初回起動時には、ダイアログを表示する。
            showSelectTargetDialog();
        } else if(savedInstanceState.getInt(ACTIVITY_STATUS_KEY, ACTIVITY_STATUS_NONE) == ACTIVITY_STATUS_SHOW_DIALOG) {
            // ダイアログ表示中だった場合は終了する。
            finish(Activity.RESULT_CANCELED);
        }
    }

    private void finish(int result) {
        this.finish(result, null);
    }

    /**
     * Setting the status to FINISH before ending means a repeated call only deletes the cache file
     * again; it neither sets the result a second time nor calls finish again. With a null data
     * only the result code is set. If there is no Intent, check stays false and the activity
     * finishes without this guard.
     */
    private void finish(int result, Intent data) {
        Intent intent = this.getIntent();
        boolean check = false;
        if (intent != null) {
            if(intent.getIntExtra(ACTIVITY_STATUS_KEY, ACTIVITY_STATUS_NONE) == ACTIVITY_STATUS_FINISH) {
                // 既に終了処理済みの場合は二重に終了しない
                check = true;
            } else {
                intent.putExtra(ACTIVITY_STATUS_KEY, ACTIVITY_STATUS_FINISH);
                this.setIntent(intent);
            }
        }

        // キャッシュファイルを削除
        File cacheFile = new File(getIconImagePath(this, PROFILE_ICON_TYPE_CACHE));
        // This runs even on a repeated call; File.delete on a file that is already gone just
        // returns false.
        cacheFile.delete();

        if(check == false){
            if (data == null) {
                this.setResult(result);
            } else {
                this.setResult(result, data);
            }
            this.finish();
        }

    }

    @Override
    public void finish() {
        File cacheFile = new File(getIconImagePath(this, PROFILE_ICON_TYPE_CACHE));
        cacheFile.delete();

        super.finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The status lives in the Intent extra, so it is copied into the Bundle here for onCreate
        // to check after recreation.
        outState.putInt(ACTIVITY_STATUS_KEY, getIntent().getIntExtra(ACTIVITY_STATUS_KEY, ACTIVITY_STATUS_NONE));
    }

    /**
     * イメージ取得元を選択するダイアログを表示する。
     */
    private void showSelectTargetDialog() {
        Intent intent = this.getIntent();
        if(intent == null) {
            intent = new Intent();
        }
        // While the status is SHOW_DIALOG, closing the dialog ends the activity through
        // checkDialogFinish. Choosing camera or gallery moves the status to SHOW_EXTERNAL first,
        // so a dismiss or cancel arriving after that choice leaves the activity running.
        intent.putExtra(ACTIVITY_STATUS_KEY, ACTIVITY_STATUS_SHOW_DIALOG);
        this.setIntent(intent);

        int[] colors = {this.getResources().getColor(R.color.black) ,this.getResources().getColor(R.color.black),this.getResources().getColor(android.R.color.holo_red_light)};
        boolean[] enables = {true,true};

        ListDialogFragment ldf = ListDialogFragment.newInstance(R.string.trimming_target_title, R.array.trimming_target_list, colors, enables, 0, this);

        ldf.show(getFragmentManager(), "dialog");
    }

    @Override
    public void onSelectItem(int requestCode, int position) {
        // Only positions 0 and 1 start anything; every other position is handled like a cancel,
        // which ends the activity only while the status is still SHOW_DIALOG.
        switch (position) {
            case 0: //カメラ選択
                startCamera();
                break;
            case 1: //ギャラリー選択
                startGallery();
                break;
            default: //キャンセル選択
                onCancel(requestCode);
                break;
        }
    }

    @Override
    public void onDismiss(int requestCode) {
        checkDialogFinish();
    }

    @Override
    public void onCancel(int requestCode) {
        checkDialogFinish();
    }

    /**
    * ダイアログ表示中の状態のまま閉じた場合には、Activityを終了する。
    */
    private void checkDialogFinish() {
        Intent intent = this.getIntent();
        // A missing Intent also counts as "dialog still showing". Any other status means a source
        // was already chosen, so the dialog closing is not the end of the flow.
        if(intent == null || intent.getIntExtra(ACTIVITY_STATUS_KEY, ACTIVITY_STATUS_NONE) == ACTIVITY_STATUS_SHOW_DIALOG) {
            finish(Activity.RESULT_CANCELED);
        }
    }

    /**
     * エラーダイアログを表示する。
     *
     */
    private void showErrorDialog(int errorStringId) {
        Intent intent = this.getIntent();
        if (intent == null) {
            intent = new Intent();
        }
        // The error dialog reuses SHOW_DIALOG, so a recreation while it is up also ends the
        // activity as canceled in onCreate.
        intent.putExtra(ACTIVITY_STATUS_KEY, ACTIVITY_STATUS_SHOW_DIALOG);
        this.setIntent(intent);
        ConfirmDialogFragment cdf = ConfirmDialogFragment.newInstance(getString(errorStringId), 0);
        cdf.show(getSupportFragmentManager(), "dialog");
    }

    @Override
    public void onClose(int requestCode) {
        // The requestCode is not read; closing any error dialog ends the whole flow as canceled.
        this.finish(Activity.RESULT_CANCELED);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // If camera or gallery is left without a result, the source dialog comes back so the user
        // can choose again. If the crop is left without a result, the activity ends. Unknown
        // request codes are ignored.
        switch(requestCode) {
            case REQUEST_START_CAMERA:
            case REQUEST_START_GALLERY:
                if(resultCode == Activity.RESULT_OK) {
                    startTrim(data);
                } else {
                    this.showSelectTargetDialog();
                }
                break;
            case REQUEST_START_TRIM:
                if(resultCode == Activity.RESULT_OK) {
                    returnTrimmingData();
                } else {
                    finish(Activity.RESULT_CANCELED);
                }
                break;
        }
    }

    /**
     * カメラを起動する。
     */
    private void startCamera() {
        // SHOW_EXTERNAL is set before launching, so the selection dialog's dismiss callbacks and a
        // recreation during the camera do not end the activity.
        setExternalState();

        //カメラアプリ起動
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        //保存ファイルの指定
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(getIconImagePath(this, PROFILE_ICON_TYPE_CACHE))));
        try{
            this.startActivityForResult(intent, REQUEST_START_CAMERA);
        } catch (Exception e) {
            // startActivityForResult throws when no activity handles the Intent; the error dialog
            // then takes over the flow.
            showErrorDialog(R.string.error_start_camera);
        }
    }

    /**
     * ギャラリーを起動する。
     */
    private void startGallery() {
        setExternalState();

        Intent intent = new Intent(Intent.ACTION_PICK);
        // The pick result's data Uri points at the chosen image, which startTrim compares with the
        // cache path.
        intent.setType("image/*");
        try{
            this.startActivityForResult(intent, REQUEST_START_GALLERY);
        } catch (Exception e) {
            showErrorDialog(R.string.error_start_gallery);
        }
    }

    /**
     * プロフィールアイコン削除。
     */
    private void deleteProfileIcon() {
        // Removes the confirmed icon and returns RESULT_OK with the delete flag true and no path
        // extra.
        new File(getIconImagePath(this, PROFILE_ICON_TYPE_IMAGE)).delete();
        Intent intent = new Intent();
        intent.putExtra(RESULT_EXTRA_ICON_DELETE_KEY, true);
        finish(Activity.RESULT_OK, intent);
    }

    /**
     * GalleryやCameraから戻ってきて選択したファイルを、トリミングアプリに渡す。
     */
    private void startTrim(Intent data) {
        // A returned Uri whose path differs from the cache path means the image lives elsewhere
        // and is copied in the background. With no data, no Uri, or a Uri pointing at the cache
        // file itself, the cache file is used directly if it exists; otherwise the source dialog
        // is shown again.
        String traget = getIconImagePath(this, PROFILE_ICON_TYPE_CACHE);
        boolean problem = false;
        Uri uri = null;
        boolean fileInvalidFlg = false;
        if(data != null) {
            uri = data.getData();
            if(problem == false && uri != null) {
                if(traget.equals(uri.getPath()) == false) {
                    fileInvalidFlg = true;
                }
            }
        }
        if(problem) {
            showSelectTargetDialog();
        } else if(fileInvalidFlg) {
            //選択されたデータがキャッシュに無いので取得する
            new DownloadSelectFileTask(traget, uri).execute();
        } else {
            File cacheFile = new File(traget);
            if(cacheFile.exists()) {
                //データをトリミングアプリに投げる
                startCropApp(cacheFile.getAbsolutePath(), null);
            } else {
                showSelectTargetDialog();
            }
        }
    }

    /**
     * 選択したファイルをトリミングアプリに渡して起動する。
     */
    private void startCropApp(String path, Uri getImageUri) {
        setExternalState();

        // The pixel size is used for both outputX and outputY, with a 1:1 aspect, so the crop asks
        // for a square of that many pixels.
        int size = getResources().getDimensionPixelSize(R.dimen.trim_image_size);
        String setPath = getIconImagePath(this, PROFILE_ICON_TYPE_IMAGE);
        // An icon from an earlier time goes first, so only what this crop writes counts.
        new File(setPath).delete();

        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(Uri.fromFile(new File(path)), "image/*");
        intent.putExtra("outputX", size);
        intent.putExtra("outputY", size);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("scale", true);
        // With return-data false and EXTRA_OUTPUT set, the crop result is expected as the
        // confirmed icon file rather than inside the result Intent; returnTrimmingData checks only
        // that file.
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(setPath)));
        // For an image copied from a content provider, the provider's Uri is set as the crop input
        // in place of the copied file's Uri.
        if(getImageUri != null) {
            intent.setData(getImageUri);
        }
        try{
            this.startActivityForResult(intent, REQUEST_START_TRIM);
        } catch (Exception e) {
            showErrorDialog(R.string.error_start_crop);
        }
    }

    /**
     * Called before each external launch (camera, gallery, crop), so onCreate and
     * checkDialogFinish leave the activity waiting for onActivityResult.
     */
    private void setExternalState() {
        Intent intent = this.getIntent();
        if(intent == null) {
            intent = new Intent();
        }
        intent.putExtra(ACTIVITY_STATUS_KEY, ACTIVITY_STATUS_SHOW_EXTERNAL);
        this.setIntent(intent);
    }

    private void returnTrimmingData() {
        Intent data = new Intent();
        String path = getIconImagePath(this, PROFILE_ICON_TYPE_IMAGE);
        boolean fileInvalidFlg = false;
        // Success is judged only by the icon file existing; startCropApp deleted it before
        // launching, so a leftover from an earlier run cannot count. The caller receives the
        // absolute path under "data" and a delete flag of false.
        if(new File(path).exists()) {
            data.putExtra(RESULT_EXTRA_ICON_DELETE_KEY, false);
            data.putExtra(RESULT_EXTRA_ICON_DATA_KEY, path);
            finish(Activity.RESULT_OK, data);
        } else {
            fileInvalidFlg = true;
        }
        if(fileInvalidFlg) {
            // A crop reported as OK that wrote no file gets the error dialog, and closing that
            // dialog ends the activity as canceled.
            showErrorDialog(R.string.error_trimming);
        }
    }

    /**
     * Both file names sit in the directory returned for "profile" by
     * MovieEditModel.getOutputFilePathInternal. The directory is created here if missing, so the
     * camera, crop and copy steps can write into it. Any type other than the two constants throws
     * IllegalArgumentException.
     */
    private static String getIconImagePath(Context context, int type) {
        String rootPath = MovieEditModel.getOutputFilePathInternal(context, PROFILE_ICON_DIR_NAME);
        File rootFile = new File(rootPath);
        File file = null;
        switch(type) {
            case PROFILE_ICON_TYPE_IMAGE:
                file = new File(rootFile, PROFILE_ICON_FILE_NAME);
                break;
            case PROFILE_ICON_TYPE_CACHE:
                file = new File(rootFile, PROFILE_ICON_CACHE_FILE_NAME);
                break;
            default:
                throw new IllegalArgumentException("error type:profile icon type:" + type);
        }
        if(rootFile.exists() == false) {
            rootFile.mkdirs();
        }
        return file.getAbsolutePath();
    }

    /**
     * Copies the content behind mUri into mPath off the main thread with
     * FileUtils.copyFileFromContentProvider, showing a progress dialog meanwhile. A null result
     * means the copy failed and brings up the error dialog; any other result is the path passed to
     * startCropApp, together with mUri.
     */
    private class DownloadSelectFileTask extends AsyncTask<Void, Void, String> {
        private Uri mUri;
        private String mPath;
        private ProgressDialogFragment mProgress = null;

        public DownloadSelectFileTask(String path, Uri uri) {
            mUri = uri;
            mPath = path;
        }

        @Override
        protected String doInBackground(Void... params) {
            String result = FileUtils.copyFileFromContentProvider(ChangeProfileIconActivity.this, mUri, mPath);
            return result;
        }

        @Override
        protected void onPreExecute() {
            if (mProgress != null) {
                mProgress.getDialog().dismiss();
            }
            mProgress = ProgressDialogFragment.newInstance(null, "loading");
            mProgress.show(getFragmentManager(), "progress");
        }

        @Override
        protected void onPostExecute(String result) {
            // Any exception from dismissing the progress dialog, such as a null dialog, is
            // swallowed so the copy result is still handled.
            try {
                mProgress.getDialog().dismiss();
            } catch (Exception e) {
            }
            if (result == null) {
                showErrorDialog(R.string.error_load_image);
            } else {
                startCropApp(result, mUri);
            }
        }
    }

}
