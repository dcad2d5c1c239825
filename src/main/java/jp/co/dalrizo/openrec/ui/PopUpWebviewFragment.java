/*
 * Shows the help contents page in a full-screen, non-cancelable dialog with a WebView, sending the
 * app's extra request headers. onCreateView inflates the layout, applies optional color and icon
 * resources, and wires the close button to dismiss. It then starts an AsyncTask that gets
 * LoginUserInfo on a worker thread before building the URL and headers and loading the page on the
 * UI thread. onActivityCreated sets the dialog width to the screen's shorter side less 20 dp on
 * each side.
 */
package jp.co.dalrizo.openrec.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.Map;

import jp.co.dalrizo.openrec.R;
import jp.co.dalrizo.openrec.model.LoginUserInfo;
import jp.co.dalrizo.openrec.util.FileUtils;
import jp.co.dalrizo.openrec.util.LogUtils;
import jp.co.dalrizo.openrec.util.RequestUtils;

import org.apache.http.Header;

public class PopUpWebviewFragment extends DialogFragment {

	private static final String	TAG	= "PopUpWebviewFragment";

	private WebView				mWebViewSnsHelp;
	/**
	 * Built in onPostExecute from api_host plus "help/contents"; empty until then.
	 */
	private String				mHelpPage	= "";
	/**
	 * Application context, used by the async task for LoginUserInfo, strings and headers.
	 */
	private Context				mCon;
	private View				mRootView;

	/**
	 * Use this factory method to create a new instance of
	 * {@link PopUpWebviewFragment}.
	 *
	 * @return A new instance of fragment PopUpWebviewFragment.
	 */
	public static PopUpWebviewFragment newInstance() {
		final PopUpWebviewFragment fragment = new PopUpWebviewFragment();
		return fragment;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// Set before webviewPrepare, since the task reads mCon and mRootView.
		mCon = getActivity().getApplicationContext();
		mRootView = inflater.inflate(R.layout.fragment_popup_webview, container, false);
		applyPalette();
		final ImageView closeButton = (ImageView) mRootView.findViewById(R.id.header_return_button);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				PopUpWebviewFragment.this.dismiss();
			}
		});

		webviewPrepare();
		return mRootView;
	}

	private void applyPalette() {
		// Both looks are optional: each resource is found by name at run time and applied only
		// when present, otherwise the layout's own stays.
		if (FileUtils.isResourceExists(getActivity(), "myOpenrecBackgroundColor", "color")) {
			final FrameLayout popup_webview_root = (FrameLayout) mRootView.findViewById(R.id.popup_webview_root);

			GradientDrawable drawable1;
			// The cast requires popup_webview_background to be a gradient (shape) drawable.
			drawable1 = (GradientDrawable) getResources().getDrawable(R.drawable.popup_webview_background);
			drawable1.setColor(getResources().getColor(FileUtils.getResourceId(getActivity(), "myOpenrecBackgroundColor", "color")));
			popup_webview_root.setBackgroundDrawable(drawable1);
		}

		if (FileUtils.isResourceExists(getActivity(), "my_openrec_terms_cancel", "drawable")) {
			final ImageView header_return_button = (ImageView) mRootView.findViewById(R.id.header_return_button);
			header_return_button.setImageDrawable(getResources().getDrawable(FileUtils.getResourceId(getActivity(), "my_openrec_terms_cancel", "drawable")));
		}
	}

	private void webviewPrepare() {
		try {
			new AsyncTask<Void, Void, LoginUserInfo>() {

				@Override
				protected LoginUserInfo doInBackground(final Void... params) {
					LogUtils.LOGD(TAG, "webviewPrepare doInBackground");
					final LoginUserInfo lui = LoginUserInfo.getInstance(mCon);
					return lui;
				}

				@Override
				protected void onPostExecute(final LoginUserInfo lui) {
					LogUtils.LOGD(TAG, "webviewPrepare onPostExecute");
					mWebViewSnsHelp = (WebView) mRootView.findViewById(R.id.web_view_help);
					mHelpPage = mCon.getString(R.string.api_host) + "help/contents";
					// Each header becomes a map entry, and a repeated name keeps its last value;
					// an empty array loads the page with no extra headers.
					final Header[] header = RequestUtils.getAdditionalHeader(mCon);
					final Map<String, String> headers = new HashMap<String, String>();

					for (int i = 0; i < header.length; i++) {
						headers.put(header[i].getName(), header[i].getValue());
					}
					mWebViewSnsHelp.loadUrl(mHelpPage, headers);
				}

			}.execute();
		} catch (final Exception e) {
			LogUtils.LOGE(TAG, "catch exception", e);
		}
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		final Dialog dialog = super.onCreateDialog(savedInstanceState);
		// The title is removed here, before the dialog's content is set, as Window requires for
		// requestFeature.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
		// Transparent window so only the layout's own background shows.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		// Back and outside touches don't dismiss; only the close button does.
		setCancelable(false);
		return dialog;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		final Dialog dialog = getDialog();
		final WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		final DisplayMetrics metrics = getResources().getDisplayMetrics();
		final int shorterSide;
		// Example: 1080x1920 at density 3.0 gives shorter side 1080, minus (int)(20*3.0*2) = 120,
		// so a width of 960.
		if (metrics.widthPixels < metrics.heightPixels) {
			shorterSide = metrics.widthPixels;
		} else {
			shorterSide = metrics.heightPixels;
		}
		lp.width = shorterSide - (int) (20 * metrics.density * 2);
		dialog.getWindow().setAttributes(lp);
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
	}

}
