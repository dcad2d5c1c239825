package jp.co.dalrizo.openrec.ui;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.VideoView;

import java.util.HashMap;
import java.util.Map;

import jp.co.dalrizo.openrec.R;
import jp.co.dalrizo.openrec.model.LoginUserInfo;
import jp.co.dalrizo.openrec.model.MovieDetail;
import jp.co.dalrizo.openrec.ui.widget.TouchDispatchWebView;
import jp.co.dalrizo.openrec.ui.widget.VideoControllerView;
import jp.co.dalrizo.openrec.util.ActivityRotationUtil;
import jp.co.dalrizo.openrec.util.FileUtils;
import jp.co.dalrizo.openrec.util.LogUtils;
import jp.co.dalrizo.openrec.util.RequestUtils;

import org.apache.http.Header;

public class TabWebFragment extends DialogFragment {
    private final static String TAG = TabWebFragment.class.getName();

    /**
     * Every custom link starts with this prefix; shouldOverrideUrlLoading checks the three full
     * prefixes first, then swallows any other link that carries it.
     */
    private final static String SCHEMA = "schema://";
    private final static String SHOW_VIDEO = SCHEMA + "show_url";
    private final static String ONE_STREAM = SCHEMA + "one_stream";
    private final static String NATIVE_PLAYER = SCHEMA + "openrec_android_player";
    private final static String NOT_FOUND_PAGE = "file:///android_asset/openrec_404.html";

    /**
     * Gate for show_url links: cleared when one is handled and set again only in onResume, so
     * further show_url links before the next resume are ignored.
     */
    private Boolean mVideoSelected = true;

    private FrameLayout mFullScreenContainer;
    private VideoControllerView mVideoControllerView = null;
    private VideoView mVideoView = null;
    private TouchDispatchWebView mWebViewOnestream;
    private ImageView mWebBackButton;
    private ImageView mWebNextButton;
    /**
     * Playback position in milliseconds saved by onClickStop and sought back to by onClickStart.
     */
    private int mVideoCurrentPosition = 0;

    private LinearLayout mTabBar;
    /**
     * One instance is shared by the tab bar layout listener, which feeds it the bar's position,
     * and by the prepare task, which attaches it to the web view.
     */
    private OnWebTouchEventCallback mWebOnTouchEventCallback = new OnWebTouchEventCallback();

    private static final String EXTRA_URL = "url";
    public TabWebFragment() {
    }

    /**
     * The fragment is made non-cancelable, so the dialog does not dismiss itself; the back key is
     * routed to onBackPressed by the key listener in onCreateDialog.
     */
    public static TabWebFragment newInstance(String url) {
        Bundle args = new Bundle();
        args.putString(EXTRA_URL, url);

        TabWebFragment fragment = new TabWebFragment();
        fragment.setArguments(args);
        fragment.setCancelable(false);
        return fragment;
    }

    /**
     * Loads the URL without the extra headers the first load sends.
     */
    public void showWebPage(String url) {
        mWebViewOnestream.loadUrl(url);
    }

    /**
     * strFuncScript is a format template whose first specifier receives strFuncName, and the
     * result goes straight to loadUrl; e.g. "javascript:%s()" with "refresh" gives
     * "javascript:refresh()".
     */
    public void executeJavaScriptFunction(String strFuncName, String strFuncScript) {
        strFuncScript = String.format(strFuncScript, strFuncName);
        mWebViewOnestream.loadUrl(strFuncScript);
    }

    /**
     * Same as executeJavaScriptFunction, but the template takes two arguments, the movie id first
     * and the flag second.
     */
    public void executeJavaScriptCoolChange(String strMovieId, String strMovieFlg, String strFuncScript) {
        strFuncScript = String.format(strFuncScript, strMovieId, strMovieFlg);
        mWebViewOnestream.loadUrl(strFuncScript);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LogUtils.LOGD(TAG, "onCreateView");

        String url = getArguments().getString(EXTRA_URL);

        // Builds every view and listener, starts the asynchronous page load, then wraps the
        // content in a borderless full-screen dialog with a transparent window.
        View content = getActivity().getLayoutInflater().inflate(R.layout.fragment_tab_web, null);

        mTabBar = (LinearLayout) content.findViewById(R.id.tab_web_fragment_tab_bg);
        mTabBar.setVisibility(View.VISIBLE);
        ViewTreeObserver tabBarObserver = mTabBar.getViewTreeObserver();
        // The listener is never removed, so the tab bar's resting Y and height are captured again
        // after every layout pass; the touch callback stays inert until the first pass.
        tabBarObserver.addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    mWebOnTouchEventCallback.setTabBar(mTabBar);
                }
            });

        mWebViewOnestream = (TouchDispatchWebView) content.findViewById(R.id.tab_web_fragment_web_view);

        View tab_close_button = (View)content.findViewById(R.id.tab_web_fragment_button_close);
        tab_close_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing finishes the whole host activity rather than only dismissing this
                // dialog.
                getActivity().finish();
            }
        });

        mWebViewOnestream.setListener(new TouchDispatchWebView.TouchDispatchWebViewListener() {
            @Override
            public void onCreateActionMode() {
                // While the web view reports an action mode, the fullscreen flag is cleared, and
                // it is restored when the mode ends.
                getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }

            @Override
            public void onDestroyActionMode() {
                getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        });

        mWebBackButton = (ImageView)content.findViewById(R.id.tab_web_fragment_button_back);
        mWebBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The buttons stay clickable even when drawn inactive, so each click checks the
                // history itself.
                if (mWebViewOnestream.canGoBack()) {
                    mWebViewOnestream.goBack();
                }
            }
        });

        mWebNextButton = (ImageView)content.findViewById(R.id.tab_web_fragment_button_next);
        mWebNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mWebViewOnestream.canGoForward()) {
                    mWebViewOnestream.goForward();
                }
            }
        });

        // Web Touch Callback
        mWebOnTouchEventCallback.setShowing(true);

        mFullScreenContainer = (FrameLayout)content.findViewById(R.id.tab_web_fragment_full_screen_container);

        // Apply palette
        applyPalette(content.getContext(), mTabBar, mWebBackButton, mWebNextButton);

        webviewPrepare(url);

        Dialog dialog = new Dialog(getActivity(), R.style.CommentFragmentTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(content);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                boolean ret = false;
                // Only the key-up of back is handled and consumed; the key-down falls through with
                // false.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    onBackPressed();
                    ret = true;
                }
                return ret;
            }
        });

        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        // A dim amount of zero leaves the activity behind the transparent dialog undimmed.
        layoutParams.dimAmount = 0;
        dialog.getWindow().setAttributes(layoutParams);

        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // 2ストリームなどのビデオ用フラグをtrueに戻す
        mVideoSelected = true;

        if (null != mWebViewOnestream) {
            // Paired with onPause, which pauses the web view; the null check covers the time after
            // onDestroy has cleared the field.
            mWebViewOnestream.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (null != mWebViewOnestream) {
            mWebViewOnestream.onPause();
        }

        // An open video overlay is closed first, which also stops its playback and forces
        // portrait.
        if (mFullScreenContainer.getVisibility() == View.VISIBLE) {
            hideFullscreenVideo();
        }

        // hideFullscreenVideo nulls mVideoView, so this only stops a view that is still held after
        // the overlay step.
        if (null != mVideoView) {
            mVideoView.stopPlayback();
        }
    }

    /**
     * Order of precedence: close the video overlay, else step back in web history, else destroy
     * the web view and finish the activity. Returns false only when there is no overlay and no web
     * view.
     */
    public boolean onBackPressed() {
        boolean ret = true;
        if (mFullScreenContainer.getVisibility() == View.VISIBLE) {
            hideFullscreenVideo();
        } else if (null != mWebViewOnestream) {
            if (mWebViewOnestream.canGoBack()) {
                mWebViewOnestream.goBack();
            } else {
                mWebViewOnestream.destroy();
                getActivity().finish();
            }
        } else {
            ret = false;
        }

        return ret;
    }

    @SuppressWarnings("deprecation")
    private static void applyPalette(Context context, View tabBar, View tabButtonBack, View tabButtonNext) {
        Resources res = context.getResources();

        // Footer
        if (FileUtils.isResourceExists(context, "my_openrec_play_video_footer", "drawable")) {
            tabBar.setBackground(
                    res.getDrawable(FileUtils.getResourceId(context, "my_openrec_play_video_footer", "drawable")));
        }

        // Back
        if (FileUtils.isResourceExists(context, "my_openrec_play_video_goback_disable", "drawable")) {
            StateListDrawable stateListDrawable = new StateListDrawable();
            // Activated maps to the enable image and not-activated to the disable image, matching
            // the flags set by setBackNextEnabled.
            stateListDrawable.addState(new int[] {android.R.attr.state_activated}, res.getDrawable(
                    FileUtils.getResourceId(context, "my_openrec_play_video_goback_enable", "drawable")));
            stateListDrawable.addState(new int[] {-android.R.attr.state_activated}, res.getDrawable(
                    FileUtils.getResourceId(context, "my_openrec_play_video_goback_disable", "drawable")));

            tabButtonBack.setBackground(stateListDrawable);
        }

        // Next
        if (FileUtils.isResourceExists(context, "my_openrec_play_video_goforward_disable", "drawable")) {
            StateListDrawable stateListDrawable = new StateListDrawable();
            stateListDrawable.addState(new int[] {android.R.attr.state_activated}, res.getDrawable(
                    FileUtils.getResourceId(context, "my_openrec_play_video_goforward_enable", "drawable")));
            stateListDrawable.addState(new int[] {-android.R.attr.state_activated}, res.getDrawable(
                    FileUtils.getResourceId(context, "my_openrec_play_video_goforward_disable", "drawable")));

            tabButtonNext.setBackground(stateListDrawable);
        }

    }

    @Override
    public void onDestroy() {
        LogUtils.LOGD(TAG, "onDestroy");
        super.onDestroy();

        destroyWebView(mWebViewOnestream);
        mWebViewOnestream = null;
    }

    /**
     * Stops loading and detaches both clients before destroy(), so no page callbacks reach this
     * fragment's clients during teardown.
     */
    private void destroyWebView(WebView webview) {
        webview.stopLoading();
        webview.setWebChromeClient(null);
        webview.setWebViewClient(null);
        unregisterForContextMenu(webview);
        webview.destroy();
    }

    /**
     * WebViewの準備
     * asyncTaskを使って非同期処理
     */
    private void webviewPrepare(String url){
        try {
            // Any exception while creating or starting the task is only logged, and the web view
            // then stays unloaded.
            WebViewPrepareAsyncTask prepareTask = new WebViewPrepareAsyncTask(mWebViewOnestream, url,
                                                                              mWebOnTouchEventCallback);
            prepareTask.execute();
        } catch (Exception e) {
            LogUtils.LOGE(TAG, "catch exception", e);
        }
    }

    /**
     * ログイン情報を非同期で取得し、WebViewを準備する
     *
     */
    private class WebViewPrepareAsyncTask extends AsyncTask<Void, Void, LoginUserInfo> {
        private TouchDispatchWebView mWebView;
        private Context mContext;
        private String mUrl;
        private TouchDispatchWebView.OnTouchEventCallback mWebOnTouchEventCallback;

        public WebViewPrepareAsyncTask(TouchDispatchWebView webView, String url,
                                       TouchDispatchWebView.OnTouchEventCallback webOnTouchEventCallback) {
            mWebView = webView;
            // The application context is kept for the background call, so the task holds no
            // reference to the activity context.
            mContext = mWebView.getContext().getApplicationContext();
            mUrl = url;
            mWebOnTouchEventCallback = webOnTouchEventCallback;
        }

        @Override
        protected LoginUserInfo doInBackground(Void... voids) {
            LogUtils.LOGD(TAG, "webviewPrepare doInBackground");
            LoginUserInfo loginUserInfo = null;

            try {
                // A RuntimeException leaves the result null, which onPostExecute treats the same
                // as no login info.
                loginUserInfo = LoginUserInfo.getInstance(mContext);
            } catch (RuntimeException e) {
                // 取得できなかった場合は null のまま
            }

            return loginUserInfo;
        }

        @Override
        protected void onPostExecute(LoginUserInfo loginUserInfo) {
            LogUtils.LOGD(TAG, "webviewPrepare onPostExecute");

            mWebView.setOnTouchEventCallback(mWebOnTouchEventCallback);

            if (loginUserInfo != null) {
                LogUtils.LOGD(TAG, "webviewPrepare loginUserInfo!=null");
                // カスタムヘッダを作成
                final Header[] header = RequestUtils.getAdditionalHeader(mWebView.getContext().getApplicationContext());

                final Map<String, String> headers = new HashMap<>();
                for (Header aHeader : header) {
                    headers.put(aHeader.getName(), aHeader.getValue());
                }
                initializeWebView(mWebView, headers, mUrl, View.VISIBLE);

                mWebView.loadUrl(mUrl, headers);
            } else {
                LogUtils.LOGD(TAG, "webviewPrepare loginUserInfo==null");
                // nullのときはNot Foundページを表示
                initializeWebView(mWebView, null, mUrl, View.VISIBLE);
                // The not-found page is loaded in place of the requested URL, and no headers are
                // sent.
                mWebView.loadUrl(NOT_FOUND_PAGE);
            }
        }

        private void initializeWebView(WebView webView, Map<String, String> customHeaders,
                                       String url, int visibility) {
            webView.setWebViewClient(new CustomWebViewClient());
            webView.setWebChromeClient(new CustomWebChromeClient());
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            webView.getSettings().setBuiltInZoomControls(false);
            // Scales pages laid out 320 pixels wide to the screen width, e.g. 1080 pixels gives
            // 1080 / 320 * 100 = 337.5, truncated to 337 percent.
            int scaleValue = (int)(mWebView.getContext().getResources().getDisplayMetrics().widthPixels /
                                               320.0F * 100);
            webView.setInitialScale(scaleValue);
            webView.setVisibility(visibility);
        }

    }

    private class CustomWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Refreshes the activated look of the back and forward buttons after each finished
            // page.
            setBackNextEnabled(view.canGoBack(), view.canGoForward());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LogUtils.LOGD("WEBVIEW:url changed", url);

            boolean ret = true;

            if (url.startsWith(SHOW_VIDEO)) {
                // Only the first show_url link is acted on until onResume sets the flag again.
                if (isVideoSelected()) {
                    setVideoSelected(false);

                    MovieDetail movieDetail = new MovieDetail(url);
                    show2StreamVideo(movieDetail);
                }
            } else if (url.startsWith(ONE_STREAM)) {
                String streamUrl = MovieDetail.getDecodedStringParam(Uri.parse(url), "url");
                // The decoded url parameter is loaded only if it has an http or https scheme; any
                // other value is dropped.
                if (isWebUrl(streamUrl)) {
                    view.loadUrl(streamUrl);
                }
            } else if (url.startsWith(NATIVE_PLAYER)) {
                Uri uri = Uri.parse(url);
                String videoUrl = MovieDetail.getDecodedStringParam(uri, "url");

                String height = MovieDetail.getDecodedStringParam(uri, "video_height");
                String width = MovieDetail.getDecodedStringParam(uri, "video_width");
                // Equal width and height count as portrait, so the screen is not rotated; so does
                // a missing or unreadable size. A link without a url plays nothing.
                boolean isLandscape;
                try {
                    // e.g. video_width=1280 and video_height=720 give landscape, so
                    // showFullscreenVideo rotates the screen before playback.
                    isLandscape = Integer.parseInt(width) > Integer.parseInt(height);
                } catch (NumberFormatException e) {
                    isLandscape = false;
                }
                if (videoUrl != null) {
                    showFullscreenVideo(videoUrl, isLandscape);
                }
            } else if (!url.startsWith(SCHEMA)) {
                ret = false;
            }

            return ret;
        }

        private boolean isWebUrl(String url) {
            if (url == null) {
                return false;
            }
            String scheme = Uri.parse(url).getScheme();
            return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            LogUtils.LOGD("WEBVIEW:onReceivedError", "errorCode:" + errorCode);
            // 未対応スキームのエラーは無視する
            if (errorCode != WebViewClient.ERROR_UNSUPPORTED_SCHEME) {
                // Not Found表示
                String html404 = NOT_FOUND_PAGE;
                view.loadUrl(html404);
            }
        }

    }

    private class CustomWebChromeClient extends WebChromeClient {

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // Leaves JavaScript alerts to WebChromeClient's default handling.
            return super.onJsAlert(view, url, message, result);
        }
    }

    /**
     * Hides the web content and tab bar, builds a new controller and VideoView for each call, and
     * stacks them in the full-screen container. Playback starts from the prepared listener, not
     * here.
     */
    public void showFullscreenVideo(String videoUrl, boolean isLandscape) {
        mWebViewOnestream.setVisibility(View.GONE);
        mTabBar.setVisibility(View.GONE);
        mWebBackButton.setVisibility(View.GONE);

        // Create controller
        mVideoControllerView = new VideoControllerView(getActivity());
        mVideoControllerView.setOnControlListener(mVideoControlListener);
        mVideoControllerView.showLoading();
        mVideoControllerView.setPlaying(true);
        mVideoControllerView.setZoomButtonState(true);

        // Create VideoView
        mVideoView = new VideoView(getActivity());
        // initVideoView also stores the URL as the view's tag, which the error listener and
        // restart read to reload it.
        initVideoView(videoUrl);

        if (isLandscape) {
            ActivityRotationUtil.setRotation(getActivity());
        }

        mFullScreenContainer.setVisibility(View.VISIBLE);
        FrameLayout.LayoutParams videoParams = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        );
        videoParams.gravity = Gravity.CENTER;
        FrameLayout.LayoutParams onScreenControllerParams = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        );
        // The controller is added after the video so it draws on top, and both fill the container.
        mFullScreenContainer.addView(mVideoView, videoParams);
        mFullScreenContainer.addView(mVideoControllerView, onScreenControllerParams);
    }

    /**
     * Requires the views created by showFullscreenVideo, so callers outside the controller check
     * that the container is visible first. It always returns to portrait, even after a portrait
     * video.
     */
    public void hideFullscreenVideo() {
        // Show web & button
        mWebViewOnestream.setVisibility(View.VISIBLE);
        mTabBar.setVisibility(View.VISIBLE);
        mWebBackButton.setVisibility(View.VISIBLE);

        mFullScreenContainer.setVisibility(View.GONE);

        // Change to portrait
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Destroy
        mFullScreenContainer.removeView(mVideoView);
        // The views are removed before playback is stopped and the fields are cleared; after this,
        // controller callbacks that check for null do nothing.
        mFullScreenContainer.removeView(mVideoControllerView);

        // Release
        mVideoControllerView.setPlaying(false);
        mVideoView.stopPlayback();

        // Set null
        mVideoControllerView = null;
        mVideoView = null;
    }

    /**
     * Uses the activated state rather than enabled, so only the drawables from applyPalette change
     * and the buttons keep receiving clicks.
     */
    public void setBackNextEnabled(boolean backEnable, boolean nextEnable) {
        mWebBackButton.setActivated(backEnable);
        mWebNextButton.setActivated(nextEnable);
    }

    public void setVideoSelected(boolean videoSelected) {
        mVideoSelected = videoSelected;
    }

    public boolean isVideoSelected() {
        return mVideoSelected;
    }

    /**
     * Passes the movie to the host only when it is a TabWebViewActivity; otherwise nothing
     * happens, and the show_url gate stays closed until onResume.
     */
    public void show2StreamVideo(MovieDetail movieDetail) {
        Activity activity = getActivity();
        if (activity instanceof TabWebViewActivity) {
            TabWebViewActivity vActivity = (TabWebViewActivity)activity;
            vActivity.show2StreamVideo(movieDetail);
        }

    }

    private MediaPlayer.OnPreparedListener mVideoOnPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(final MediaPlayer mediaPlayer) {
            // Playback starts in the seek-complete listener. The start, pause and seek to 0 at the
            // end of this method trigger that first seek, so the loading indicator stays up until
            // the media can play.
            mVideoControllerView.setTotalTime(mediaPlayer.getDuration());
            mVideoControllerView.setCurrentTime(mediaPlayer.getCurrentPosition(), false);

            // Each completed seek, including those from onStopTrackingTouch, hides the loading
            // indicator and starts or resumes playback.
            mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer mediaPlayer) {
                    mVideoControllerView.hideLoading();
                    mVideoControllerView.setCurrentTime(mVideoView.getCurrentPosition(), false);
                    mVideoView.start();
                }
            });

            mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
                    // 横長の動画になったら画面を回転させる
                    if (width > height) {
                        ActivityRotationUtil.setRotation(getActivity());
                    }

                    mVideoView.getHolder().setSizeFromLayout();
                }
            });

            mVideoControllerView.postHide();
            mVideoView.start();
            mVideoView.pause();
            mVideoView.seekTo(0);
        }
    };

    private MediaPlayer.OnCompletionListener mVideoOnCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            mVideoControllerView.setEnded();
        }
    };

    private MediaPlayer.OnErrorListener mVideoOnErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
            // Server death resets and reloads. Unknown errors reset, then stop for good on I/O,
            // unsupported or malformed media, and otherwise reload. Any other error reloads
            // without a reset.
            if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
                LogUtils.LOGD(TAG, "MediaPlayer.MEDIA_ERROR_SERVER_DIED");
                mediaPlayer.reset();
            } else if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
                LogUtils.LOGD(TAG, "MediaPlayer.MEDIA_ERROR_UNKNOWN");

                mediaPlayer.reset();
                // I/O errors and unsupported or malformed media stop playback: loading the same
                // URL again would fail the same way.
                if (extra == MediaPlayer.MEDIA_ERROR_IO || extra == MediaPlayer.MEDIA_ERROR_UNSUPPORTED
                        || extra == MediaPlayer.MEDIA_ERROR_MALFORMED) {
                    mVideoView.stopPlayback();
                    mVideoControllerView.hideLoading();
                    return true;
                }
            }
            // Reloads the URL kept in the tag and registers the listeners again, so the prepared
            // listener restarts from position 0.
            mVideoView.setVideoURI(Uri.parse((String)mVideoView.getTag()));
            mVideoView.setOnErrorListener(mVideoOnErrorListener);
            mVideoView.setOnCompletionListener(mVideoOnCompletionListener);
            mVideoView.setOnPreparedListener(mVideoOnPreparedListener);
            // Returning true marks the error as handled, so VideoView neither shows its own error
            // dialog nor calls the completion listener.
            return true;
        }
    };

    private VideoControllerView.OnControlListener mVideoControlListener = new VideoControllerView.OnControlListener() {
        @Override
        public boolean canZoom() {
            return true;
        }

        @Override
        public void onZoom(boolean isZoomIn) {
            // Zooming out closes the overlay; zooming in does nothing.
            if (!isZoomIn) {
                hideFullscreenVideo();
            }
        }

        @Override
        public void onClickStart() {
            if (mVideoView != null) {
                // Resumes from the position saved by onClickStop, or 0 if playback has never been
                // stopped.
                mVideoView.seekTo(mVideoCurrentPosition);
                mVideoView.start();
                mVideoControllerView.setPlaying(true);
            }
        }

        @Override
        public void onClickStop() {
            if (mVideoView != null) {
                mVideoControllerView.setPlaying(false);
                mVideoCurrentPosition = mVideoView.getCurrentPosition();
                mVideoView.pause();
            }
        }

        @Override
        public void onClickRestart() {
            mVideoControllerView.showLoading();
            // Reloads the URL from the tag; the prepared listener then seeks to 0 and playback
            // starts over once the seek completes.
            initVideoView((String)mVideoView.getTag());
            mVideoControllerView.setPlaying(true);
        }

        @Override
        public void onProgressChanged(int progress, boolean fromUser) {
            if (fromUser) {
                // Only seeks made by the user are applied; progress updates from the controller
                // itself are ignored.
                mVideoView.seekTo(progress);
            }
        }

        @Override
        public void onStartTrackingTouch() {
            mVideoView.pause();
        }

        @Override
        public void onStopTrackingTouch(int pregress) {
            // Shows loading until the seek completes; the seek-complete listener then hides it and
            // restarts playback paused by onStartTrackingTouch.
            mVideoView.seekTo(pregress);
            mVideoControllerView.showLoading();
        }

        @Override
        public void onClose() {
            hideFullscreenVideo();
        }

        // VideoControllerViewに必要なMediaPlayerControl

        @Override
        public int getCurrentPosition() {
            return mVideoView.getCurrentPosition();
        }

        @Override
        public boolean isPlaying() {
            return mVideoView.isPlaying();
        }

        @Override
        public int getDuration() {
            return mVideoView.getDuration();
        }

    };

    private void initVideoView(String videoUrl) {
        // Does nothing if no VideoView exists; otherwise any current playback is stopped before
        // the new URI is set.
        if (mVideoView != null) {
            mVideoView.stopPlayback();

            mVideoView.setTag(videoUrl);
            mVideoView.setVideoURI(Uri.parse(videoUrl));

            mVideoView.setOnErrorListener(mVideoOnErrorListener);
            mVideoView.setOnPreparedListener(mVideoOnPreparedListener);
            mVideoView.setOnCompletionListener(mVideoOnCompletionListener);
        }
    }

    /**
     * Slides the tab bar out of view when a touch ends and back in when the next touch begins. Its
     * position and size come from setTabBar, and mIsShowing keeps each animation from running
     * twice in a row.
     */
    private static class OnWebTouchEventCallback implements TouchDispatchWebView.OnTouchEventCallback {
        private View mTabBar = null;
        private boolean mIsShowing = false;
        private float mTabBarY = 0;
        private int mTabBarHeight = 0;

        public void setTabBar(View tabBar) {
            mTabBar = tabBar;
            // Y and height are sampled on every global layout, so they follow changes in the bar's
            // size.
            mTabBarY = tabBar.getY();
            mTabBarHeight = tabBar.getHeight();
        }

        public void setShowing(boolean isShowing) {
            mIsShowing = isShowing;
        }

        @Override
        public void onTouchStateChanged(boolean isActionUp) {
            LogUtils.LOGD(TAG, "state:" + isActionUp);
            if (mTabBar != null) {
                if (!isActionUp) {
                    // A touch-down while hidden slides the bar up from its own height below the
                    // resting spot to 0 over 300 ms; e.g. a 150-pixel bar starts 150 pixels lower.
                    if (!mIsShowing) {
                        // もとの位置に戻す
                        mTabBar.setY(mTabBarY);
                        LogUtils.LOGD(TAG, "open animate");
                        mIsShowing = true;
                        ObjectAnimator anim = ObjectAnimator.ofFloat(
                            mTabBar,
                            "translationY",
                            mTabBarHeight, 0);
                        anim.setDuration(300);
                        anim.start();
                    }
                } else {
                    // A touch-up while shown slides the bar down by its height over 300 ms;
                    // nothing runs before setTabBar has been called.
                    if (mIsShowing) {
                        mTabBar.setY(mTabBarY);
                        LogUtils.LOGD(TAG, "close animate");

                        ObjectAnimator anim = ObjectAnimator.ofFloat(
                            mTabBar,
                            "translationY",
                            0, mTabBarHeight); // property, start, end
                        anim.setDuration(300);
                        anim.start();

                        mIsShowing = false;
                    }
                }
            }
        }
    }
}
