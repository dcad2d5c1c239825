/*
 * Runs a Twitter or Facebook login inside a WebView and reports the outcome to the calling screen.
 * onCreate reads the share type and start URL from the Intent. A background request turns them
 * into an authentication URL, which the WebView then loads. A loading fragment covers the screen
 * until the first page finishes or the request fails. When the WebView reaches a login callback
 * URL, the activity records the result, sets the activity result and closes.
 */
package jp.co.dalrizo.openrec.ui;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.IOException;

import jp.co.dalrizo.openrec.R;
import jp.co.dalrizo.openrec.model.LoginUserInfo;
import jp.co.dalrizo.openrec.util.LogUtils;
import jp.co.dalrizo.openrec.util.RequestUtils;

//SNS認証画面
public class SnsAuthActivity extends BaseActionbarActivity {
	private static final String TAG = "SnsAuthActivity";

	public static final String EXTRA_WEB_URL = "jp.co.dalrizo.openrec_android.EXTRA_WEB_URL";
	public static final String EXTRA_SHARE_TYPE = "jp.co.dalrizo.openrec_android.EXTRA_SHARE_TYPE";
	
	public static final String SHARE_TWITTER = "TW";
	public static final String SHARE_FACEBOOK = "FB";
	public static final String TAG_LOADING_DIALOG_FRAGMENT = "loading_dialog";

	private WebView mWebView;
	private LoadingFragment mLoadingFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sns_auth);
        mLoadingFragment = new LoadingFragment();

        mWebView = (WebView)findViewById(R.id.sns_auth_web_view);
        mWebView.setWebViewClient(new WebViewClient() {
        	@Override
        	public boolean shouldOverrideUrlLoading(WebView view, String url) {
        		// Returning true stops the WebView from loading the callback URL itself.
        		boolean bool = true;
        		
        		// 認証完了時のコールバックURLを横取りして結果を返す
        		if(url.contains("login_callback") ) {
        			// The provider is the one this screen was opened for.
        			String shareType = getIntent().getStringExtra(EXTRA_SHARE_TYPE);
        			// Any callback URL containing "false" anywhere, including in its query, counts
        			// as a failure.
        			if(url.contains("false")) {
        				//認証失敗
        				onFailLogin(shareType);
        			}else {
        				//認証成功
        				onSuccessLogin(shareType);
					}
        			// setResult has already run in both branches, so the caller receives the
        			// result when the screen closes.
        			finish();
        		}else {
        			// The default WebViewClient returns false, so the WebView loads every other
        			// URL normally.
        			bool = super.shouldOverrideUrlLoading(view, url);
        		}
        		return bool;
        	}
        	@Override
        	public void onPageFinished(WebView view, String url) {
        		// This runs after every page load, including redirects within the login flow.
        		hideLoading();
        	}
        });
        
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setBuiltInZoomControls(false);
        
        // Going back counts as a cancelled login, and the share type is returned so the caller
        // knows which provider was abandoned.
        this.setOnClickBackButtonListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String shareType = getIntent().getStringExtra(EXTRA_SHARE_TYPE);
				onFailLogin(shareType);
				finish();
			}
		});
        // Loaded once per screen, so a resume keeps the login in progress.
        loadFromIntent(getIntent());
    }
    
    @Override
    public void finish() {
    	super.finish();
    	// Every way of closing, including callbacks and back, uses the closing animation.
    	overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_close_exit);
    }

    /**
     *  Intentから認証周りのパラメータを引き継いでWebViewに読み込ませる
     * @param intent
     */
    private void loadFromIntent(Intent intent) {
    	final String webUrl = intent.getStringExtra(EXTRA_WEB_URL);
    	final String shareType = intent.getStringExtra(EXTRA_SHARE_TYPE);
    	
    	//Twitter認証の場合
    	if(shareType.equals(SHARE_TWITTER)) {
    		this.setActionBarTitle("Twitter");
    	} else if(shareType.equals(SHARE_FACEBOOK)) {
    		this.setActionBarTitle("Facebook");
    	}

    	showLoading();

    	new AsyncTask<Void,Void,String>(){

			@Override
			protected String doInBackground(Void... params) {
				// An IOException leaves result null, which onPostExecute reports as a network
				// error.
				String result = null;
		        try {
					result = RequestUtils.requestSns(SnsAuthActivity.this, webUrl, shareType);
				} catch (IOException e) {
				}
				return result;
			}
			
			// Runs on the UI thread, so it can safely touch the WebView and show a Toast.
			protected void onPostExecute(String result) {
				if(result==null) {
					Toast.makeText(SnsAuthActivity.this, "ネットワーク異常", Toast.LENGTH_SHORT).show();
					// No page will load after a failure, so onPageFinished will never remove the
					// loading fragment.
					hideLoading();
				}else {
					//取得したURLで認証開始
					mWebView.loadUrl(result);
				}
			}

    	}.execute();
    }
    
    private void showLoading() {
    	LogUtils.LOGD(TAG, "showLoading");
		mLoadingFragment.setCurrentMode(LoadingFragment.Mode.WEB_LOAD);
    	FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.add(R.id.webview_loading, mLoadingFragment);
        ft.commit();
    }
    
    private void hideLoading() {
        LogUtils.LOGD(TAG, "hideLoading");
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.remove(mLoadingFragment);
        ft.commit();
    }
    
    private void onSuccessLogin(String shareType) {
		LoginUserInfo loginUserInfo = LoginUserInfo.getInstance(getApplicationContext());
		// Any share type other than FB is recorded as a Twitter login.
		if (shareType.equals(SHARE_FACEBOOK)) {
			loginUserInfo.setAuthFacebook(getApplicationContext(), true);
		}else {
			loginUserInfo.setAuthTwitter(getApplicationContext(), true);
		}
		// Success returns no data, unlike failure, which includes the share type.
		setResult(Activity.RESULT_OK);
	}
    
    private void onFailLogin(String shareType) {
    	Intent data = new Intent();
    	data.putExtra(EXTRA_SHARE_TYPE, shareType);
    	setResult(Activity.RESULT_CANCELED, data);
	}
}
