/*
 * Shows a terms screen in a WebView with an agree text and a cancel image. Agreeing stores a flag
 * in the "db_openrec" SharedPreferences and returns RESULT_OK, while cancelling returns
 * RESULT_CANCELED. Callers build the intent with createIntent, which also passes a requested
 * screen orientation and whether this is the Niconico rules variant. Page loading goes through a
 * single AsyncTask: it fetches LoginUserInfo in the background, then installs or updates
 * AgreementWebViewClient and loads either the API host's policy page with extra headers or the
 * Niconico rule page. Without login info or network, or after a load error, a bundled not-found
 * page is shown and the agree button is disabled.
 */
package jp.co.dalrizo.openrec.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import jp.co.dalrizo.openrec.R;
import jp.co.dalrizo.openrec.model.LoginUserInfo;
import jp.co.dalrizo.openrec.util.FileUtils;
import jp.co.dalrizo.openrec.util.LogUtils;
import jp.co.dalrizo.openrec.util.RequestUtils;

import org.apache.http.Header;

public class AgreementActivity extends Activity {

    private static final String TAG = "AgreementActivity";

    /**
     * Extra keys written by createIntent and read back in onCreate.
     */
    private static final String ACTIVITY_ORIENTATION_REQUEST
            = "orientation_request";

    private static final String ACTIVITY_AGREEMENT_TYPE_REQUEST
            = "agreement_type_request";

    /**
     * A local asset page, so it can be shown without a network.
     */
    private static final String NOT_FOUND_PAGE
            = "file:///android_asset/openrec_404.html";
    private WebView mWebView;

    //ニコニコ動画の権利同意の場合に利用
    private boolean mIsNicoAgree = false;

    /**
     * Created on the first onPostExecute and only updated after that, so the WebView keeps a
     * single client.
     */
    private AgreementWebViewClient mWebViewClient = null;

    public static Intent createIntent(final Context context, final int orientationRequest, final boolean isAgreement) {
        Intent i = new Intent(context, AgreementActivity.class);
        i.putExtra(ACTIVITY_ORIENTATION_REQUEST, orientationRequest);
        i.putExtra(ACTIVITY_AGREEMENT_TYPE_REQUEST, isAgreement);
        return i;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        if (intent != null) {
            // A missing extra gives -1, which is the platform value for an unspecified
            // orientation.
            int orientationRequest = intent.getIntExtra(ACTIVITY_ORIENTATION_REQUEST, -1);
            int nowOrientation = getRequestedOrientation();
            if (orientationRequest != nowOrientation) {
                // Changing the orientation recreates the activity when the screen turns; setup
                // still runs here, since a screen already in that orientation does not turn.
                setRequestedOrientation(orientationRequest);
            }
        }

        // False selects the openrec terms and the "agreement" flag; true swaps in the Niconico
        // title and uses the "nico_agreement" flag.
        mIsNicoAgree = intent.getBooleanExtra(ACTIVITY_AGREEMENT_TYPE_REQUEST, false);
        setContentView(R.layout.activity_agreement);

        applyPalette();

        if (mIsNicoAgree) {
            TextView title = (TextView) findViewById(R.id.agreement_title_text);
            title.setText(getString(R.string.nico_agreement_title));
        }


        TextView agreementYes = (TextView) this.findViewById(R.id.agreement_yes);
        agreementYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // SharedPreferencesに同意フラグを保存
                SharedPreferences sp = getSharedPreferences("db_openrec", Context.MODE_PRIVATE);
                // The stored key depends on which agreement this screen shows, so the two consents
                // are tracked separately.
                if (!mIsNicoAgree) {
                    sp.edit().putBoolean("agreement", true).apply();
                } else {
                    sp.edit().putBoolean("nico_agreement", true).apply();
                }
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                // Both buttons destroy the WebView before finishing and play the same close
                // animation.
                mWebView.destroy();
                finish();
                overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_close_exit);
            }
        });

        ImageView agreementNo = (ImageView) this.findViewById(R.id.agreement_no);
        agreementNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                setResult(RESULT_CANCELED, intent);
                mWebView.destroy();
                finish();
                overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_close_exit);
            }
        });

        // The listeners above read mWebView only when clicked, which happens after onCreate has
        // assigned it here.
        mWebView = (WebView) this.findViewById(R.id.agreement_view);

        webViewPrepare();
    }

    /**
     * Looks up optional resources by name at run time, so the background colour and cancel icon
     * change only when such resources exist. A replacement cancel icon is also scaled to 1.5 times
     * its size on both axes.
     */
    private void applyPalette() {
        if (FileUtils.isResourceExists(this, "myOpenrecBackgroundColor", "color")) {
            findViewById(R.id.agreement_root).setBackgroundColor(
                    getResources().getColor(FileUtils.getResourceId(this, "myOpenrecBackgroundColor", "color")));
        }

        if (FileUtils.isResourceExists(this, "my_openrec_terms_cancel", "drawable")) {
            ImageView agreement_no = (ImageView) findViewById(R.id.agreement_no);
            agreement_no.setImageDrawable(getResources().getDrawable(
                    FileUtils.getResourceId(this, "my_openrec_terms_cancel", "drawable")));
            final float rate = 1.5f;
            agreement_no.setScaleX(rate);
            agreement_no.setScaleY(rate);
        }
    }

    /**
     * Disabling the agree button means the user cannot agree while only the not-found page is
     * shown.
     */
    private void loadNotFoundPage() {
        mWebView.loadUrl(NOT_FOUND_PAGE);
        findViewById(R.id.agreement_yes).setEnabled(false);
    }

    /**
     * Returns the URL that the client passes on to super.onPageStarted. With no network, or when
     * the page is already the not-found page, it returns the not-found page. With login info it
     * re-enables the agree button, returns the not-found page and runs webViewPrepare again.
     * Otherwise it returns the original URL.
     */
    private String cancelNotFoundPage(final LoginUserInfo userinfo, final String orgUrl) {
        final String url;
        if ((!RequestUtils.netWorkCheck(AgreementActivity.this)
                || orgUrl.equals(NOT_FOUND_PAGE))) {
            url = NOT_FOUND_PAGE;
        } else if (userinfo != null) {
            findViewById(R.id.agreement_yes).setEnabled(true);
            url = NOT_FOUND_PAGE;
            webViewPrepare();
        } else {
            url = orgUrl;
        }
        return url;
    }

    /**
     * Webviewの準備、ユーザー情報の取得など非同期で実際にページを読み込む
     */
    private void webViewPrepare() {

        // An exception from starting the task is logged, and the current page stays as it is.
        try {
            mLoadUrlAndGetLoginUserInfoTask.execute();
        } catch (Exception e) {
            LogUtils.LOGE(TAG, "catch exception", e);
        }
    }

    /**
     * ページのロードとログインユーザー情報の取得
     */
    private AsyncTask<Void, Void, LoginUserInfo> mLoadUrlAndGetLoginUserInfoTask = new AsyncTask<Void, Void, LoginUserInfo>() {

        @Override
        protected LoginUserInfo doInBackground(Void... params) {

            LoginUserInfo loginUserInfo = null;

            // ログインユーザー情報取得
            try {
                // Any exception leaves loginUserInfo null, and onPostExecute then shows the
                // not-found page.
                loginUserInfo = LoginUserInfo.getInstance(getApplicationContext());
            } catch (Exception e) {
            }

            return loginUserInfo;
        }

        @Override
        protected void onPostExecute(LoginUserInfo loginUserInfo) {

            // WebViewClientの登録
            if (mWebViewClient == null) {
                mWebViewClient = new AgreementWebViewClient(loginUserInfo);
                mWebView.setWebViewClient(mWebViewClient);
            } else {
                mWebViewClient.setLoginUserInfo(loginUserInfo);
            }


            // WebViewのロード
            if (loginUserInfo != null && RequestUtils.netWorkCheck(AgreementActivity.this)) {

                if (!mIsNicoAgree) {
                    // The extra request headers from RequestUtils are copied into a map because
                    // WebView.loadUrl takes headers as a name-to-value map.
                    Header[] header = RequestUtils.getAdditionalHeader(getApplicationContext());
                    Map<String, String> headers = new HashMap<>();
                    for (Header aHeader : header) {
                        headers.put(aHeader.getName(), aHeader.getValue());
                    }
                    // The page URL is the api_host string resource followed by "policy_view".
                    mWebView.loadUrl(getString(R.string.api_host) + "policy_view", headers);
                } else {
                    mWebView.loadUrl("http://www.upload.nicovideo.jp/rule");
                }
            } else {
                loadNotFoundPage();
            }
        }
    };

    /**
     * 利用規約画面用のWebViewClient
     */
    private class AgreementWebViewClient extends WebViewClient {
        /**
         * Read on every page start and replaced by setLoginUserInfo when the task runs again.
         */
        private LoginUserInfo mInfo;

        public AgreementWebViewClient(LoginUserInfo info) {

            mInfo = info;
        }

        public void setLoginUserInfo(LoginUserInfo info) {

            mInfo = info;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            super.onPageStarted(view, cancelNotFoundPage(mInfo, url), favicon);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {

            super.onReceivedError(view, errorCode, description, failingUrl);

            // Any load error replaces the page with the not-found asset and disables the agree
            // button.
            loadNotFoundPage();
        }
    }

}
