/*
 * Shows a login web page and closes with RESULT_OK once navigation reaches the callback URL passed
 * in the intent. The starting URL and the callback prefix both come from extras read at the end of
 * onCreate. A matching navigation has its full URL stored through RequestUtils; any other
 * navigation falls back to the default WebViewClient handling. A loading fragment is shown before
 * the first page loads and removed when a page finishes, and cookies are synced at that point.
 */
package jp.co.dalrizo.openrec.ui.widget;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import jp.co.dalrizo.openrec.R;
import jp.co.dalrizo.openrec.ui.LoadingFragment;
import jp.co.dalrizo.openrec.util.LogUtils;
import jp.co.dalrizo.openrec.util.RequestUtils;

public class AuthWebviewActivity extends BaseAuthWebViewActivity {
    private LoadingFragment mLoadingFragment;
    private String mAuthCodeUrl = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth_webview);
        mLoadingFragment = new LoadingFragment();
        WebView webview = new WebView(this);
        LinearLayout wrapper = (LinearLayout) findViewById(R.id.wrapper);
        wrapper.addView(webview);
        // The loading fragment is added before any URL is loaded, so it covers the page until the
        // first onPageFinished removes it.
        showLoading();
        webview.setWebViewClient(new WebViewClient(){
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                hideLoading();
                CookieSyncManager.getInstance().sync();
            }
            // Returns true after catching the callback, so the WebView never loads that address;
            // the activity closes instead.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                LogUtils.LOGD("WEBVIEW:url changed",url);
                boolean ret = true;
                String[] listUrls = new String[]{mAuthCodeUrl};
                for(String str : listUrls) {
                    if(url.startsWith(str)) {
                        // The whole callback URL, including its query, is handed to RequestUtils
                        // to be stored as the auth code.
                        RequestUtils.setPrefAuthcode(url, getApplicationContext());
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        ret = super.shouldOverrideUrlLoading(view, url);
                    }
                }
                return ret;
            }
        });
        webview.getSettings().setJavaScriptEnabled(true);
        setOnClickBackButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // With no extras, nothing is loaded and the callback prefix stays null.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mAuthCodeUrl=extras.getString("nico_callback_url");
            String htmlString=extras.getString("data",null);
            // The "data" extra is passed to loadUrl as the starting address, not as HTML content.
            webview.loadUrl(htmlString);
        }
    }
    protected void onResume() {
        super.onResume();
        setActionBarTitle("ニコニコ動画");
    }

    /**
     * Every exit, whether by callback, back button or system back, plays the close animation.
     */
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_close_exit);
    }

    private void showLoading() {
        mLoadingFragment.setCurrentMode(LoadingFragment.Mode.WEB_LOAD);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.add(R.id.webview_loading, mLoadingFragment);
        ft.commit();
    }

    private void hideLoading() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.remove(mLoadingFragment);
        ft.commit();
    }

}
