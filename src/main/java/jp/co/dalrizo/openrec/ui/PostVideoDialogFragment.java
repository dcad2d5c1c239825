/*
 * Shows a full-screen dialog after a recording that lets the user share the video URL to LINE,
 * copy it to the clipboard, open the video in the viewer app, go back, or go to the home view.
 * newInstance packs the inputs into the arguments bundle, and onActivityCreated unpacks them into
 * fields, adds a uuid from shared preferences and sizes the window. The click handlers set up in
 * onCreateView read those fields only when tapped, so they see the unpacked values. applyPalette
 * swaps in backgrounds, text colors and icons found by resource name. When the viewer app or LINE
 * is not installed, the user is sent to a store page instead, and openAppTv prefers the Play Store
 * app over a web link.
 */
package jp.co.dalrizo.openrec.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import jp.co.dalrizo.openrec.R;
import jp.co.dalrizo.openrec.model.HomeData;
import jp.co.dalrizo.openrec.util.FileUtils;
import jp.co.dalrizo.openrec.util.PackageUtils;
import jp.co.dalrizo.openrec.util.RequestUtils;

/**
 * videoをshare、再生するためのダイアログ
 */
public class PostVideoDialogFragment extends DialogFragment {

    /**
     * Name of the shared preferences file and the key under which onActivityCreated looks up the
     * uuid.
     */
    private static final String PREFERENCES = "jp.co.dalrizo.openrec_android.userinfo";
    private static final String PROPERTY_UUID = "uuid";
    /**
     * Package id placed in both store links built by openAppTv.
     */
    private static final String OPENRECTV_APP_ID = "jp.co.cyber_z.openrecviewapp";


    /**
     * Argument keys written by newInstance and read back in onActivityCreated.
     */
    private static final String EXTRA_VIDEO_URL = "extra_video_url";
    private static final String EXTRA_DEV_KEY = "extra_dev_key";
    private static final String EXTRA_NICKNAME = "extra_nickname";
    private static final String EXTRA_OPENREC_STATUS = "extra_openrec_status";
    private static final String EXTRA_MOVIE_ID = "extra_movie_id";
    private String mDevKey;
    private String mNickname;
    private String mVideoUrl;
    private boolean mOpenrecStatus;
    private String movieId;

    /**
     * Stays null when the preferences hold no uuid, and is then sent that way in the intent extra
     * and both store links.
     */
    private String mUuid;

    private ImageButton mOpenAppBtn;

    /**
     * @param videoUrl videoUrl
     * @param devKey devKey
     * @param nickname nickname
     * @return 再生ボタンを押した時に遷移するviewを起動するためのFragment
     */
    public static PostVideoDialogFragment newInstance(String videoUrl, String devKey, String nickname, String movieId, boolean openConnectStatus) {
        // Values travel in the arguments bundle instead of fields, so a fragment the system
        // recreates gets them back through getArguments.
        PostVideoDialogFragment fragment = new PostVideoDialogFragment();
        Bundle b = new Bundle();
        b.putString(EXTRA_VIDEO_URL, videoUrl);
        b.putString(EXTRA_DEV_KEY, devKey);
        b.putString(EXTRA_NICKNAME, nickname);
        b.putString(EXTRA_MOVIE_ID, movieId);
        b.putBoolean(EXTRA_OPENREC_STATUS, openConnectStatus);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the dialog fragment adds the returned view to its dialog
        // itself.
        final View view = inflater.inflate(R.layout.fragment_post_video_dialog, container, false);

        final LinearLayout lineIcon = (LinearLayout) view.findViewById(R.id.post_video_send_line);
        lineIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendToLine(mVideoUrl);
            }
        });
        final LinearLayout copyIcon = (LinearLayout) view.findViewById(R.id.post_video_copy_url);
        copyIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The URL goes in as plain text with the label "videoUrl"; nothing is shown to the
                // user afterwards.
                ClipboardManager cm = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData data;
                data = ClipData.newPlainText("videoUrl", mVideoUrl);
                cm.setPrimaryClip(data);
            }
        });
        mOpenAppBtn = (ImageButton) view.findViewById(R.id.btn_open_app);
        mOpenAppBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The installed check and the target package use the string resource, while the
                // store fallback in openAppTv uses the OPENRECTV_APP_ID constant. When the app is
                // missing, the application context is passed, which is why openAppTv adds new-task
                // flags.
                if(PackageUtils.isInstalled(getActivity(),getString(R.string.openrecviewapp_package))) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    // An explicit class in the other package is targeted, so the call works only
                    // if that activity exists and is exported.
                    intent.setClassName(getString(R.string.openrecviewapp_package), "jp.co.cyber_z.openrecviewapp.ui.ExternalStartActivity");
                    // 外部起動時のフラグ
                    intent.putExtra("sdk_cooperation", true);
                    // ユーザ(動画作成者)識別のためのキー
                    intent.putExtra("terminal_id", mUuid);
                    // 動画ID
                    intent.putExtra("movie_id", movieId);
                    // activity呼び出し
                    startActivity(intent);
                } else {
                    // 未インストールの場合はストアへ遷移する
                    openAppTv(getActivity().getApplicationContext());
                }
            }
        });
        final Button backButton = (Button) view.findViewById(R.id.post_video_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RequestUtils.uiHidden();
                // The close animation is set right after finish so that it applies to this
                // activity's exit.
                getActivity().finish();
                getActivity().overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_close_exit);
            }
        });

        final Button playButton = (Button) view.findViewById(R.id.post_video_play_video);
        playButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // finish only schedules closing, so getActivity still returns the activity when
                // HomeData is built on the next line.
                getActivity().finish();
                HomeData homeData = new HomeData(getActivity(), mDevKey, mNickname);
                HomeActivity.showHomeViewInternal(homeData);
            }
        });
        // Runs after the listeners are set and changes only the look of the views, never their
        // behavior.
        applyPalette(view);

        return view;
    }

    /**
     * Each block looks up a resource by name and applies it only if it exists, so the layout's own
     * defaults stay in place otherwise.
     */
    private void applyPalette(View view) {
        // 背景適用
        if(FileUtils.isResourceExists(getActivity(), "post_video_dialog_background_akb", "drawable")) {
            LinearLayout post_video_dialog_root = (LinearLayout) view.findViewById(R.id.post_video_dialog_root);
            post_video_dialog_root.setBackground(
                    getResources().getDrawable(
                            FileUtils.getResourceId(getActivity(), "post_video_dialog_background_akb", "drawable")
                    )
            );
        }

        // 文字色適用
        if( FileUtils.isResourceExists(getActivity(), "myOpenrecTextColor", "color")) {

            // The id is looked up once and the same color is applied to all five text views.
            int textColorResId = FileUtils.getResourceId(getActivity(), "myOpenrecTextColor", "color");

            TextView textView = (TextView) view.findViewById(R.id.textView);
            textView.setTextColor(getResources().getColor(textColorResId));

            TextView textView2 = (TextView) view.findViewById(R.id.textView2);
            textView2.setTextColor(getResources().getColor(textColorResId));

            TextView textView3 = (TextView) view.findViewById(R.id.textView3);
            textView3.setTextColor(getResources().getColor(textColorResId));

            TextView textView4 = (TextView) view.findViewById(R.id.textView4);
            textView4.setTextColor(getResources().getColor(textColorResId));

            TextView textView5 = (TextView) view.findViewById(R.id.textView5);
            textView5.setTextColor(getResources().getColor(textColorResId));
        }

        // ライン画像適用
        if( FileUtils.isResourceExists(getActivity(), "my_openrec_video_upload_line", "drawable")) {
            ImageView imageView2 = (ImageView) view.findViewById(R.id.imageView2);
            imageView2.setImageDrawable(getResources().getDrawable(FileUtils.getResourceId(getActivity(), "my_openrec_video_upload_line", "drawable")));
        }

        // WeChat画像適用
        if( FileUtils.isResourceExists(getActivity(), "my_openrec_video_upload_wechat", "drawable")) {
            ImageView imageView3 = (ImageView) view.findViewById(R.id.imageView3);
            imageView3.setImageDrawable(getResources().getDrawable(FileUtils.getResourceId(getActivity(), "my_openrec_video_upload_wechat", "drawable")));
        }

        // copy画像適用
        if( FileUtils.isResourceExists(getActivity(), "my_openrec_video_upload_url", "drawable")) {
            ImageView imageView4 = (ImageView) view.findViewById(R.id.imageView4);
            imageView4.setImageDrawable(getResources().getDrawable(FileUtils.getResourceId(getActivity(), "my_openrec_video_upload_url", "drawable")));
        }

        // close画像適用
        if( FileUtils.isResourceExists(getActivity(), "my_openrec_popup_backgame", "drawable")) {
            Button post_video_back_button = (Button) view.findViewById(R.id.post_video_back_button);
            post_video_back_button.setBackground(
                    getResources().getDrawable(
                            FileUtils.getResourceId(getActivity(), "my_openrec_popup_backgame", "drawable")
                    )
            );
            post_video_back_button.setText("");
        }

        // play画像適用
        if( FileUtils.isResourceExists(getActivity(), "my_openrec_popup_gohome", "drawable")) {
            Button post_video_play_video = (Button) view.findViewById(R.id.post_video_play_video);
            post_video_play_video.setBackground(
                    getResources().getDrawable(
                            FileUtils.getResourceId(getActivity(), "my_openrec_popup_gohome", "drawable")
                    )
            );
            post_video_play_video.setText("");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A window feature must be requested before content is set, and the dialog fragment sets
        // its content view only after onCreateDialog returns.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        // A transparent window lets the layout's own background, possibly replaced in
        // applyPalette, be the only one visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // Back presses and outside taps cannot dismiss the dialog, so it ends only through the
        // buttons, which finish the activity.
        setCancelable(false);
        return dialog;
    }

    private void sendToLine(String videoUrl) {
          if (PackageUtils.isInstalled(getActivity(), "jp.naver.line.android")) {

            try {
                // 文字列中のスペースを+へエスケープ処理。
                String text = "line://msg/text/" + URLEncoder.encode(videoUrl, "UTF-8");

                // LINEを起動
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(text));
                startActivity(intent);

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            // With LINE missing, the user is sent to the store page for LINE's package instead of
            // sharing.
            String url = "https://play.google.com/store/apps/details?id=jp.naver.line.android";
            PackageUtils.startPlayStore(getActivity(), url);
        }

        // This runs on every path, including after the store fallback and after an encoding
        // exception.
        getActivity().overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mVideoUrl = getArguments().getString(EXTRA_VIDEO_URL);
        mDevKey = getArguments().getString(EXTRA_DEV_KEY);
        mNickname = getArguments().getString(EXTRA_NICKNAME);
        mOpenrecStatus = getArguments().getBoolean(EXTRA_OPENREC_STATUS);
        movieId = getArguments().getString(EXTRA_MOVIE_ID);

        SharedPreferences sp = getActivity().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // The default passed is mUuid's current value, which is null on the first call.
        mUuid = sp.getString(PROPERTY_UUID, mUuid);

        Dialog dialog = getDialog();
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Uses the shorter screen side so the width fits in both orientations.
        int shortEdge = metrics.widthPixels < metrics.heightPixels ? metrics.widthPixels : metrics.heightPixels;
        // Leaves 20 dp on each side; for example, 1080 px at density 3 gives 1080 - 120 = 960 px.
        lp.width = shortEdge - (int) (20 * metrics.density * 2);

        dialog.getWindow().setAttributes(lp);
    }

    public void openAppTv(final Context context) {
        // The market link carries "link:uuid:movieId" as referrer, while the web fallback below
        // carries "uuid:movieId" without the prefix.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+OPENRECTV_APP_ID+"&referrer=link:"+mUuid+":"+movieId));
        boolean marketFound = false;

        // Lists every activity able to open the market link and keeps only the one from the Play
        // Store package, so other store apps are skipped.
        final List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(intent, 0);
        for (final ResolveInfo activity : activities) {
            if (!activity.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
                continue;
            }

            final ActivityInfo activityInfo = activity.activityInfo;
            final ComponentName componentName = new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name);
            // NEW_TASK is needed because the caller passes an application context, not an
            // activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            // An explicit component opens the Play Store directly with no app chooser, and the
            // break stops the loop after the first match.
            intent.setComponent(componentName);
            context.startActivity(intent);
            marketFound = true;
            break;

        }

        // The web store page is used only when no Play Store activity resolved the market link.
        if (!marketFound) {
            final Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="+OPENRECTV_APP_ID+"&referrer="+mUuid+":"+movieId));
            // Activity以外のContextから起動するため
            webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(webIntent);
        }
    }
}
