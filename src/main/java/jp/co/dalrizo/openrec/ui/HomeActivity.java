package jp.co.dalrizo.openrec.ui;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.dalrizo.openrec.R;
import jp.co.dalrizo.openrec.model.HomeData;
import jp.co.dalrizo.openrec.model.LoginUserInfo;
import jp.co.dalrizo.openrec.model.MovieDetail;
import jp.co.dalrizo.openrec.util.ActivityRotationUtil;
import jp.co.dalrizo.openrec.util.CustomUncaughtExceptionHandler;
import jp.co.dalrizo.openrec.util.FileUtils;
import jp.co.dalrizo.openrec.util.RequestUtils;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

import static jp.co.dalrizo.openrec.util.LogUtils.LOGD;
import static jp.co.dalrizo.openrec.util.LogUtils.LOGE;

/**
 * OPENRECトップ画面です。
 */
public class HomeActivity extends Activity {
    /**
     * Request codes that onActivityResult uses to route results from the tab video screen, the
     * agreement screen and the profile icon picker.
     */
    private static final int REQUEST_CODE_TAB_WEB_ACTIVITY = 1;
    private static final int REQUEST_CODE_AGREEMENT_ACTIVITY = 2;
    private static final int REQUEST_CODE_CHANGE_PROFILE_ICON_ACTIVITY = 100;
    private static final String TAG = "HomeActivity";
    /**
     * Prefix of the custom links that shouldOverrideUrlLoading takes over. The links built on it
     * are matched more specifically before the generic prefix, which catches the rest.
     */
    private static final String SCHEMA = "schema://";
    private static final String CHANGEICON = SCHEMA + "user-setting";
    private static final String SHOWVIDEO = SCHEMA + "show_url";
    /**
     * Local error page. loadFilteredMovieWithHeaders also returns this same string as its failure
     * value, and onPostExecute compares against it to decide between showing HTML and showing this
     * page.
     */
    private static final String NOTFOUNDPAGE = "file:///android_asset/openrec_404.html";
    private static final String ONESTREAM = SCHEMA + "one_stream";
    /**
     * Links starting with this asset path make the WebView client trigger the reload button.
     */
    private static final String RELOADPAGE = "file:///android_asset/reloadPage";
    /**
     * Run in the my page WebView after an icon upload attempt, so the page can refresh its view of
     * the icon.
     */
    private final String CHANGEICONSCRIPT = "javascript:phone_update_callback();";
    private String mMyPage = "";
    private String mMoviePage = "";
    private WebView mWebViewMyPage;
    private WebView mWebViewMoviePage;
    private Button mMypageButton;
    private Button mMovieButton;
    private ImageView mBackButton;
    private ImageView mRefreshButton;
    private LoadingFragment mLoadingFragment;
    /**
     * Set when a tab's page has been requested, so switching back to that tab only toggles
     * visibility and does not reload the page.
     */
    private boolean mMyPageLoaded = false;
    private boolean mMoviePageLoaded = false;
    /**
     * Boxed Boolean that is both the flag and the synchronized lock. It is true from the start of
     * a tracked load until onPageFinished, and the tab buttons ignore taps while it is true.
     */
    private Boolean mPageLoading = false;
    /**
     * Lets only one video screen be opened per visit. shouldOverrideUrlLoading clears it when it
     * opens TabWebViewActivity, and onResume sets it again.
     */
    private Boolean mVideoSelected = true;
    private MovieDetail mMovieDetail;
    /**
     * mFiltered switches the movie tab to the POST-based customized list, and mFilter holds the
     * conditions string that is sent as the form field.
     */
    private boolean mFiltered = false;
    private String mFilter;
    /**
     * Written only by checkSDK, so it is false until one of the showHomeView entry points has run.
     */
    public static boolean mAboveKitkat = false;

    /**
     * OPENRECトップ画面表示処理
     *
     * @param context {@link Context}
     * @param argument {@link Bundle}のインデックスセット
     */
    @Deprecated
    public static void showHomeView(@NonNull final Context context, @NonNull final Bundle argument) {
        // The context must really be an Activity, or this cast throws ClassCastException.
        showHomeView((Activity) context, argument);
    }

    /**
     * OPENRECトップ画面表示処理
     *
     * @param activity {@link Activity}
     * @param argument {@link Bundle}のインデックスセット
     */
    public static void showHomeView(@NonNull final Activity activity, @NonNull final Bundle argument) {

        // 表示前の画面回転情報を保存
        ActivityRotationUtil.saveRotationInfo(activity);

        // 未キャッチの例外ハンドラーを設定する
        Thread.setDefaultUncaughtExceptionHandler(new CustomUncaughtExceptionHandler());

        // sdkバージョンチェック
        checkSDK();

        // Saves caller-supplied values before the activity starts. A missing "level" is stored as
        // -1, and missing strings are passed on as null.
        RequestUtils.setAppKey(activity, argument.getString("dev_key"));
        RequestUtils.setPrefNickname(argument.getString("nickname"), activity);
        RequestUtils.setPrefLevel(argument.getInt("level", -1), activity);
        RequestUtils.setPrefPlayerId(argument.getString("player_id"), activity);

        //フィルター文字列
        String jsonCondition = argument.getString("conditions", null);

        // Only the optional "conditions" JSON travels in the intent. When it is present, onCreate
        // turns on the filtered movie list.
        Intent intent = new Intent(activity, HomeActivity.class);
        intent.putExtra("conditions", jsonCondition);
        activity.startActivity(intent);

    }

    /**
     * オープンレックトップ画面を表示する内部処理
     *
     * @param homeData {@link HomeData}
     */
    public static void showHomeViewInternal(@NonNull final HomeData homeData) {

        // 未キャッチの例外ハンドラーを設定する
        Thread.setDefaultUncaughtExceptionHandler(new CustomUncaughtExceptionHandler());

        // sdkバージョンチェック
        checkSDK();

        // Same preference setup as showHomeView, but the values come from HomeData and the
        // rotation info is not saved.
        RequestUtils.setAppKey(homeData.getContext(), homeData.getDev_key());
        RequestUtils.setPrefNickname(homeData.getNickname(), homeData.getContext());
        RequestUtils.setPrefLevel(homeData.getLevel(), homeData.getContext());
        RequestUtils.setPrefPlayerId(homeData.getPlayerId(), homeData.getContext());

        // No "conditions" extra is added, so the activity opened this way always shows the
        // unfiltered movie list.
        Intent intent = new Intent(homeData.getContext(), HomeActivity.class);
        homeData.getContext().startActivity(intent);

    }

    /**
     * 端末のOSバージョンがKitkat以上かチェックする
     */
    private static void checkSDK() {
        String build = "OS Version " + Build.VERSION.SDK_INT;
        // The static flag is only ever set to true and is never reset.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mAboveKitkat = true;
        }
    }

    @Override
    protected void onResume() {
        // Returning from TabWebViewActivity resumes this activity, so setting the flag here lets
        // the next show_url link open a video again.
        mVideoSelected = true;
        super.onResume();
    }

    /**
     * アクティビティディスパッチイベント
     *
     * @param event {@link KeyEvent}
     * @return boolean {@link boolean}
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The back key ends the screen with the same reference countdown that the header back
        // button uses, and then still passes the event to the superclass.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            RequestUtils.uiHidden();
            finish();
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LOGD(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // A null conditions extra leaves mFiltered false. Any non-null string, even an empty one,
        // turns on the filtered POST path.
        if(getIntent().getExtras()!=null){
            mFilter = getIntent().getExtras().getString("conditions", null);
            if(mFilter!=null) {
                mFiltered = true;
            }
        }

        //OPENRECトップ画面のViewを準備
        setContentView(R.layout.activity_home);

        // アプリ参照カウントアップ
        RequestUtils.prepare(this);

        // 戻る
        mBackButton = (ImageView) findViewById(R.id.header_return_button);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RequestUtils.uiHidden();
                finish();
            }
        });

        // マイページ
        mMypageButton = (Button) this.findViewById(R.id.mypage_button);
        mMypageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ページロード中は動作しない
                synchronized (mPageLoading) {
                    // Tab taps are ignored while a page is loading, and until the login lookup
                    // has set up the WebViews. The flag is cleared only in onPageFinished.
                    if (mPageLoading || mWebViewMyPage == null) {
                        return;
                    }
                }
                // Hides the soft keyboard left open by a form in the WebView. Any failure here is
                // ignored so that switching tabs still goes ahead.
                try {
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                } catch (Exception e) {
                    //Stub treatment
                }

                // The selected state both drives the tab images built in applyPalette and tells
                // the refresh button which tab to reload.
                mMypageButton.setSelected(true);
                mMovieButton.setSelected(false);
                mWebViewMyPage.setVisibility(View.VISIBLE);
                mWebViewMoviePage.setVisibility(View.GONE);
                // The first selection loads the page, and later selections only swap visibility.
                // The loaded flag is set before the load, so an offline first visit also counts as
                // loaded.
                if (!mMyPageLoaded) {
                    synchronized (mPageLoading) {
                        mPageLoading = true;
                    }

                    mMyPageLoaded = true;
                    // ネットワーク接続のチェック
                    if(RequestUtils.netWorkCheck(HomeActivity.this)){
                        // When there is no connection the local error page is loaded instead, and
                        // the refresh button can retry later.
                        mWebViewMyPage.loadUrl(mMyPage);
                    }else{
                        mWebViewMyPage.loadUrl(NOTFOUNDPAGE);
                    }
                }
            }
        });

        // 動画一覧
        mMovieButton = (Button) this.findViewById(R.id.movie_button);
        mMovieButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ページロード中は動作しない
                synchronized (mPageLoading) {
                    if (mPageLoading || mWebViewMoviePage == null) {
                        return;
                    }
                }
                try {
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                } catch (Exception e) {
                    //Stub treatment
                }

                // Same flow as the my page tab, except that the movie page may go through the
                // filtered POST instead of a plain URL load.
                mMovieButton.setSelected(true);
                mMypageButton.setSelected(false);
                mWebViewMoviePage.setVisibility(View.VISIBLE);
                mWebViewMyPage.setVisibility(View.GONE);

                // This branch does not set mPageLoading before loading, unlike the my page tab.
                if (!mMoviePageLoaded) {
                    mMoviePageLoaded = true;
                    // ネットワーク接続のチェック
                    if(RequestUtils.netWorkCheck(HomeActivity.this)){
                        // mFilter is non-null whenever mFiltered is true, because onCreate sets
                        // both together.
                        if (mFiltered) {
                            loadFilteredMovieWithHeaders();
                        } else {
                            mWebViewMoviePage.loadUrl(mMoviePage);
                        }
                    }else{
                        mWebViewMoviePage.loadUrl(NOTFOUNDPAGE);
                    }
                }
            }
        });

        // リロード
        mRefreshButton = (ImageView) this.findViewById(R.id.header_reload_button);
        mRefreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden the same way as in the tab buttons.
                try {
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                } catch (Exception e) {
                    //Stub treatment
                }

                // Refresh always reloads the selected tab, ignoring both the loaded flags and
                // mPageLoading; before the login lookup has set up the WebViews the lookup's own
                // load is still to come.
                if (mWebViewMyPage == null) {
                    return;
                }
                // Reloads whichever tab is selected. Before webviewPrepare has run the movie
                // button is selected, but the null check above already returns in that case.
                if (mMypageButton.isSelected()) {
                    mMyPageLoaded = true;
                    // ネットワーク接続のチェック
                    if(RequestUtils.netWorkCheck(HomeActivity.this)){
                        mWebViewMyPage.loadUrl(mMyPage);
                    }else{
                        mWebViewMyPage.loadUrl(NOTFOUNDPAGE);
                    }
                } else {
                    // A filtered list is fetched again by POST on each refresh, so the conditions
                    // are sent again each time.
                    mMoviePageLoaded = true;
                    // ネットワーク接続のチェック
                    if(RequestUtils.netWorkCheck(HomeActivity.this)){
                        if (mFiltered) {
                            loadFilteredMovieWithHeaders();
                        } else {
                            mWebViewMoviePage.loadUrl(mMoviePage);
                        }
                    }else{
                        mWebViewMoviePage.loadUrl(NOTFOUNDPAGE);
                    }
                }
            }
        });

        // ローディングフラグメントの準備
        mLoadingFragment = new LoadingFragment();

        // Agreement is stored in the "db_openrec" preferences. Until it is true, the WebViews are
        // not prepared and the tabs stay inert.
        SharedPreferences preferences = getSharedPreferences("db_openrec", Context.MODE_PRIVATE);
        boolean agreement = preferences.getBoolean("agreement", false);
        // 規約同意済みの場合は
        if (agreement) {
            // webviewの準備
            webviewPrepare();
        } else {
            // 規約同意画面使用フラグをtrueとしてアクティビティを表示させる
            Intent intent = AgreementActivity.createIntent(this, getRequestedOrientation(), false);
            // AgreementActivity's result comes back to onActivityResult: RESULT_OK prepares the
            // WebViews, and any other result finishes this screen.
            startActivityForResult(intent, REQUEST_CODE_AGREEMENT_ACTIVITY);
            overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
        }

        // Runs after the agreement branch. Because webviewPrepare is asynchronous, its
        // onPostExecute still comes after the header images set here.
        applyPalette();
    }

    /**
     * パレットの適用
     */
    private void applyPalette() {

        // Each override is applied only when the host app defines a resource with that exact name.
        // Otherwise the layout's defaults stay in place.
        if (FileUtils.isResourceExists(this, "myOpenrecBackgroundColor", "color")) {
            // 背景色
            findViewById(R.id.headertop).setBackgroundColor(getResources().getColor(FileUtils.getResourceId(this, "myOpenrecBackgroundColor", "color")));
            findViewById(R.id.header_tab).setBackgroundColor(getResources().getColor(FileUtils.getResourceId(this, "myOpenrecBackgroundColor", "color")));
        }

        if (FileUtils.isResourceExists(this, "my_openrec_globalheader_return", "drawable")) {
            // 戻る
            ImageView header_return_button = (ImageView) findViewById(R.id.header_return_button);
            header_return_button.setImageDrawable(getResources().getDrawable(FileUtils.getResourceId(this, "my_openrec_globalheader_return", "drawable")));
            ViewGroup.LayoutParams lp = header_return_button.getLayoutParams();
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // Converts dp to pixels for the current density. At density 2.0 the back image becomes
            // 90 by 300 pixels.
            float dpInPxH = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45f, dm);
            float dpInPxW = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150f, dm);
            lp.height = (int) dpInPxH;
            lp.width = (int) dpInPxW;
        }

        if (FileUtils.isResourceExists(this, "my_openrec_globalheader_reload", "drawable")) {
            // リロード
            ImageView header_reload_button = (ImageView) findViewById(R.id.header_reload_button);
            header_reload_button.setImageDrawable(getResources().getDrawable(FileUtils.getResourceId(this, "my_openrec_globalheader_reload", "drawable")));
            ViewGroup.LayoutParams lp = header_reload_button.getLayoutParams();
            DisplayMetrics dm = getResources().getDisplayMetrics();
            float dpInPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45f, dm);
            lp.height = (int) dpInPx;
            lp.width = (int) dpInPx;

        }

        if (FileUtils.isResourceExists(this, "my_openrec_globalheader_mypage_off", "drawable")) {
            // マイページタブ
            StateListDrawable mypage_button_states = new StateListDrawable();
            // StateListDrawable picks the first matching entry, so the selected image wins. The
            // unselected image needs both the selected and pressed states to be absent.
            mypage_button_states.addState(new int[]{android.R.attr.state_selected}, getResources().getDrawable(FileUtils.getResourceId(this, "my_openrec_globalheader_mypage_on", "drawable")));
            mypage_button_states.addState(new int[]{-android.R.attr.state_selected, -android.R.attr.state_pressed}, getResources().getDrawable(FileUtils.getResourceId(this, "my_openrec_globalheader_mypage_off", "drawable")));
            Button mypage_button = (Button) findViewById(R.id.mypage_button);
            mypage_button.setBackground(mypage_button_states);
            mypage_button.setText("");
            mypage_button.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
        if (FileUtils.isResourceExists(this, "my_openrec_globalheader_videolist_off", "drawable")) {
            // ムービータブ
            StateListDrawable movie_button_states = new StateListDrawable();
            movie_button_states.addState(new int[]{android.R.attr.state_selected}, getResources().getDrawable(FileUtils.getResourceId(this, "my_openrec_globalheader_videolist_on", "drawable")));
            movie_button_states.addState(new int[]{-android.R.attr.state_selected, -android.R.attr.state_pressed}, getResources().getDrawable(FileUtils.getResourceId(this, "my_openrec_globalheader_videolist_off", "drawable")));
            Button movie_button = (Button) findViewById(R.id.movie_button);
            movie_button.setBackground(movie_button_states);
            movie_button.setText("");
            movie_button.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results with any other request code are ignored.
        switch (requestCode) {
            case REQUEST_CODE_TAB_WEB_ACTIVITY:
                checkPlayVideoResult();
                break;
            case REQUEST_CODE_AGREEMENT_ACTIVITY:
                if (resultCode == RESULT_OK) {
                    webviewPrepare();
                } else {
                    finish();
                }
                break;
            case REQUEST_CODE_CHANGE_PROFILE_ICON_ACTIVITY:
                checkChangeProfileIconResult(resultCode, data);
                break;
            default:
                break;
        }
    }

    private void checkChangeProfileIconResult(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            // The picker returns the image file path in the "data" extra. That path is encoded and
            // uploaded by changeIcon.
            String iconPath = data.getStringExtra("data");

            if (iconPath == null) {
                Toast.makeText(this, "RESULT_OK but data null", Toast.LENGTH_LONG).show();
            } else {
                changeIcon(iconPath);
            }
        }
    }

    private void checkPlayVideoResult() {
    }

    @Override
    public void finish() {
        super.finish();
        // Called right after super.finish() so the closing animation replaces the default
        // transition.
        overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_close_exit);
    }

    @Override
    protected void onDestroy() {
        LOGD(TAG, "onDestroy");
        super.onDestroy();

        // webviewの破棄
        destroyWebView(mWebViewMyPage);
        // The fields are cleared after destruction, so the null checks in the button handlers stop
        // any later use of destroyed views.
        mWebViewMyPage = null;
        destroyWebView(mWebViewMoviePage);
        mWebViewMoviePage = null;
        // アプリ参照カウントダウン
        RequestUtils.uiHidden();
    }

    /**
     * webviewの破棄
     *
     * @param webView
     */
    private void destroyWebView(WebView webView) {
        // Loading is stopped and the clients are removed before destroy, so no callback from a
        // pending load reaches this activity's handlers afterwards.
        if (webView != null) {
            webView.stopLoading();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            unregisterForContextMenu(webView);
            webView.destroy();
        }
    }

    /**
     * WebView準備処理
     */
    private void webviewPrepare() {
        // This catch only sees exceptions thrown while creating or starting the task. Failures in
        // the background lookup are handled inside doInBackground.
        try {
            new AsyncTask<Void, Void, LoginUserInfo>() {
                @Override
                protected LoginUserInfo doInBackground(Void... params) {
                    LOGD(TAG, "webviewPrepare doInBackground");
                    LoginUserInfo lInfo = null;
                    // A RuntimeException, which the existing comment ties to a network failure,
                    // leaves the result null. onPostExecute then shows the error page.
                    try {
                        lInfo = LoginUserInfo.getInstance(getApplicationContext());
                    } catch (RuntimeException e) {
                        // ネットワーク接続に失敗した場合
                    }
                    return lInfo;
                }

                @Override
                protected void onPostExecute(LoginUserInfo loginUserInfo) {
                    LOGD(TAG, "webviewPrepare onPostExecute");
                    // The WebView fields stay null until this point. The tab and refresh handlers
                    // rely on that to ignore taps while the lookup runs.
                    mWebViewMyPage = (WebView) findViewById(R.id.web_view_my_page);
                    mWebViewMoviePage = (WebView) findViewById(R.id.web_view_movie_page);

                    // マイページ
                    mMyPage = getString(R.string.api_host) + "community/ver2_7/mypage";
                    // 動画一覧
                    if(mFiltered) {
                        //フィルタ時の動画一覧URL
                        mMoviePage = getString(R.string.api_host) + "community/customized_movies";
                    }else{
                        //通常時の動画一覧URL
                        mMoviePage = getString(R.string.api_host) + "community/ver2_7/playmovie";
                    }

                    // The movie tab is always the starting tab. Both loaded flags are reset so
                    // that only the movie page is marked by the load below.
                    mMypageButton.setSelected(false);
                    mMovieButton.setSelected(true);
                    mMyPageLoaded = false;
                    mMoviePageLoaded = false;

                    // The my page WebView is configured now but left hidden and unloaded until its
                    // tab is first selected.
                    initializeWebView(mWebViewMyPage, View.GONE);
                    initializeWebView(mWebViewMoviePage, View.VISIBLE);

                    // Both branches set mPageLoading, so tab taps stay blocked until the first
                    // onPageFinished clears it.
                    if (loginUserInfo != null) {
                        LOGD(TAG, "webviewPrepare loginUserInfo!=null");
                        synchronized (mPageLoading) {
                            mPageLoading = true;
                        }
                        mMoviePageLoaded = true;
                        // ネットワーク接続済みの場合
                        if (mFiltered) {
                            loadFilteredMovieWithHeaders();
                        } else {
                            // The unfiltered first load passes the additional headers as a map.
                            // Later plain loads from the tab and refresh buttons call loadUrl
                            // without headers.
                            mWebViewMoviePage.loadUrl(mMoviePage, makeAdditionalHeaders());
                        }
                    } else {
                        LOGD(TAG, "webviewPrepare loginUserInfo==null");
                        synchronized (mPageLoading) {
                            mPageLoading = true;
                        }
                        mMoviePageLoaded = true;
                        // ネットワーク接続に失敗した場合、エラーページを表示する
                        mWebViewMoviePage.loadUrl(NOTFOUNDPAGE);
                    }

                    // WebViewの準備が完了した時点で表示する
                    RequestUtils.uiShown();
                }

                private void initializeWebView(WebView webView, int state) {
                    // Each WebView gets its own client instance, but the handlers compare against
                    // the activity fields to find out which tab they serve.
                    webView.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageStarted(WebView view, String url, Bitmap favicon) {
                            super.onPageStarted(view, url, favicon);
                            showLoading();
                        }

                        @Override
                        public void onPageFinished(WebView view, String url) {
                            super.onPageFinished(view, url);
                            hideLoading();
                            // Any finished page, including the error page, clears the flag and
                            // hides the loading overlay.
                            synchronized (mPageLoading) {
                                mPageLoading = false;
                            }
                        }

                        @Override
                        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                            super.onReceivedError(view, errorCode, description, failingUrl);
                            LOGD("WEBVIEW:onReceivedError", "errorCode:" + errorCode);
                            // Unsupported-scheme errors are skipped so custom-scheme links do not
                            // turn into the error page. Other errors load the error page into
                            // the tab whose page failed and mark that tab as loaded.
                            if (errorCode != WebViewClient.ERROR_UNSUPPORTED_SCHEME) {
                                if (view == mWebViewMyPage) {
                                    mMyPageLoaded = true;
                                    mWebViewMyPage.loadUrl(NOTFOUNDPAGE);
                                } else {
                                    mMoviePageLoaded = true;
                                    mWebViewMoviePage.loadUrl(NOTFOUNDPAGE);
                                }
                            }
                        }

                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            // Returning true stops the WebView from navigating. In each custom
                            // branch the app handles the link itself instead.
                            boolean override = false;
                            LOGD("WEBVIEW:url changed", url);
                            if (url.equals(CHANGEICON)) {
                                ChangeProfileIconActivity.startActivity(HomeActivity.this, REQUEST_CODE_CHANGE_PROFILE_ICON_ACTIVITY);
                                override = true;
                            } else if (url.startsWith(SHOWVIDEO)) {
                                // Only the first show_url link opens a video screen. Later ones
                                // are swallowed until onResume sets the flag again.
                                if (mVideoSelected) {
                                    mVideoSelected = false;
                                    mMovieDetail = new MovieDetail(url);
                                    TabWebViewActivity.startTabWebActivity(mMovieDetail, HomeActivity.this, REQUEST_CODE_TAB_WEB_ACTIVITY);
                                }
                                override = true;
                            } else if (url.startsWith(RELOADPAGE)){
                                // Runs the refresh handler as if the button had been tapped.
                                // Returning false then lets the WebView continue loading the
                                // reload URL itself.
                                mRefreshButton.callOnClick();
                                override = false;
                            } else {
                                // ONESTREAM opens the video screen with the decoded "url" query
                                // parameter. Any other link with the custom prefix is swallowed
                                // without action.
                                if (url.startsWith(ONESTREAM)) {
                                    TabWebViewActivity.startTabWebActivity(MovieDetail.getDecodedStringParam(Uri.parse(url), "url"), HomeActivity.this, REQUEST_CODE_TAB_WEB_ACTIVITY);
                                    override = true;
                                } else if (url.startsWith(SCHEMA)) {
                                    override = true;
                                }
                            }
                            return override;
                        }
                    });
                    webView.setWebChromeClient(new WebChromeClient() {
                        @Override
                        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                            return super.onJsAlert(view, url, message, result);
                        }
                    });
                    // JavaScript is needed both by the site and by CHANGEICONSCRIPT, which is run
                    // as a javascript: URL.
                    webView.getSettings().setJavaScriptEnabled(true);
                    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                    webView.getSettings().setBuiltInZoomControls(false);
                    // The page is scaled so that a 320-pixel-wide layout fills the screen. A
                    // 1080-pixel screen gives 1080 / 320 × 100 = 337.5, truncated to 337 percent.
                    int mCustomScale = (int) (getResources().getDisplayMetrics().widthPixels / 320f * 100.0f);
                    webView.setInitialScale(mCustomScale);
                    webView.setVisibility(state);
                }
            }.execute();
        } catch (Exception e) {
            LOGE(TAG, "catch exception", e);
        }
    }

    /**
     * The mode is set on every call, but the fragment is added only when it is not already
     * attached. This keeps repeated onPageStarted calls from adding it twice.
     */
    private void showLoading() {
        mLoadingFragment.setCurrentMode(LoadingFragment.Mode.WEB_LOAD);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        if (!mLoadingFragment.isAdded()) {
            ft.add(R.id.webview_loading, mLoadingFragment);
            // commitAllowingStateLoss avoids the IllegalStateException that commit throws after
            // the activity state has been saved, such as when a page starts while the screen is in
            // the background.
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * The remove is committed every time, whether or not showLoading added the fragment.
     */
    private void hideLoading() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.remove(mLoadingFragment);
        ft.commitAllowingStateLoss();
    }

    /**
     * IDとNicknameを追加してフィルター済みの動画一覧を表示する
     */
    private void loadFilteredMovieWithHeaders() {

        // mMoviePage must already point at the customized_movies URL, which webviewPrepare sets
        // when mFiltered is true.
        HttpPost httpPost = new HttpPost(mMoviePage);
        HttpParams httpParams = new BasicHttpParams();
        httpPost.setParams(httpParams);

        try {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            // The conditions JSON is sent as one UTF-8 form-encoded field named "conditions".
            nameValuePairs.add(new BasicNameValuePair("conditions", mFilter));
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            mWebViewMoviePage.loadUrl(NOTFOUNDPAGE);
        }

        // The request runs off the main thread, and the resulting HTML is handed back to
        // onPostExecute, which runs on the UI thread.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                DefaultHttpClient httpClient = new DefaultHttpClient();
                // Starts as the sentinel, so an IOException below or a non-200 response both end
                // at the error page.
                String response = NOTFOUNDPAGE;

                // WebViewのCookieストアからコピー
                CookieManager cookieManager = CookieManager.getInstance();
                // Copies the WebView's session cookies into the HttpClient store, so the POST
                // carries the same login as the WebView pages.
                CookieStore cookieStore = httpClient.getCookieStore();
                String cookies = cookieManager.getCookie(getString(R.string.api_host));

                if (cookies != null) {
                    // Cookieの取り出し（CookieManagerからCookieStoreへコピー）
                    for (String cookie : cookies.split(";")) {
                        // Split at the first "=", so a value keeps any "=" of its own.
                        String[] cookieSet = cookie.split("=", 2);
                        String name = cookieSet[0];
                        // A piece with no "=" becomes a cookie with an empty value. For example,
                        // "flag" gives name "flag" and value "".
                        String value = cookieSet.length > 1 ? cookieSet[1] : "";

                        BasicClientCookie clientCookie = new BasicClientCookie(name, value);

                        // ドメイン設定して正しく取得できるようにする
                        String domain = getString(R.string.api_cookie_domain);
                        // The domain and the path "/" are set so that HttpClient's cookie matching
                        // sends these cookies to the API host.
                        clientCookie.setDomain(domain);

                        clientCookie.setPath("/");

                        cookieStore.addCookie(clientCookie);
                    }

                }

                // setHeaders replaces any headers already on the request with the RequestUtils
                // set.
                httpPost.setHeaders(RequestUtils.getAdditionalHeader(HomeActivity.this));
                try {
                    response = httpClient.execute(httpPost, new ResponseHandler<String>() {
                        public String handleResponse(HttpResponse httpResponse) throws IOException {
                            String html;
                            // Only HTTP 200 yields page content. Every other status returns the
                            // sentinel, which leads to the error page.
                            switch (httpResponse.getStatusLine().getStatusCode()) {
                                case HttpStatus.SC_OK:
                                    // コピーしてきたCookieをWebViewのCookieStoreに書き込み
                                    List<Cookie> cookies = httpClient.getCookieStore().getCookies();
                                    CookieManager cookieManager = CookieManager.getInstance();
                                    for (Cookie cookie : cookies) {
                                        String cookieString = cookie.getName() + "=" + cookie.getValue();
                                        cookieManager.setCookie(getString(R.string.api_host), cookieString);
                                        // Before Lollipop, CookieManager changes must be flushed
                                        // with CookieSyncManager to reach the WebView.
                                        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                                            CookieSyncManager.getInstance().sync();
                                        }
                                    }
                                    html = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
                                    break;

                                default:
                                    html = NOTFOUNDPAGE;
                            }

                            return html;
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Shuts down the connection manager whether the request succeeded or threw,
                    // releasing its connections because the client is not reused.
                    httpClient.getConnectionManager().shutdown();
                }

                return response;
            }

            @Override
            protected void onPostExecute(String response) {
                // レスポンスが404以外の場合のみDataを送る
                if (response != null && !response.equals(NOTFOUNDPAGE)) {
                    // Using mMoviePage as the base URL makes relative links in the fetched HTML
                    // resolve against the API host, and they still pass through
                    // shouldOverrideUrlLoading.
                    mWebViewMoviePage.loadDataWithBaseURL(mMoviePage, response, "text/html", "UTF-8", null);
                } else {
                    mWebViewMoviePage.loadUrl(NOTFOUNDPAGE);
                }
            }
        }.execute();
    }

    /**
     * Converts the RequestUtils headers into the map form that WebView.loadUrl accepts. If two
     * headers share a name, the later one overwrites the earlier.
     */
    private Map<String, String> makeAdditionalHeaders() {
        Header[] headers = RequestUtils.getAdditionalHeader(getApplicationContext());
        Map<String, String> result = new HashMap<String, String>();
        for (Header header : headers) {
            result.put(header.getName(), header.getValue());
        }

        return result;
    }

    /**
     * アイコンを変更する
     *
     * @param iconPath
     */
    private void changeIcon(String iconPath) {
        // ここでアイコンの送信
        LOGD(TAG, "changeIcon");
        updateIconFile(encodeTobase64(iconPath));
    }

    /**
     * 画像ファイルをbase64に変換する
     * @param imagePath　変換する画像ファイルのパス
     * @return base64に変換した文字列を返す
     */
    public String encodeTobase64(String imagePath) {
        // The image is compressed to JPEG at quality 100, whatever its original format.
        // Base64.DEFAULT wraps the output into lines.
        Bitmap bm = BitmapFactory.decodeFile(imagePath);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        String imageEncoded = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
        return imageEncoded;
    }

    /**
     * 選択された画像に変更する処理
     *
     * @param iconPath base64に変換した画像
     */
    private void updateIconFile(final String iconPath) {
        // The upload runs in the background. A NetworkException is only printed, and onPostExecute
        // still runs afterwards.
        try {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    LOGD(TAG, "updateIconFile:doInBackground");
                    try {
                        RequestUtils.updateUserIcon(getApplicationContext(),iconPath);
                    } catch (RequestUtils.NetworkException e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    LOGD(TAG, "updateIconFile:onPostExecute");
                    // The page callback runs after every upload attempt, including one that
                    // failed.
                    mWebViewMyPage.loadUrl(CHANGEICONSCRIPT);
                }
            }.execute();
        } catch (Exception e) {
            LOGE(TAG, "catch exception", e);
        }
    }
}
