/*
 * Shows a screen where the user titles, comments on and shares a recorded game video, then
 * registers it with a server API and starts an S3 upload. The static showPostVideoView copies a
 * caller's Bundle into an EntityS3 and launches the activity with it. onCreate reads the entity
 * back, builds the thumbnail, restores share toggles from PREFERENCES and loads login state in the
 * background. Toggles can open Facebook, Twitter, Google account or Niconico authorization screens
 * whose results return through onActivityResult. The upload button passes agreement, network and
 * duration checks into postVideo. A checked Niconico toggle first needs a member check, and
 * premium uploads may wait for trimming until processComplete resumes them.
 */
package jp.co.dalrizo.openrec.ui;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.util.ExponentialBackOff;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import jp.co.dalrizo.openrec.R;
import jp.co.dalrizo.openrec.model.LoginUserInfo;
import jp.co.dalrizo.openrec.model.MovieEditModel;
import jp.co.dalrizo.openrec.service.AmazonS3NetworkService;
import jp.co.dalrizo.openrec.service.AmazonS3TransferController;
import jp.co.dalrizo.openrec.service.NiconicoUploadService;
import jp.co.dalrizo.openrec.ui.widget.AuthWebviewActivity;
import jp.co.dalrizo.openrec.ui.widget.CustomAlertDialog;
import jp.co.dalrizo.openrec.util.ActivityRotationUtil;
import jp.co.dalrizo.openrec.util.Connectivity;
import jp.co.dalrizo.openrec.util.CustomUncaughtExceptionHandler;
import jp.co.dalrizo.openrec.util.FileUtils;
import jp.co.dalrizo.openrec.util.GoogleAuthConst;
import jp.co.dalrizo.openrec.util.LogUtils;
import jp.co.dalrizo.openrec.util.NiconicoConstants;
import jp.co.dalrizo.openrec.util.RequestUtils;

/**
 * OPENREC ゲーム動画投稿画面表示用アクティビティ.<br>
 *
 * ゲーム動画投稿画面表示用のアクティビティ。<br>
 * サービス連携処理を行う。
 */
@SuppressWarnings("unused")
public class PostVideoActivity extends FragmentActivity implements AlertDialogFragment.OnButtonClickListener, OpenrecActivity.TrimCallback {

    /** ログタグ */
    private static final String TAG = "PostVideoActivity";

    /**
     * Preference key under which saveAccount stores and loadAccount reads the chosen Google
     * account name, inside the PREFERENCES file.
     */
    public static final String ACCOUNT_KEY = "accountName";
    public static final String MOVIE_ID_KEY = "movieId";
    public static final String GAME_TITLE_KEY = "gameTitle";
    public static final String YOUTUBE_STATUS_KEY = "youtube_status";
    public static final String YOUTUBE_ID_KEY = "youtube_id";
    public static final String COMMENT_KEY = "comment";
    public static final String NICO_CHECK_KEY = "nicocheck";

    /** アラートダイアログ：トリミング時. */
    public static final int ALERT_DIALOG_TYPE_ATTENTION_TRIM = 1;
    /** アラートダイアログ：3G接続時. */
    public static final int ALERT_DIALOG_TYPE_ATTENTION_3G = 2;
    /** アラートダイアログ：動画長すぎ. */
    public static final int ALERT_DIALOG_TYPE_ATTENTION_OVER_30MIN = 3;
    /** アラートダイアログ：ニコニコ一般会員. */
    public static final int ALERT_DIALOG_TYPE_NICO_GENERAL = 4;
    /** アラートダイアログ：動画読み込み不可. */
    public static final int ALERT_DIALOG_TYPE_DISABLE_LOAD_VIDEO = 5;
    /** アラートダイアログ：未ネットワーク接続時. */
    public static final int ALERT_DIALOG_TYPE_NETWORK_UNCONNECTED = 0;

    /** アップロードの確認画面表示用Activity実行結果コード. */
    private static final int AGREEMENT_ACTIVITY = 1;

    /** アップロードの編集画面表示用Activity実行結果コード. */
    private static final int EDTI_VIDEO_ACTIVITY = 2;

    /** SNS認証画面表示用のアクティビティ実行結果コード Facebook. */
    private static final int AUTH_TYPE_FACEBOOK = 3;

    /** SNS認証画面表示用のアクティビティ実行結果コード Twitter. */
    private static final int AUTH_TYPE_TWITTER = 4;

    /** SNS認証画面表示用のアクティビティ実行結果コード Youtube. */
    private static final int AUTH_TYPE_YOUTUBE = 5;

    /** SNS認証画面表示用のアクティビティ実行結果コード Google play service. */
    private static final int REQUEST_GOOGLE_PLAY_SERVICES = 6;

    /** SNS認証画面表示用のアクティビティ実行結果コード GooglePlayServiceError. */
    private static final int REQUEST_GMS_ERROR_DIALOG = 7;

    /** SNS認証画面表示用のアクティビティ実行結果コード Youtubeアカウント入力を求める. */
    private static final int REQUEST_ACCOUNT_PICKER = 8;

    /** SNS認証画面表示用のアクティビティ実行結果コード GoogleAuth認証用. */
    private static final int REQUEST_AUTHORIZATION = 9;

    /** SNS認証画面表示用のアクティビティ実行結果コード ニコニコ. */
    private static final int AUTH_TYPE_NICONICO = 10;

    /** SNS認証画面表示用のアクティビティ実行結果コード OpenRecCONNECT. */
    private static final int AUTH_TYPE_OPENRECTV = 11;

    /** ニコニコ動画共有時の確認文言ダイアログコード */
    private static final int NICO_AGREEMENT_ACTIVITY = 41;

    /**
     * Action that UploadBroadcastReceiver listens for through LocalBroadcastManager, only between
     * onResume and onPause; a sender puts the Intent to launch under
     * REQUEST_AUTHORIZATION_INTENT_PARAM.
     */
    public static final String REQUEST_AUTHORIZATION_INTENT
            = "jp.co.dalrizo.openrec_android.RequestAuth";

    /**
     * Extra holding a Parcelable Intent that the receiver starts with request code
     * REQUEST_AUTHORIZATION, so its result reaches the same onActivityResult case as the consent
     * screen started by tryAuth.
     */
    public static final String REQUEST_AUTHORIZATION_INTENT_PARAM
            = "jp.co.dalrizo.openrec_android.RequestAuth.param";

    /** 認証リクエスト受信用BroadcastReceiver. */
    private UploadBroadcastReceiver broadcastReceiver;

    /** プリファレンス名 */
    private static final String PREFERENCES = "db_openrec";
    /**
     * Boolean keys written by saveShareButtonState and read by getShareButtonState, one per share
     * toggle; in getShareButtonState every key defaults to false except
     * PREFERENCE_SHARE_WITH_OPENRECTV, which defaults to true.
     */
    private static final String PREFERENCE_SHARE_WITH_FACEBOOK = "share_with_facebook";
    private static final String PREFERENCE_SHARE_WITH_TWITTER = "share_with_twitter";
    private static final String PREFERENCE_SHARE_WITH_YOUTUBE = "share_with_youtube";
    private static final String PREFERENCE_SHARE_WITH_NICONICO = "share_with_niconico";
    private static final String PREFERENCE_SHARE_WITH_OPENRECTV = "share_with_openrectv";

    // UI components
    private EditText mTitle;
    /**
     * Free-text message; postVideo copies it into mEntity.comment and also uses it to build the
     * fallback title when mTitle is left empty.
     */
    private EditText mComment;
    /**
     * The share toggles keep their checked state in preferences on every change, and postVideo
     * copies that state into the isShareTo flags of mEntity.
     */
    private CompoundButton mFacebookButton;
    private CompoundButton mTwitterButton;
    private CompoundButton mYoutubeButton;
    private CompoundButton mNiconicoButton;
    /**
     * Shown only when the background login load reports a connected status; postVideo reads it
     * into isShareToOpenrec only while it is visible.
     */
    private CompoundButton mOpenrecConnectButton;
    /**
     * Opens the help popup; showLoading disables it and hideLoading re-enables it around the API
     * registration.
     */
    private Button mSnsHelpButton;

    // 画面遷移時に外部から引数として渡された値
    private AmazonS3NetworkService.EntityS3 mEntity;
    /**
     * Set when a premium Niconico upload has to wait for trimming; processComplete clears it and
     * resumes the flow with nicoMovieSizeCheck.
     */
    private boolean mIsQueuing = false;

    /**
     * Title sent as YtGameTitle, chosen in postVideo's onPostExecute from mTitle, or built as
     * "[game title] comment" when mTitle is empty.
     */
    private String mGameTitle;
    /**
     * Google account name loaded from ACCOUNT_KEY in onCreate, replaced by the account picker,
     * passed to GoogleAuthUtil.getToken and attached to the uploaded entity.
     */
    private String mChosenAccountName;
    /**
     * Result of the background login load in onCreate, later passed to PostVideoDialogFragment
     * after a successful registration.
     */
    private boolean mOpenRecConnectStatus = false;
    /**
     * Set from the premium field once niconicoUploadAuth finishes; while it is false and the
     * Niconico toggle is on, postVideo diverts to niconicoUploadAuth instead of registering the
     * video.
     */
    private boolean mIsNicoPremium = false;

    /**
     * Drawable id for the edit-video icon; applyPalette can swap in an app-supplied drawable, and
     * onCreate and the return from the editor both reapply whatever id is stored here.
     */
    private int mEditVideoMicIconId = R.drawable.edit_video_mic_go;

    /** アイコン動画有無フラグ */
    public static boolean sHasIconVideo = false;

    /** 動画投稿OKフラグ */
    public static boolean sCanPostVideo = true;

    /** トリム後の動画時間(ミリ秒) */
    public static int sTrimmedDuration = 0;

    /** ハンドラ */
    private Handler mHandler;
    /**
     * A single instance reused for each loading display; showLoading and hideLoading check isAdded
     * so repeated calls neither add it twice nor remove it when absent.
     */
    private LoadingFragment mLoadingFragment;

    /**
     * Created in onCreate only on the branch where the recorded video file exists; account
     * selection, the account picker and tryAuth all work through it.
     */
    GoogleAccountCredential credential;


    /**
     * ゲーム動画投稿画面表示
     *
     * ゲーム動画投稿画面表示用のアクティビティを呼び出す。
     *
     * @param context アプリケーションのContext
     * @param entityData 動画投稿用の情報
     *
     * @deprecated {@link #showPostVideoView(android.app.Activity, android.os.Bundle)}を使用してください。
     */
    @Deprecated
    public static void showPostVideoView(@NonNull Context context, @NonNull Bundle entityData) {
        // Casts the Context to Activity, so passing any other kind of Context throws
        // ClassCastException here.
        showPostVideoView((Activity) context, entityData);
    }

    /**
     * ゲーム動画投稿画面表示
     *
     * <p>ゲーム動画投稿画面表示用のアクティビティを呼び出す。</p>
     *
     * @param activity アプリケーションのContext
     * @param entityData 動画投稿用の情報
     */
    public static void showPostVideoView(@NonNull Activity activity, @NonNull Bundle entityData) {

        // 画面の向きを保存
        ActivityRotationUtil.saveRotationInfo(activity);
        // Fills the upload entity from the caller's Bundle; any missing string key simply leaves
        // its field null.
        AmazonS3NetworkService.EntityS3 entity = new AmazonS3NetworkService.EntityS3();
        // アプリケーションキー(ここで登録すれば常にAPIリクエスト時に使用される
        entity.devKey = entityData.getString("dev_key");
        // AWS S3 アップロード時に使用するIDとシークレットキー
        entity.s3AccessKey = entityData.getString("s3_access_key");
        entity.s3SecretKey = entityData.getString("s3_secret_key");
        // ゲームタイトル
        entity.gameTitle = entityData.getString("title");

        // ニコニコ専用キーとしてクライアントIDとクライアントシークレットキーを追加
        entity.nico_client_id = entityData.getString("nico_client_id");
        // Niconico client credentials and callback; onCreate hides the Niconico toggle when
        // nico_client_id is null or empty, and the toggle copies these three values into
        // NiconicoConstants before authorizing.
        entity.nico_client_secret = entityData.getString("nico_client_secret");
        entity.nico_callback_url = entityData.getString("nico_callback_url");

        entity.nickname = entityData.getString("nickname");
        //メタタグパラメータ　JSON形式で送信
        entity.metaTags = entityData.getString("metaTags");
        // ハイスコア
        entity.score  = Long.toString(entityData.getLong("score", -1));
        // A missing score or level falls back to -1 and is stored as the string "-1"; level has to
        // stay a decimal integer string because it is parsed back a few lines below.
        entity.level  = Integer.toString(entityData.getInt("level", -1));
        entity.playerId = entityData.getString("player_id");
        entity.metaData = entityData.getString("meta_data");

        RequestUtils.setAppKey(activity, entity.devKey);
        RequestUtils.setPrefNickname(entity.nickname,activity);
        // Parses the string just built, so for a missing level "-1" is stored as the int -1.
        RequestUtils.setPrefLevel(Integer.parseInt((entity.level)), activity);
        RequestUtils.setPrefPlayerId(entity.playerId, activity);

        // The entity travels as a Serializable extra under this key; onCreate reads it with the
        // same key and throws when it is absent.
        Intent intent = new Intent(activity, PostVideoActivity.class);
        intent.putExtra("jp.co.dalrizo.openrec_android.service.extra.entity", entity);

        // UncaughtExceptionHandlerをアプリケーションに設定
        Thread.setDefaultUncaughtExceptionHandler(new CustomUncaughtExceptionHandler());

        // Launched after the process-wide default uncaught-exception handler has been replaced, so
        // that handler is in place for this screen.
        activity.startActivity(intent);
    }

    /**
     * SDKのキーイベントを優先
     *
     * <ul>
     *     <li>{@link KeyEvent#KEYCODE_BACK} で画面を閉じる
     * </ul>
     * */
    @Override
    public boolean dispatchKeyEvent(@NonNull KeyEvent event) {
        // 戻るボタン
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // 画面遷移
            RequestUtils.uiHidden();
            // The check looks only at the key code, not the action, so each back-key event
            // dispatched calls uiHidden and finish before the superclass also receives it.
            finish();
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * アクティビティライフサイクル：アクティビティ生成時の処理.<br>
     *
     * <p>アクティビティ生成時の処理を行う。</p>
     * <p>画面のコントロールを取得し、クリック時のリスナーなどの設定を行う。</p>
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reapplies the orientation that showPostVideoView saved with saveRotationInfo before
        // launching this activity.
        ActivityRotationUtil.setRotation(this);

        setContentView(R.layout.activity_post_video);

        // オブジェクトの生成
        mLoadingFragment = new LoadingFragment();

        RequestUtils.prepare(this);
        // Registers this activity for trim-completion callbacks into processComplete; onDestroy
        // removes it again.
        OpenrecActivity.addTrimCallback(this); // トリム完了コールバックの登録

        // 外部からのIntent受け取り準備
        Intent intent = getIntent();
        // A missing intent or missing entity extra stops creation with an exception instead of
        // leaving a screen with no upload data.
        if (intent != null) {
            mEntity = (AmazonS3NetworkService.EntityS3) intent.getSerializableExtra(
                    "jp.co.dalrizo.openrec_android.service.extra.entity");
        } else {
            throw new IllegalArgumentException("intentがnull。");
        }
        if (mEntity == null) {
            throw new RuntimeException("アップロード情報がnull。");
        }

        ImageView thumbnail = (ImageView) findViewById(R.id.post_video_thumbnail);

        // 録画に使った動画のファイルパス取得
        SharedPreferences sp = this.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // The recorded video path comes from preferences rather than the launch Bundle; a null
        // path or a missing file sends onCreate to the else branch that shows the cannot-load
        // dialog.
        mEntity.videoPath = sp.getString("openrec_record_path", null);
        // **************
        // カスタムリソースの適用
        // **************
        applyPalette();

        // ゲーム動画投稿画面表示用アクティビティの起動準備
        // **************
        // ファイル存在チェック
        // **************
        if (mEntity.videoPath != null && (new java.io.File(mEntity.videoPath)).exists()) {
            // Width and height are taken from the uncropped thumbnail and stored as strings;
            // cropCenter only changes the image shown, not the stored size.
            Bitmap bitmap = RequestUtils.getThumbnailBitmap(this, mEntity.videoPath);

            // サムネイルセット (cropCenterから4:3のサムネイルを取得することができる)
            if (bitmap != null) {

                mEntity.gameVideoWidth = String.valueOf(bitmap.getWidth());
                mEntity.gameVideoHeight = String.valueOf(bitmap.getHeight());

                Bitmap cropBmp = RequestUtils.cropCenter(this, bitmap);
                thumbnail.setImageBitmap(cropBmp);

            }

            // The face camera size is filled only when a playing-facecam path is stored and yields
            // a thumbnail; otherwise faceVideoWidth and faceVideoHeight keep whatever the entity
            // already held.
            String facecam_path = RequestUtils.getFilePath("openrec_playing_facecam_movie_path", this);
            LogUtils.LOGD(TAG, "facecam_path: " + facecam_path);
            if (facecam_path != null) {
                bitmap = RequestUtils.getThumbnailBitmap(this, facecam_path);
                if (bitmap != null) {
                    mEntity.faceVideoWidth = String.valueOf(bitmap.getWidth());
                    mEntity.faceVideoHeight = String.valueOf(bitmap.getHeight());
                }
            }
            // イベント追加
            thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 編集画面の呼び出し
                    Intent intent = new Intent(PostVideoActivity.this,
                            OpenrecActivity.class);
                    // The editor's result returns to onActivityResult under EDTI_VIDEO_ACTIVITY,
                    // which reapplies the mic icon.
                    PostVideoActivity.this.startActivityForResult(intent, EDTI_VIDEO_ACTIVITY);
                    PostVideoActivity.this.overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
                }
            });

            sp.getString("openrec_game_movie_path", null);
            sp.getString("openrec_facecam_movie_path", null);
            sp.getString("openrec_voice_data_path", null);
            sp.getString("openrec_playing_facecam_movie_path", null);

            // Applied after applyPalette so a custom mic drawable chosen there is the one shown.
            ImageView image = (ImageView) findViewById(R.id.post_video_edit_image);
            // マイク画像は可変
            image.setImageResource(mEditVideoMicIconId);

            // 動画タイトルのカウント
            final TextView titleCountView = (TextView) PostVideoActivity.this
                    .findViewById(R.id.post_video_title_count);
            // タイトル
            // Entityのゲームタイトルを入れる
            mTitle = (EditText) PostVideoActivity.this.findViewById(R.id.post_video_title);
            mTitle.setText(mEntity.gameTitle);

            // The remaining-character counter starts at 255 minus the preset title length; for
            // example a 10-character title shows 245.
            titleCountView.setText(String.valueOf(255 - mEntity.gameTitle.length()));
            // タイトル入力欄でのキー押下イベント(改行ボタンが押されたか)
            mTitle.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {

                    boolean handled = false;
                    // Both the down and the up events of Enter are consumed here, hiding the soft
                    // keyboard and keeping the key from reaching the title field.
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        InputMethodManager imm = (InputMethodManager) v.getContext()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                        handled = true;
                    }
                    return handled;
                }
            });
            // タイトル入力欄でのキー押下イベント(改行ボタンが押されたか)
            mTitle.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    // Handles the soft keyboard's done action the same way the key listener above
                    // handles a hardware Enter.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        InputMethodManager imm = (InputMethodManager) v.getContext()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                        handled = true;
                    }
                    return handled;
                }
            });
            // 文字が入力された際のイベント用リスナー
            mTitle.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The counter is left unchanged once the text exceeds 255 characters, so it
                    // never shows a negative number and keeps its last value instead.
                    int restCount = 255 - s.length();
                    if (restCount >= 0) {
                        titleCountView.setText(String.valueOf(restCount));
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                    // 改行を削除
                    for (int i = s.length(); i > 0; i--) {
                        // Walks from the end so that removing a character does not shift positions
                        // still to be checked; for example "a\nb\n" loses index 3 before index 1,
                        // leaving "ab".
                        if (s.subSequence(i - 1, i).toString().equals("\n")) {
                            s.replace(i - 1, i, "");
                        }
                    }
                }
            });

            // メッセージ
            final TextView countView = (TextView) PostVideoActivity.this.findViewById(R.id.post_video_comment_count);


            mComment = (EditText) PostVideoActivity.this.findViewById(R.id.post_video_comment);
            mComment.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {

                    boolean handled = false;
                    // enterキーでIME閉じる
                    if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                        InputMethodManager imm = (InputMethodManager) v.getContext()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                        handled = true;
                    }
                    return handled;

                }
            });

            // 文字が入力された際のイベント用リスナー
            mComment.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Uses the same 255-character budget as the title, and skips the update when
                    // the counter view was not found.
                    if (countView != null) {
                        int restCount = 255 - s.length();
                        if (restCount >= 0) {
                            countView.setText(String.valueOf(restCount));
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                    // 改行を削除
                    for (int i = s.length(); i > 0; i--) {
                        // Same backward newline removal as the title, so pasted multi-line text
                        // ends up on one line.
                        if (s.subSequence(i - 1, i).toString().equals("\n")) {
                            s.replace(i - 1, i, "");
                        }
                    }
                }
            });


            mSnsHelpButton = (Button) PostVideoActivity.this.findViewById(R.id.sns_help_button);
            mSnsHelpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Removes any fragment already tagged "alert_dialog" and reuses that tag for
                    // the help popup, so help and alert dialogs replace each other instead of
                    // stacking.
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    Fragment prev = getFragmentManager().findFragmentByTag("alert_dialog");
                    if (prev != null) {
                        ft.remove(prev);
                    }
                    ft.addToBackStack(null);

                    // Create and show the dialog.
                    PopUpWebviewFragment fr = PopUpWebviewFragment.newInstance();
                    fr.show(ft, "alert_dialog");
                }
            });

            // Each toggle's saved state is restored before its listener is attached, so restoring
            // neither starts authorization nor writes the preference again.
            mFacebookButton = (CompoundButton) findViewById(R.id.post_video_facebook_button);
            // 前回の状態をセット
            mFacebookButton.setChecked(getShareButtonState(AUTH_TYPE_FACEBOOK));
            mFacebookButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {

                    // ボタンの状態を保持
                    AsyncTask<Void, Void, LoginUserInfo> simpleLoadTask = new AsyncTask<Void, Void, LoginUserInfo>() {

                        @Override
                        protected LoginUserInfo doInBackground(Void... voids) {
                            // LoginUserInfo is obtained off the UI thread; onPostExecute decides
                            // about authorization with the isChecked value captured when the
                            // toggle changed.
                            return LoginUserInfo.getInstance(getApplicationContext());
                        }

                        @Override
                        protected void onPostExecute(LoginUserInfo loginUserInfo) {
                            // 認証済のときは認証しない
                            if (!loginUserInfo.isAuthFacebook()) {
                                // チェックがONになったときにSNS認証処理
                                if (isChecked) {
                                    // Authorization opens only when the account is not yet linked
                                    // and the toggle was switched on; the state is saved on every
                                    // path.
                                    startSnsAuth(AUTH_TYPE_FACEBOOK);
                                }
                            }
                            saveShareButtonState(AUTH_TYPE_FACEBOOK, isChecked);

                        }
                    };
                    simpleLoadTask.execute();
                }
            });

            mTwitterButton = (CompoundButton) findViewById(R.id.post_video_twitter_button);
            // 前回の状態をセット
            mTwitterButton.setChecked(getShareButtonState(AUTH_TYPE_TWITTER));
            mTwitterButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                    // Same flow as the Facebook toggle: load login info in the background, start
                    // Twitter authorization if needed, then save the state.
                    AsyncTask<Void, Void, LoginUserInfo> loadTask = new AsyncTask<Void, Void, LoginUserInfo>() {
                        @Override
                        protected LoginUserInfo doInBackground(Void... voids) {
                            return LoginUserInfo.getInstance(getApplicationContext());
                        }

                        @Override
                        protected void onPostExecute(LoginUserInfo loginUserInfo) {
                            if (!loginUserInfo.isAuthTwitter()) {
                                if (isChecked) {
                                    startSnsAuth(AUTH_TYPE_TWITTER);
                                }
                            }
                            saveShareButtonState(AUTH_TYPE_TWITTER, isChecked);
                        }
                    };
                    loadTask.execute();
                }
            });

            mYoutubeButton = (CompoundButton) findViewById(R.id.post_video_youtube_button);
            // 前回の状態をセット
            mYoutubeButton.setChecked(getShareButtonState(AUTH_TYPE_YOUTUBE));
            mYoutubeButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    LogUtils.LOGD(TAG, "mYoutubeButton:CheckedChanged");

                    // The Play services check runs for both on and off; a user-recoverable error
                    // shows the error dialog and skips account work, but the new state is still
                    // saved below.
                    if (checkGooglePlayServicesAvailable()) {

                        if(isChecked){
                            // Opens the account picker when no account is stored, otherwise
                            // requests a token for the stored account.
                            haveGooglePlayServices();
                        }

                    }

                    saveShareButtonState(AUTH_TYPE_YOUTUBE, isChecked);
                }
            });

            mNiconicoButton = (CompoundButton) findViewById(R.id.post_video_niconico_button);
            // 前回の状態をセット
            mNiconicoButton.setChecked(getShareButtonState(AUTH_TYPE_NICONICO));
            mNiconicoButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Copies this entity's client id, secret and callback into the static
                    // NiconicoConstants so later auth and token requests use this caller's values.
                    if (isChecked) {
                        // ニコニコ用のクライアント動的にセット
                        NiconicoConstants.CLIENT_ID = mEntity.nico_client_id;
                        NiconicoConstants.CLIENT_SECRET = mEntity.nico_client_secret;
                        // ニコニコの場合、認証後に叩かれるURL先は後ろにコード付加されるので
                        // リダイレクト先はベースのURLだけ保持していればいい
                        NiconicoConstants.AUTHCODE_URL = mEntity.nico_callback_url;

                        SharedPreferences sp = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
                        // When the agreement flag is set, authorization starts at once; otherwise
                        // AgreementActivity opens and its result returns under
                        // NICO_AGREEMENT_ACTIVITY.
                        boolean nico_agreement = sp.getBoolean("nico_agreement", false);
                        // 1回でもニコニコの規約に同意を得ていたら表示しない
                        if (nico_agreement) {
                            niconicoAuth();
                        } else {
                            Intent intent = AgreementActivity.createIntent(PostVideoActivity.this, getRequestedOrientation(), true);
                            PostVideoActivity.this.startActivityForResult(intent, NICO_AGREEMENT_ACTIVITY);
                            PostVideoActivity.this.overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
                        }
                        // Saved as true before authorization finishes; a cancelled agreement or
                        // login later unchecks the toggle, which runs the else branch and saves
                        // false.
                        saveShareButtonState(AUTH_TYPE_NICONICO, true);
                    } else {
                        saveShareButtonState(AUTH_TYPE_NICONICO, false);
                    }

                }
            });

            mOpenrecConnectButton = (CompoundButton) findViewById(R.id.openrec_status_button);
            // 前回の状態をセット
            mOpenrecConnectButton.setChecked(getShareButtonState(AUTH_TYPE_OPENRECTV));
            mOpenrecConnectButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // This toggle only stores its state; it starts no authorization.
                    saveShareButtonState(AUTH_TYPE_OPENRECTV, isChecked);
                }
            });

            // Uses getInstanceAndLoad in the background, while the toggle listeners use
            // getInstance; its result overrides the Facebook and Twitter states restored from
            // preferences.
            new AsyncTask<Void, Void, LoginUserInfo>() {
                @Override
                protected LoginUserInfo doInBackground(Void... voids) {
                    return LoginUserInfo.getInstanceAndLoad(getApplicationContext());
                }

                @Override
                protected void onPostExecute(LoginUserInfo loginUserInfo) {
                    // A connected status shows and checks the toggle, otherwise it is hidden and
                    // unchecked; because the listener is already attached, both setChecked calls
                    // also save the preference.
                    if (loginUserInfo.isOpenrecConnectStatus()) {
                        mOpenRecConnectStatus = true;
                        mOpenrecConnectButton.setVisibility(View.VISIBLE);
                        mOpenrecConnectButton.setChecked(true);
                    } else {
                        mOpenRecConnectStatus = false;
                        mOpenrecConnectButton.setVisibility(View.GONE);
                        mOpenrecConnectButton.setChecked(false);
                    }

                    // These setChecked calls run the listeners above, which save the state again;
                    // a true value needs no authorization because the login info already reports
                    // the account as linked.
                    mFacebookButton.setChecked(loginUserInfo.isAuthFacebook());
                    mTwitterButton.setChecked(loginUserInfo.isAuthTwitter());
                }
            }.execute();

            // The Niconico toggle is hidden when the caller supplied no client id; INVISIBLE keeps
            // its space in the layout.
            if (mEntity.nico_client_id == null || mEntity.nico_client_id.equals("")) {
                mNiconicoButton.setVisibility(View.INVISIBLE);
            }

            // 閉じるの設定
            View close = (View) this.findViewById(R.id.post_video_close).getParent();
            // The listener sits on the close icon's parent so the whole wrapper area closes the
            // screen, with uiHidden paired to the uiShown call at the end of onCreate.
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 画面遷移
                    RequestUtils.uiHidden();
                    PostVideoActivity.this.finish();
                    PostVideoActivity.this.overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_close_exit);
                }
            });

            // アップロード
            View touhuVideo = findViewById(R.id.post_video_upload);
            touhuVideo.setEnabled(true);
            touhuVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Push防止
                    if (v.isEnabled()) {

                        // Disabling the view guards against repeated taps; it comes back through
                        // onResume, a failed registration, the OK of the network alerts, or the
                        // end of niconicoGetToken.
                        v.setEnabled(false);
                        LogUtils.LOGD(TAG, "mPostVideo OnClick");
                        SharedPreferences sp = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
                        // Without the stored "agreement" flag, AgreementActivity opens, and a
                        // RESULT_OK in onActivityResult goes on directly with preparePreferences
                        // and postVideo.
                        boolean isAgreement = sp.getBoolean(
                                "agreement", false);

                        // アップロード規約を過去にユーザーが既に読んでいた場合次の処理へ
                        if (isAgreement) {
                            // ネットワークチェック
                            if (RequestUtils.netWorkCheck(getApplicationContext())) {
                                // Fills the game and facecam path preferences before postVideo and
                                // the upload read them.
                                preparePreferences();
                                // A slow connection shows the 3G alert, whose OK only re-enables
                                // the button, so the user has to tap upload again to proceed.
                                if (Connectivity.isConnectedFast(getApplicationContext())) {
                                    postVideo();
                                } else {
                                    // 通信が遅いとき（3G）のダイアログを表示
                                    displayAlertByString(getString(R.string.post_video_attention_network_is_3g),
                                            PostVideoActivity.ALERT_DIALOG_TYPE_ATTENTION_3G);
                                }

                            } else {
                                displayAlertByString(
                                        getString(R.string.post_video_attention_network_unconnected),
                                        ALERT_DIALOG_TYPE_NETWORK_UNCONNECTED);
                            }
                        } else {
                            // 利用規約表示用のアクティビティの起動準備
                            Intent intent = AgreementActivity.createIntent(PostVideoActivity.this, getRequestedOrientation(), false);
                            PostVideoActivity.this.startActivityForResult(intent, AGREEMENT_ACTIVITY);
                            PostVideoActivity.this.overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
                        }

                    }

                }
            });

            // Initialize credentials and service object.
            credential = GoogleAccountCredential.usingOAuth2(
                    getApplicationContext(), Arrays.asList(GoogleAuthConst.SCOPES));
            // Token requests made through the credential retry with exponential backoff;
            // loadAccount then restores the previously chosen account.
            credential.setBackOff(new ExponentialBackOff());
            loadAccount();

            // Marks the screen as shown only on the branch where the video loaded; close and back
            // call uiHidden.
            RequestUtils.uiShown();

        } else {
            // No recorded video: the cannot-load dialog is shown unless a fragment tagged
            // "alert_dialog" already exists, and its OK finishes the activity in onPositiveClick.
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            Fragment prev = getFragmentManager().findFragmentByTag("alert_dialog");
            if (prev == null) {
                displayAlertByString(getString(R.string.post_video_attention_disable_load_video),
                        ALERT_DIALOG_TYPE_DISABLE_LOAD_VIDEO);
            }
        }
    }

    /**
     * アプリ側で用意されたカスタムリソース（背景・ボタン画像・色）を画面に適用する.<br>
     *
     */
    private void applyPalette() {
        // Each custom resource is looked up by name at runtime; any name that is absent leaves the
        // layout's default in place.
        LogUtils.LOGD(TAG, "applyPalette");
        boolean isSetBgColor = false;

        // The background drawable name ends in _la for landscape and _po for portrait, chosen by
        // the current orientation.
        if (ActivityRotationUtil.isLandscape(this)) {
            if (FileUtils.isResourceExists(this, "my_openrec_video_upload_background_la", "drawable")) {
                this.findViewById(R.id.post_video_root).setBackground(
                        this.getResources().getDrawable(
                        FileUtils.getResourceId(this, "my_openrec_video_upload_background_la", "drawable")));
                isSetBgColor = true;
            }
        } else {
            if (FileUtils.isResourceExists(this, "my_openrec_video_upload_background_po", "drawable")) {
                this.findViewById(R.id.post_video_root).setBackground(
                        this.getResources().getDrawable(
                                FileUtils.getResourceId(this, "my_openrec_video_upload_background_po", "drawable")));
                isSetBgColor = true;
            }
        }
        if (isSetBgColor) {
            // 背景画像を設定した場合は境界線も黒にする
            DisplayMetrics dm = this.getResources().getDisplayMetrics();
            // Converts 4dp to pixels for the divider height; at a display density of 2.0 this
            // gives 8 pixels.
            float dpInPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, dm);
            View dividerAbove = this.findViewById(R.id.divider_above);
            ((View) dividerAbove).setBackgroundColor(getResources().getColor(R.color.black));
            dividerAbove.getLayoutParams().height = (int) dpInPx;
            View divderBelow = this.findViewById(R.id.divider_below);
            ((View) divderBelow).setBackgroundColor(getResources().getColor(R.color.black));
            divderBelow.getLayoutParams().height = (int) dpInPx;
        }

        if (FileUtils.isResourceExists(this, "my_openrec_video_upload_cancel", "drawable")) {
            ImageView iv = (ImageView) this.findViewById(R.id.post_video_close);
            iv.setImageDrawable(this.getResources().getDrawable(
                    FileUtils.getResourceId(this, "my_openrec_video_upload_cancel", "drawable")));

            DisplayMetrics dm = this.getResources().getDisplayMetrics();

            if (!ActivityRotationUtil.isLandscape(this)) {
                LinearLayout wrapper = (LinearLayout) this.findViewById(R.id.post_video_close_wrapper);
                // Portrait only: 10dp left and 22dp right padding around the custom close icon; at
                // density 3.0 that is 30 and 66 pixels.
                float dpLeftPaddingInPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, dm);
                float dpRightPaddingInPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22, dm);
                wrapper.setPadding((int) dpLeftPaddingInPx,0,(int) dpRightPaddingInPx,0);
            }
        }

        if (FileUtils.isResourceExists(this, "my_openrec_video_upload_mic", "drawable")) {
            // マイク画像は可変
            mEditVideoMicIconId = FileUtils.getResourceId(this, "my_openrec_video_upload_mic", "drawable");
            ImageView iv = (ImageView) this.findViewById(R.id.post_video_edit_image);
            iv.setImageDrawable(this.getResources().getDrawable(mEditVideoMicIconId));
        }
        if (FileUtils.isResourceExists(this, "my_openrec_video_upload_upload", "drawable")) {
            ImageView iv = (ImageView) this.findViewById(R.id.post_video_upload);
            iv.setImageDrawable(this.getResources().getDrawable(
                    FileUtils.getResourceId(this, "my_openrec_video_upload_upload", "drawable")));
        }

        // The _off drawable decides whether a custom state list is built; the _on drawable of the
        // same prefix is then used for the checked state.
        if (FileUtils.isResourceExists(this, "my_openrec_video_upload_facebook_off", "drawable")) {
            StateListDrawable states = new StateListDrawable();
            states.addState(new int[]{android.R.attr.state_checked}, this.getResources().getDrawable(FileUtils.getResourceId(this, "my_openrec_video_upload_facebook_on", "drawable")));
            // StateListDrawable picks the first matching entry, so a checked toggle shows the on
            // image and an unchecked, unfocused one matches the second entry and shows the off
            // image.
            states.addState(new int[]{-(android.R.attr.state_focused)}, this.getResources().getDrawable(FileUtils.getResourceId(this, "my_openrec_video_upload_facebook_off", "drawable")));
            (this.findViewById(R.id.post_video_facebook_button)).setBackground(states);
        }

        if (FileUtils.isResourceExists(this, "my_openrec_video_upload_twitter_off", "drawable")) {
            StateListDrawable states = new StateListDrawable();
            states.addState(new int[]{android.R.attr.state_checked}, this.getResources().getDrawable(FileUtils.getResourceId(this, "my_openrec_video_upload_twitter_on", "drawable")));
            states.addState(new int[]{-(android.R.attr.state_focused)}, this.getResources().getDrawable(FileUtils.getResourceId(this, "my_openrec_video_upload_twitter_off", "drawable")));
            (this.findViewById(R.id.post_video_twitter_button)).setBackground(states);
        }

        if (FileUtils.isResourceExists(this, "my_openrec_video_upload_youtube_off", "drawable")) {
            StateListDrawable states = new StateListDrawable();
            states.addState(new int[]{android.R.attr.state_checked}, this.getResources().getDrawable(FileUtils.getResourceId(this, "my_openrec_video_upload_youtube_on", "drawable")));
            states.addState(new int[]{-(android.R.attr.state_focused)}, this.getResources().getDrawable(FileUtils.getResourceId(this, "my_openrec_video_upload_youtube_off", "drawable")));
            (this.findViewById(R.id.post_video_youtube_button)).setBackground(states);
        }

        if (FileUtils.isResourceExists(this, "my_openrec_video_upload_niconico_off", "drawable")) {
            StateListDrawable states = new StateListDrawable();
            states.addState(new int[]{android.R.attr.state_checked}, this.getResources().getDrawable(FileUtils.getResourceId(this, "my_openrec_video_upload_niconico_on", "drawable")));
            states.addState(new int[]{-(android.R.attr.state_focused)}, this.getResources().getDrawable(FileUtils.getResourceId(this, "my_openrec_video_upload_niconico_off", "drawable")));
            (this.findViewById(R.id.post_video_niconico_button)).setBackground(states);
        }

        if (FileUtils.isResourceExists(this, "my_openrec_video_upload_tv_off", "drawable")) {
            StateListDrawable states = new StateListDrawable();
            states.addState(new int[]{android.R.attr.state_checked}, this.getResources().getDrawable(FileUtils.getResourceId(this, "my_openrec_video_upload_tv_on", "drawable")));
            states.addState(new int[]{-(android.R.attr.state_focused)}, this.getResources().getDrawable(FileUtils.getResourceId(this, "my_openrec_video_upload_tv_off", "drawable")));
            (this.findViewById(R.id.openrec_status_button)).setBackground(states);
        }

        // The custom background color always goes to the content area, and to the header only in
        // portrait.
        if (FileUtils.isResourceExists(this, "myOpenrecBackgroundColor", "color")) {
            int colorResourceId = FileUtils.getResourceId(this, "myOpenrecBackgroundColor", "color");
            if (!ActivityRotationUtil.isLandscape(this)) {
                // 横向きのときはヘッダ背景を書き換えない
                this.findViewById(R.id.header_bg).setBackgroundColor(this.getResources().getColor(colorResourceId));
            }

            this.findViewById(R.id.post_video_bg).setBackgroundColor(this.getResources().getColor(colorResourceId));
        }

        if (FileUtils.isResourceExists(this, "myOpenrecTextColor", "color")) {
            // Holds a resource id, resolved through getColor for each text view below; the header
            // text is recolored only in portrait.
            int textColor = FileUtils.getResourceId(this, "myOpenrecTextColor", "color");
            if (!ActivityRotationUtil.isLandscape(this)) {
                TextView post_tx_header = (TextView) this.findViewById(R.id.post_video_text);
                post_tx_header.setTextColor(this.getResources().getColor(textColor));
            }

            TextView post_video_edit_video_tx = (TextView) this.findViewById(R.id.post_video_edit_video_tx);
            post_video_edit_video_tx.setTextColor(this.getResources().getColor(textColor));
            EditText post_video_title = (EditText) this.findViewById(R.id.post_video_title);
            post_video_title.setTextColor(this.getResources().getColor(textColor));
            TextView post_video_title_count = (TextView) this.findViewById(R.id.post_video_title_count);
            post_video_title_count.setTextColor(this.getResources().getColor(textColor));
            TextView post_video_comment_tx = (TextView) this.findViewById(R.id.post_video_comment_tx);
            post_video_comment_tx.setTextColor(this.getResources().getColor(textColor));
            EditText post_video_comment = (EditText) this.findViewById(R.id.post_video_comment);
            post_video_comment.setTextColor(this.getResources().getColor(textColor));
            TextView post_video_comment_count = (TextView) this.findViewById(R.id.post_video_comment_count);
            post_video_comment_count.setTextColor(this.getResources().getColor(textColor));
            TextView post_video_share_tx = (TextView) this.findViewById(R.id.post_video_share_tx);
            post_video_share_tx.setTextColor(this.getResources().getColor(textColor));
        }
    }

    /**
     * アクティビティライフサイクル：アクティビティーレジューム処理.<br>
     *
     * <p>アクティビティレジューム時の処理を行う。</p>
     * <p>認証リクエスト受信用のレシーバーを登録する。</p>
     */
    @Override
    protected void onResume() {
        LogUtils.LOGD(TAG, "onResume");
        super.onResume();

         /*
         * 認証リクエストのインテントフィルタ
         * */

        if (broadcastReceiver == null) {
            broadcastReceiver = new UploadBroadcastReceiver();
        }
        IntentFilter intentFilter = new IntentFilter(REQUEST_AUTHORIZATION_INTENT);
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, intentFilter);

        // Re-enables the upload button whenever the screen returns to the front; the empty catch
        // ignores a missing view.
        try {
            findViewById(R.id.post_video_upload).setEnabled(true);
        } catch (Exception e) {
        }
    }


    /**
     * アクティビティライフサイクル：アクティビティーポーズ処理.<br>
     *
     * <p>認証リクエスト受信用のレシーバーの登録を解除する。</p>
     */
    @Override
    protected void onPause() {
        LogUtils.LOGD(TAG, "onPause");
        super.onPause();
        if (null != broadcastReceiver) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        }
    }

    /**
     * アクティビティライフサイクル：アクティビティーDEStroy処理.<br>
     */
    @Override
    protected void onDestroy() {
        LogUtils.LOGD(TAG, "onDestroy");
        // Drops the trim callback registered in onCreate so processComplete is no longer called on
        // this instance.
        OpenrecActivity.removeTrimCallback(this);
        super.onDestroy();
    }

    /**
     * 投稿する動画の時間(秒)を取得する
     */
    private int videoLengthCheck() {
        // While sCanPostVideo is true the length comes from RequestUtils.getVideoDuration as a
        // seconds string, otherwise from sTrimmedDuration in milliseconds; for example 95500 ms
        // gives 95 seconds, since integer division drops the fraction.
        int durationSec = 0;

        if (sCanPostVideo) {
            // Integer.parseInt throws NumberFormatException if the duration string is not a plain
            // integer.
            durationSec = Integer.parseInt(RequestUtils.getVideoDuration(getApplicationContext()));
            LogUtils.LOGD(TAG, "durationSecA:" + durationSec);
        } else {
            durationSec = sTrimmedDuration / 1000;
            LogUtils.LOGD(TAG, "durationSecB:" + durationSec);
        }

        return durationSec;
    }

    /**
     * 動画アップロードメソッド
     *
     * （動画情報をAPIに登録し、S3へのアップロードを開始する）
     */
    private void postVideo() {
        LogUtils.LOGD(TAG, "postVideo");

        final int durationSec = videoLengthCheck();
        // 1800 seconds is 30 minutes; a video of exactly 1800 seconds passes, while 1801 shows the
        // length alert.
        if (durationSec > 1800) {
            // 動画の時間が30分をこえてたらダイアログを出す
            displayAlertByString(getString(R.string.post_video_attention_video_length_over_30min),
                    PostVideoActivity.ALERT_DIALOG_TYPE_ATTENTION_OVER_30MIN);

        } else if (mNiconicoButton.isChecked() && !mIsNicoPremium) {

            // ニコニコボタンが押されてて、Premiuｍじゃなかったら、UPLOADの認証を開始する
            LogUtils.LOGD(TAG, "call niconicoGetToken");
            // A fresh entity replaces any earlier one before the upload auth call, so data from a
            // previous attempt is not read in niconicoUploadAuth's onPostExecute.
            NiconicoUploadService.mNicoEntity = new NiconicoUploadService.EntityNicoNico();
            // For a premium member niconicoUploadAuth sets mIsNicoPremium and nicoMovieSizeCheck
            // calls postVideo again, which then skips this branch and registers the video.
            niconicoUploadAuth();

        } else {
            // UIの内容を反映して、動画情報をAPIに登録
            mEntity.comment = mComment.getText().toString();
            // The remaining lines copy the current UI values into mEntity right before
            // registration, so edits made after earlier taps are included.
            mEntity.gameTitle = mTitle.getText().toString();
            mEntity.isShareToTwitter = mTwitterButton.isChecked();
            mEntity.isShareToFacebook = mFacebookButton.isChecked();
            mEntity.isShareToYoutube = mYoutubeButton.isChecked();
            mEntity.isShareToNiconico = mNiconicoButton.isChecked();
            // While the connect toggle is hidden, isShareToOpenrec keeps whatever value the entity
            // already had.
            if (mOpenrecConnectButton.getVisibility() == View.VISIBLE)
                mEntity.isShareToOpenrec = mOpenrecConnectButton.isChecked();

            mEntity.videoDuration = String.valueOf(durationSec);
            // Created on the UI thread so the background task can post the error dialog back to
            // it.
            mHandler = new Handler();

            showLoading();

            (new AsyncTask<Void, Void, AmazonS3NetworkService.EntityS3>() {

                @Override
                protected AmazonS3NetworkService.EntityS3 doInBackground(Void... params) {
                    // Returns null when addMovieInfo throws NetworkException, after posting the
                    // error message dialog; onPostExecute treats null as failure.
                    AmazonS3NetworkService.EntityS3 entity = null;
                    try {
                        // 実際のエントリ
                        entity = RequestUtils.addMovieInfo(PostVideoActivity.this, mEntity);
                    } catch (final RequestUtils.NetworkException e) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                CustomAlertDialog dialog = new CustomAlertDialog(PostVideoActivity.this);
                                dialog.showMessage(e.getMessage());

                            }
                        });
                    }
                    return entity;
                }

                @Override
                protected void onPostExecute(AmazonS3NetworkService.EntityS3 entity) {
                    LogUtils.LOGD(TAG, "postVideo:onPostExecute");
                    hideLoading();
                    // On failure the upload button is re-enabled so the user can try again.
                    if (entity == null) {
                        findViewById(R.id.post_video_upload).setEnabled(true);

                    } else {
                        // A toggle restored from preferences never ran its listener, so the
                        // Niconico constants are set here again before the upload starts.
                        if (mNiconicoButton.isChecked()) {
                            // ニコニコ用のクライアント動的にセット
                            NiconicoConstants.CLIENT_ID = mEntity.nico_client_id;
                            NiconicoConstants.CLIENT_SECRET = mEntity.nico_client_secret;
                            // ニコニコの場合、認証後に叩かれるURL先は後ろにコード付加されるので
                            // リダイレクト先はベースのURLだけ保持していればいい
                            NiconicoConstants.AUTHCODE_URL = mEntity.nico_callback_url;
                        }
                        // タイトル未入力のときは「[ゲームタイトル] コメント」を使う
                        if (TextUtils.isEmpty(mTitle.getText())) {
                            // For a game titled "Puzzle" and the comment "Nice", an empty title
                            // field gives "[Puzzle] Nice".
                            mGameTitle = "[" + entity.gameTitle + "] " + mComment.getText().toString();
                        } else {
                            mGameTitle = mTitle.getText().toString();
                        }

                        // 動画のTitle
                        entity.YtGameTitle = mGameTitle;

                        entity.chosenAccountName = mChosenAccountName;
                        // トリムされた動画かどうか
                        entity.canUploadFlg = sCanPostVideo;
                        // S3へのアップロード処理を開始
                        LogUtils.LOGD(TAG, "postVideo:startS3Upload");
                        // Starts the S3 transfer with the entity returned by the API rather than
                        // mEntity.
                        AmazonS3TransferController.upload(PostVideoActivity.this, entity);

                        // 完了通知を表示する。
                        // 完了ダイアログは動画のWEBページを開くための機能になっているので、それ用のURLを渡す。

                        String videoUrl =
                                getString(R.string.api_host_domain) + "movie/"
                                        + entity.movieId + "_" + mEntity.reference_id;
                        // The page URL joins api_host_domain, "movie/", the returned movieId, an
                        // underscore and mEntity.reference_id.
                        LogUtils.LOGD(TAG, "videoUrl:" + videoUrl);
                        // The completion dialog receives the page URL, and RequestUtils is then
                        // told to reset its request model.
                        showPostVideoDialog(videoUrl);
                        // リクエストモデルのリセットを設定
                        RequestUtils.setPrefModelReset(true, getApplicationContext());
                    }
                }

            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    new Void[]{});
        }
    }

    /**
     * ダイアログを画面に表示する
     *
     * @param message ダイアログの文字列
     * @param requestCode ダイアログの種別
     */
    private void displayAlertByString(String message, int requestCode) {

        // Create and show the dialog.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // Any existing "alert_dialog" fragment is removed first so only one alert shows; the
        // requestCode comes back through onPositiveClick or onNegativeClick.
        Fragment prev = getFragmentManager().findFragmentByTag("alert_dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        AlertDialogFragment dialogFragment = AlertDialogFragment.newInstance(
                message,
                requestCode, R.layout.fragment_alert_dialog_singlebutton, true, false);
        dialogFragment.show(ft, "alert_dialog");

    }

    /**
     * Gets an auth URL from RequestUtils.nicoAuth in the background; a URL that already starts
     * with the callback means the user is authorized, otherwise AuthWebviewActivity opens at that
     * URL and reports back under AUTH_TYPE_NICONICO.
     */
    private void niconicoAuth() {
        try {
            // ニコニコ動画の認証
            (new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {

                    String url = "";

                    LogUtils.LOGD(TAG, "niconicoAuth:doInBackground");
                    try {

                        // An IOException is only printed, leaving url as the empty string it
                        // started with.
                        url = RequestUtils.nicoAuth(getApplicationContext());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return url;
                }

                @Override
                protected void onPostExecute(String url) {
                    LogUtils.LOGD(TAG, "niconicoAuth:onPostExecute:url is" + url);


                    if (url.startsWith(NiconicoConstants.AUTHCODE_URL)) {

                        // リダイレクト先(自分でセットしているやつ)にリダイレクトされている場合、認証は済んでいるので
                        // 認証コードをSharedPreferenceに保持
                        RequestUtils.setPrefAuthcode(url, getApplicationContext());

                        // A token is requested only when no valid one exists; the toggle and
                        // upload button stay disabled until niconicoGetToken's onPostExecute
                        // re-enables them.
                        if (!RequestUtils.isEnableNicoNicoToken(getApplicationContext())) {
                            // 有効なトークンがない場合はACCESS_TOKENを取得&保存

                            mNiconicoButton.setEnabled(false);
                            findViewById(R.id.post_video_upload).setEnabled(false);
                            // authorizationが取れたら、即座にAccessToken取得
                            niconicoGetToken();
                        }

                    } else {
                        // ニコニコの認証ページを開く
                        Intent toAuth = new Intent(getApplicationContext(), AuthWebviewActivity.class);
                        // The auth page receives both the callback base and the page URL to load.
                        toAuth.putExtra("nico_callback_url", NiconicoConstants.AUTHCODE_URL);
                        toAuth.putExtra("data", url);
                        startActivityForResult(toAuth, AUTH_TYPE_NICONICO);

                    }
                }
            }).execute();


        } catch (Exception e) {
            LogUtils.LOGE(TAG, "catch exception", e);
        }
    }


    /**
     * ニコニコトークンの取得
     */
    private void niconicoGetToken() {
        try {
            // ニコニコ動画の認証
            (new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    boolean success = false;

                    // Reads the stored authorization code and passes it to nicoToken even when it
                    // is null; a NetworkException leaves success false.
                    String code = getApplicationContext().getSharedPreferences(
                            PREFERENCES,
                            Context.MODE_PRIVATE).getString(
                            "niconico_authorizationcode", null);
                    LogUtils.LOGD(TAG, "authorization code loaded:" + (code != null));
                    LogUtils.LOGD(TAG, "niconicoGetToken:doInBackground");
                    try {
                        success = RequestUtils.nicoToken(getApplicationContext(), code);
                    } catch (RequestUtils.NetworkException e) {
                        e.printStackTrace();
                    }
                    return success;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    LogUtils.LOGD(TAG, "niconicoGetToken:onPostExecute");
                    // A failed token request unchecks the toggle, which also saves false through
                    // its listener.
                    if (!result) {
                        // エラー時はチェック外す
                        mNiconicoButton.setChecked(false);
                    }

                    // Re-enabled whatever the result, closing the disabled period opened by
                    // niconicoAuth or onActivityResult.
                    mNiconicoButton.setEnabled(true);
                    findViewById(R.id.post_video_upload).setEnabled(true);

                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});


        } catch (Exception e) {
            LogUtils.LOGE(TAG, "catch exception", e);
        }
    }

    /**
     * ニコニコ動画のアップロード用認証APIを呼ぶ
     */
    private void niconicoUploadAuth() {
        // Fetches the upload entity in the background; onPostExecute then checks for a premium
        // member and, if found, goes to the size check, or queues until trimming ends when
        // sCanPostVideo is false; other members get the general-member alert.
        try {

            // ニコニコ動画の認証
            (new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    LogUtils.LOGD(TAG, "niconicoUploadAuth:doInBackground");
                    try {
                        // A NetworkException leaves the empty entity created in postVideo in
                        // place.
                        NiconicoUploadService.mNicoEntity = RequestUtils.nicoUploadAuth(getApplicationContext());
                    } catch (RequestUtils.NetworkException e) {
                        e.printStackTrace();
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void v) {
                    LogUtils.LOGD(TAG, "niconicoUploadAuth:onPostExecute");
                    LogUtils.LOGD(TAG, "niconicoUploadAuth:sCanPostVideo:" + sCanPostVideo);

                    // 有料会員かどうかは先に取っておく
                    // A failed auth leaves premium unset, which counts as a general member.
                    mIsNicoPremium = "1".equals(NiconicoUploadService.mNicoEntity.premium);

                    // sCanPostVideo being false means trimming has not finished yet.
                    if (sCanPostVideo) {
                        if (mIsNicoPremium) {
                            // 動画サイズが大きい場合はアラート表示
                            nicoMovieSizeCheck();
                        } else {
                            // 一般会員向けのアラート
                            LogUtils.LOGD(TAG, "call nicoGeneralAlert A");
                            nicoGeneralAlert();
                        }
                    } else {
                        if (mIsNicoPremium) {
                            // 有料会員
                            // トリムが終わるまで待機
                            mIsQueuing = true;
                            // The loading view stays up until processComplete resumes the flow and
                            // postVideo's onPostExecute hides it.
                            showLoading();
                        } else {
                            // 一般会員向けのアラート
                            LogUtils.LOGD(TAG, "call nicoGeneralAlert B");
                            nicoGeneralAlert();
                        }

                    }

                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});


        } catch (Exception e) {
            LogUtils.LOGE(TAG, "catch exception", e);
        }
    }

    /**
     * ニコニコ一般会員向けのアラート
     */
    private void nicoGeneralAlert() {
        LogUtils.LOGD(TAG, "nicoGeneralAlert");
        displayAlertByString(getString(R.string.post_video_attention_nico_general),
                PostVideoActivity.ALERT_DIALOG_TYPE_NICO_GENERAL);
        // Unchecking runs the toggle listener and saves false, so the next upload tap skips the
        // Niconico branch of postVideo.
        mNiconicoButton.setChecked(false);
    }

    /**
     * ニコニコ投稿用の動画サイズのチェック
     */
    private void nicoMovieSizeCheck() {
        LogUtils.LOGD(TAG, "nicoMovieSizeCheck");
        // Measures the file stored under openrec_game_movie_path in bytes.
        File iFile = new File(RequestUtils.getFilePath("openrec_game_movie_path", getApplicationContext()));
        long audioSize = iFile.length();
        // The limit is 100,000,000 bytes; a 150,000,000-byte file shows the trim alert and
        // discards the Niconico entity, while 90,000,000 bytes goes straight on to postVideo.
        if (NiconicoUploadService.mNicoEntity.premium.equals("1") && audioSize > 100000000) {
            displayAlertByString(getString(R.string.post_video_attention_trim),
                    PostVideoActivity.ALERT_DIALOG_TYPE_ATTENTION_TRIM);
            NiconicoUploadService.mNicoEntity = null;
        } else {
            // トリムする必要がない場合
            postVideo();
        }
    }

    /**
     * SNS認証画面表示
     *
     * SNS認証画面表示用のアクティビティを呼び出す。
     *
     * @param requestAuthType SNSの種別①FB②TW
     */
    private void startSnsAuth(int requestAuthType) {
        // Both services open the same login page; EXTRA_SHARE_TYPE "FB" or "TW" tells them apart,
        // and any other type starts nothing but still applies the transition.
        Intent intent = new Intent(this, SnsAuthActivity.class);
        intent.putExtra("jp.co.dalrizo.openrec_android.EXTRA_WEB_URL", getString(R.string.api_host) + "mobile_api/share/login_2");
        switch (requestAuthType) {
            case AUTH_TYPE_FACEBOOK:
                intent.putExtra("jp.co.dalrizo.openrec_android.EXTRA_SHARE_TYPE", "FB");
                startActivityForResult(intent, AUTH_TYPE_FACEBOOK);
                break;
            case AUTH_TYPE_TWITTER:
                intent.putExtra("jp.co.dalrizo.openrec_android.EXTRA_SHARE_TYPE", "TW");
                startActivityForResult(intent, AUTH_TYPE_TWITTER);
                break;
            default:
                break;
        }
        this.overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
    }

    /**
     * ポップアップウィンドウ＿アップロード完了ダイアログを表示
     *
     * @param videoUrl 動画のURL
     */
    private void showPostVideoDialog(String videoUrl) {
        // Create and show the dialog.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // Uses the tag "dialog", separate from "alert_dialog", so showing the completion dialog
        // leaves any open alert in place.
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }

        ft.addToBackStack(null);
        // Create and show the dialog.
        PostVideoDialogFragment fr = PostVideoDialogFragment.newInstance(
                videoUrl, mEntity.devKey, mEntity.nickname, mEntity.movieId, mOpenRecConnectStatus);
        // The dialog receives the page URL together with the key, nickname, movie id and connect
        // status needed for its own actions.
        fr.show(ft, "dialog");
    }


    /**
     * アクティビティ結果取得時の処理
     *
     * 利用規約の同意結果やSNS認証・Google認証の結果を処理する。
     *
     * @param requestCode リクエストコード
     * @param resultCode 呼び出した側からの結果コード
     * @param intent Intent
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        // The if-chain handles the editor, the two agreements and Facebook or Twitter cancels,
        // then the switch below handles Google and Niconico codes; both parts run for every
        // result, and their request codes do not overlap.
        super.onActivityResult(requestCode, resultCode, intent);
        // 編集画面からの戻り
        if (requestCode == EDTI_VIDEO_ACTIVITY) {
            ImageView image = (ImageView) findViewById(R.id.post_video_edit_image);
            // マイク画像は可変
            image.setImageResource(mEditVideoMicIconId);

        } else if (requestCode == AGREEMENT_ACTIVITY) {
            // A non-OK agreement result only leaves the upload button disabled until onResume
            // re-enables it.
            if (resultCode == Activity.RESULT_OK) {
                // 規約ＯＫならアップロード開始
                preparePreferences();
                postVideo();


            }
        } else if (requestCode == NICO_AGREEMENT_ACTIVITY) {
            // Agreement accepted leads to authorization; cancelled unchecks the toggle, which
            // saves false.
            if (resultCode == Activity.RESULT_OK) {
                // ユーザーがニコニコ同意を押下した際は認証の処理へ
                niconicoAuth();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // キャンセルされた場合、ボタンを外す
                mNiconicoButton.setChecked(false);
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // サービス連携からの戻り
            switch (requestCode) {
                // Unchecking after a cancelled login also saves false through the toggle listener.
                case AUTH_TYPE_FACEBOOK:
                    mFacebookButton.setChecked(false);
                    break;
                case AUTH_TYPE_TWITTER:
                    mTwitterButton.setChecked(false);
                    break;
                default:
                    break;
            }
        }

        // 以下Google認証処理
        switch (requestCode) {
            case REQUEST_GOOGLE_PLAY_SERVICES:
                // After the Play services fix-up screen, success continues with account selection
                // or a token request, and any other result checks again, which can show the error
                // dialog once more.
                if (resultCode == Activity.RESULT_OK) {
                    haveGooglePlayServices();
                } else {
                    checkGooglePlayServicesAvailable();
                }
                break;
            case REQUEST_AUTHORIZATION:
                // Googleアカウントの認証がキャンセルされたとき
                if(resultCode == Activity.RESULT_CANCELED){
                    LogUtils.LOGD(TAG, "REQUEST_AUTHORIZATION RESULT_CANCELED");
                    // A cancelled consent screen, whether from tryAuth or the broadcast receiver,
                    // turns the YouTube toggle off.
                    mYoutubeButton.setChecked(false);
                }
                break;
            case REQUEST_ACCOUNT_PICKER:
                // The picked name is set on the field and the credential, saved to preferences,
                // and then used to request a token.
                if (resultCode == Activity.RESULT_OK && intent != null &&
                        intent.getExtras() != null) {
                    String accountName =
                            intent.getExtras().getString(AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null) {
                        mChosenAccountName = accountName;
                        credential.setSelectedAccountName(accountName);
                        saveAccount();
                        tryAuth();
                    }
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    LogUtils.LOGD(TAG, "REQUEST_ACCOUNT_PICKER:RESULT_CANCELED");
                    mYoutubeButton.setChecked(false);
                }
                break;

            // ニコニコ認証画面の場合は、認証できたらトークン取得
            // キャンセルされた場合はボタンを外す
            case AUTH_TYPE_NICONICO:
                // Every result code other than RESULT_CANCELED is treated as a finished login and
                // leads to the token request.
                if (resultCode == Activity.RESULT_CANCELED) {
                    mNiconicoButton.setChecked(false);
                } else {
                    // Any result other than cancel disables the toggle and upload button until
                    // niconicoGetToken finishes.
                    mNiconicoButton.setEnabled(false);
                    findViewById(R.id.post_video_upload).setEnabled(false);
                    niconicoGetToken();
                }
                break;
            default:
                break;

        }
    }

    /* Google系 */

    public void showGooglePlayServicesAvailabilityErrorDialog(final int connectionStatusCode) {
        // Posts to the UI thread so it can be called from any thread; the dialog's result comes
        // back as REQUEST_GOOGLE_PLAY_SERVICES.
        runOnUiThread(new Runnable() {
            public void run() {
                Dialog dialog = GooglePlayServicesUtil.getErrorDialog(
                        connectionStatusCode, (Activity) PostVideoActivity.this,
                        REQUEST_GOOGLE_PLAY_SERVICES);
                dialog.show();
            }
        });
    }

    private boolean checkGooglePlayServicesAvailable() {

        int connectionStatusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // Returns false only for user-recoverable errors, after showing the dialog; any other
        // status, success or not, returns true.
        if (GooglePlayServicesUtil.isUserRecoverableError(connectionStatusCode)) {
            showGooglePlayServicesAvailabilityErrorDialog(connectionStatusCode);
            return false;
        }
        return true;
    }

    private void haveGooglePlayServices() {
        // With no account on the credential the picker opens first, and tryAuth follows from the
        // picker's result.
        if (credential.getSelectedAccountName() == null) {
            chooseAccount();
        } else {
            tryAuth();
        }
    }

    private void chooseAccount() {
        startActivityForResult(credential.newChooseAccountIntent(),
                REQUEST_ACCOUNT_PICKER);
    }

    /**
     * プレファレンスの準備
     */
    private void preparePreferences() {
        // Fills openrec_game_movie_path with MovieEditModel.getVideoPath only when the key is
        // absent and no trimming is pending, and copies the playing-facecam path into
        // openrec_facecam_movie_path when only the former is missing.
        SharedPreferences sp = this.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String gamePath = sp.getString("openrec_game_movie_path", null);
        if (gamePath == null && sCanPostVideo) {
            // トリムしてないとき（フルの時）
            gamePath = MovieEditModel.getVideoPath(this);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("openrec_game_movie_path", gamePath);
            // apply updates the in-memory preferences at once, so reads made right after see the
            // new path while the disk write finishes later.
            editor.apply();
        }

        String facecamPath = sp.getString("openrec_facecam_movie_path", null);
        String playingFacecamPath = sp.getString("openrec_playing_facecam_movie_path", null);
        if (facecamPath == null && playingFacecamPath != null) {
            // フェイスカメラのパスが未設定のときは再生時のものを使う
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("openrec_facecam_movie_path", playingFacecamPath);
            editor.apply();
        }
    }

    private void loadAccount() {
        SharedPreferences sp = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // Null when no account was saved yet, which leaves the credential without an account and
        // makes haveGooglePlayServices open the picker.
        mChosenAccountName = sp.getString(ACCOUNT_KEY, null);
        credential.setSelectedAccountName(mChosenAccountName);
    }

    private void saveAccount() {
        SharedPreferences sp = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        sp.edit().putString(ACCOUNT_KEY, mChosenAccountName).apply();
    }

    /**
     * OK押下時の動作.
     * @param requestCode リクエストコード
     */
    @Override
    public void onPositiveClick(int requestCode) {

        // The network and 3G alerts re-enable the upload button and the cannot-load alert closes
        // the screen; the trim, length and Niconico alerts change nothing here.
        switch (requestCode) {
            case ALERT_DIALOG_TYPE_NETWORK_UNCONNECTED:
            case ALERT_DIALOG_TYPE_ATTENTION_3G:
                findViewById(R.id.post_video_upload).setEnabled(true);
                break;
            case ALERT_DIALOG_TYPE_DISABLE_LOAD_VIDEO:
                finish();
                overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_close_exit);
                break;
            default:
                break;
        }
    }


    /**
     * キャンセル押下時の動作.
     * @param requestCode リクエストコード
     */
    @Override
    public void onNegativeClick(int requestCode) {
        // 今のところ設定なし
    }

    /**
     * Async認証タスクを呼ぶ
     */
    private void tryAuth() {

        // Requests a YouTube-scoped token in the background; the token is discarded, the call
        // serves to find out whether consent is needed.
        try {
            (new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {

                    LogUtils.LOGD(TAG, "tryAuth doInBackground");

                    try {
                        // 通常のoauth2リクエスト
                        String SCOPE_STRING = "oauth2:profile https://www.googleapis.com/auth/youtube";
                        GoogleAuthUtil.getToken(getApplicationContext(), mChosenAccountName,  SCOPE_STRING);

                    } catch (GooglePlayServicesAvailabilityException playEx) {
                        LogUtils.LOGD(TAG, "tryAuth GooglePlayServicesAvailabilityException");
                    } catch (UserRecoverableAuthException userAuthEx) {
                        // Consent is missing: the exception's intent opens the consent screen,
                        // whose result returns under REQUEST_AUTHORIZATION.
                        LogUtils.LOGD(TAG, "tryAuth UserRecoverableAuthException");

                        // 返ってきたらonActivityResult呼ばれる
                        // Start the user recoverable action using the intent returned by
                        // getIntent()
                        startActivityForResult(
                                userAuthEx.getIntent(),
                                REQUEST_AUTHORIZATION);
                        return false;
                    } catch (IOException transientEx) {
                        LogUtils.LOGD(getClass().getSimpleName(), transientEx.getMessage());
                    } catch (GoogleAuthException authEx) {
                        LogUtils.LOGD(getClass().getSimpleName(), authEx.getMessage());
                    }

                    // Other failures are only logged and the task still returns true;
                    // onPostExecute only logs the result.
                    return true;
                }

                @Override
                protected void onPostExecute(Boolean aBoolean) {
                    LogUtils.LOGD(TAG, "tryAuth onPostExecute");
                    super.onPostExecute(aBoolean);
                }
            }).execute();


        } catch (Exception e) {
            LogUtils.LOGE(TAG, "catch exception", e);
        }
    }

    @Override
    public void processComplete(boolean hasIconVideo) {
        // With an icon video still pending nothing changes and a later call is awaited; otherwise
        // sCanPostVideo is set, and a queued Niconico upload is also released and resumed.
        LogUtils.LOGD(TAG, "processComplete");
        // アップロードOKのフラグを見てあげる
        if (!mIsQueuing && !hasIconVideo) {
            // 待機中でなければフラグを立てるだけ
            sCanPostVideo = true;
        } else if (mIsQueuing && !hasIconVideo) {
            // トリミングを呼ばれて、キュー状態だったときは
            // 動画サイズを見て、quotaに引っかかるかどうかを見る

            sCanPostVideo = true;
            // 待機状態解除
            mIsQueuing = false;
            // Posts to the UI thread because nicoMovieSizeCheck shows dialogs and may start
            // postVideo, which touches views.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    nicoMovieSizeCheck();
                }
            });

        } else {
            // アイコン動画の編集が終わるまで待つ
            LogUtils.LOGD(TAG, "wait till iconVideo edit");
        }
    }

    /**
     * The help button is disabled even when the fragment was already added.
     */
    private void showLoading() {
        mSnsHelpButton.setEnabled(false);

        mLoadingFragment.setCurrentMode(LoadingFragment.Mode.UPDATE);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        if (!mLoadingFragment.isAdded()) {
            ft.add(R.id.post_video_loading, mLoadingFragment);
            ft.commit();
        }
    }

    private void hideLoading() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // The help button is re-enabled only when the fragment was actually removed.
        if (mLoadingFragment.isAdded()) {
            ft.remove(mLoadingFragment);
            ft.commit();
            mSnsHelpButton.setEnabled(true);
        }

    }
    
    /**
     * Launches the Intent packed in the broadcast under REQUEST_AUTHORIZATION, so a cancel there
     * unchecks the YouTube toggle like tryAuth's consent screen.
     */
    private class UploadBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(REQUEST_AUTHORIZATION_INTENT)) {
                LogUtils.LOGD(TAG, "Request auth received - executing the intent");
                Intent toRun = intent.getParcelableExtra(
                        REQUEST_AUTHORIZATION_INTENT_PARAM);
                startActivityForResult(toRun, REQUEST_AUTHORIZATION);
            }
        }
    }

    /**
     * Maps an auth type to its preference key; an unknown type writes nothing, though apply is
     * still called.
     */
    private void saveShareButtonState(int authType, boolean isChecked) {

        SharedPreferences sp = this.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();


        switch (authType) {
            case AUTH_TYPE_FACEBOOK:
                editor.putBoolean(PREFERENCE_SHARE_WITH_FACEBOOK, isChecked);
                break;
            case AUTH_TYPE_TWITTER:
                editor.putBoolean(PREFERENCE_SHARE_WITH_TWITTER, isChecked);
                break;
            case AUTH_TYPE_YOUTUBE:
                editor.putBoolean(PREFERENCE_SHARE_WITH_YOUTUBE, isChecked);
                break;
            case AUTH_TYPE_NICONICO:
                editor.putBoolean(PREFERENCE_SHARE_WITH_NICONICO, isChecked);
                break;
            case AUTH_TYPE_OPENRECTV:
                editor.putBoolean(PREFERENCE_SHARE_WITH_OPENRECTV, isChecked);
                break;
            default:
                break;
        }

        editor.apply();
    }

    /**
     * On a first launch every toggle reads false except the connect toggle, which reads true until
     * the background login load in onCreate hides and unchecks it for an unconnected user.
     */
    private boolean getShareButtonState(int authType) {

        SharedPreferences sp = this.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        boolean state = false;

        switch (authType) {
            case AUTH_TYPE_FACEBOOK:
                state = sp.getBoolean(PREFERENCE_SHARE_WITH_FACEBOOK, false);
                break;
            case AUTH_TYPE_TWITTER:
                state = sp.getBoolean(PREFERENCE_SHARE_WITH_TWITTER, false);
                break;
            case AUTH_TYPE_YOUTUBE:
                state = sp.getBoolean(PREFERENCE_SHARE_WITH_YOUTUBE, false);
                break;
            case AUTH_TYPE_NICONICO:
                state = sp.getBoolean(PREFERENCE_SHARE_WITH_NICONICO, false);
                break;
            case AUTH_TYPE_OPENRECTV:
                state = sp.getBoolean(PREFERENCE_SHARE_WITH_OPENRECTV, true);
                break;
            default:
                break;
        }

        return state;
    }
}
