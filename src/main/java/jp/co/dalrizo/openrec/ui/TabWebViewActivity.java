/*
 * Shows either a web page or a video, depending on which extra one of the two static starters put
 * in the intent. A URL is shown in a TabWebFragment dialog, which is reused if it is already
 * attached under a fixed tag. A MovieDetail first gets its orientation from its own width and
 * height, or from its downloaded thumbnail when those are missing, and then
 * PlayDefaultVideoActivity is started for a result. When playback returns, its result extras
 * either drive JavaScript calls in the open web fragment or, if there is no fragment and no URL,
 * are passed on to this activity's caller before it closes.
 */
package jp.co.dalrizo.openrec.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import jp.co.dalrizo.openrec.R;
import jp.co.dalrizo.openrec.model.MovieDetail;
import jp.co.dalrizo.openrec.util.LogUtils;
import jp.co.dalrizo.openrec.util.RequestUtils;

public class TabWebViewActivity extends Activity {
    private static final String TAG = TabWebViewActivity.class.getName();

    /**
     * Opens this activity to show a web page, with the open animation; the caller's
     * onActivityResult later receives any forwarded playback result under the given request code.
     */
    public static void startTabWebActivity(String url, Activity fromActivity, int requestCode) {
        Intent intent = new Intent(fromActivity, TabWebViewActivity.class);
        intent.putExtra(EXTRA_URL, url);

        fromActivity.startActivityForResult(intent, requestCode);
        fromActivity.overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
    }

    /**
     * Opens this activity to play a movie instead of a page; the movie must be Serializable, since
     * onCreate reads it back with getSerializableExtra.
     */
    public static void startTabWebActivity(MovieDetail movie, Activity fromActivity, int requestCode) {
        Intent intent = new Intent(fromActivity, TabWebViewActivity.class);
        intent.putExtra(EXTRA_MOVIE, movie);

        fromActivity.startActivityForResult(intent, requestCode);
        fromActivity.overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
    }

    private static final String EXTRA_URL = "url";
    private static final String EXTRA_MOVIE = "movie";
    private static final String TAG_FRAGMENT_WEB = "tag_web";
    private static final int REQUEST_CODE_PLAY_VIDEO_ACTIVITY = 1;

    /**
     * Both are String.format templates: the first takes a movie id, and the second takes a movie
     * id and a count value.
     */
    private final String VIEW_COUNT_SCRIPT = "javascript:viewCount('%s');";
    private final String COOL_COUNT_SCRIPT = "javascript:coolCount('%s','%s');";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtils.LOGD(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // When the activity is recreated from saved state, it closes instead of rebuilding, so the
        // fragment and the playback flow are never restored.
        if (savedInstanceState != null) {
            finish();
        } else {
            setContentView(R.layout.activity_tab_web);

            Intent intent = getIntent();
            String url = intent.getStringExtra(EXTRA_URL);
            MovieDetail movie = (MovieDetail) intent.getSerializableExtra(EXTRA_MOVIE);

            // Called before either branch below, because both may lead to network work.
            RequestUtils.prepare(this);

            // Webページの表示
            if (!TextUtils.isEmpty(url)) {
                showUrl(url);
            }
            // ムービーの再生
            if (movie != null) {
                show2StreamVideo(movie);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_close_exit);
    }

    @Override
    protected void onDestroy() {
        LogUtils.LOGD(TAG, "onDestroy");
        super.onDestroy();

    }

    /**
     * Reusing the fragment found by tag keeps only one web dialog on screen; a later URL, such as
     * one returned by playback, replaces the page inside it.
     */
    private void showUrl(String url) {

        FragmentManager fm = getFragmentManager();
        Fragment web = fm.findFragmentByTag(TAG_FRAGMENT_WEB);
        if (web instanceof TabWebFragment) {
            TabWebFragment fragment = (TabWebFragment) web;
            fragment.showWebPage(url);
        } else {
            TabWebFragment dialog = TabWebFragment.newInstance(url);
            dialog.show(fm, TAG_FRAGMENT_WEB);
        }

    }

    private void start2StreamVideo(MovieDetail md) {
        PlayDefaultVideoActivity.startPlayVideoActivity(this, md, REQUEST_CODE_PLAY_VIDEO_ACTIVITY);
    }

    /**
     * Sets orientation 0 when height exceeds width and 1 otherwise. For example, 720x1280 gives 0,
     * while 1280x720 or a square 720x720 gives 1.
     */
    public void show2StreamVideo(MovieDetail movie) {
        // width, heightが定義されてないmovieが来る可能性を考える
        Integer width = movie.getWidth();
        Integer height = movie.getHeight();
        // A null or non-positive size in either dimension cannot be compared, so the orientation
        // is taken from the thumbnail image on a background thread, and playback starts when that
        // finishes.
        if (width == null || height == null || width <= 0 || height <= 0) { // width,heightがない場合
            try {
                new GetVideoOrientationAsyncTask(movie).execute();
            } catch (Exception e) {
                LogUtils.LOGE(TAG, "catch exception", e);
            }
        } else {
            if (width < height) {
                movie.setOrientation(0);
            } else {
                movie.setOrientation(1);
            }
            start2StreamVideo(movie);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only results from this activity's own playback request are handled, and only when the
        // player reported RESULT_OK with data.
        if (requestCode == REQUEST_CODE_PLAY_VIDEO_ACTIVITY && resultCode == RESULT_OK && data != null) {
            FragmentManager fm = getFragmentManager();
            Fragment webFragment = fm.findFragmentByTag(TAG_FRAGMENT_WEB);

            // A value of -1 means the count did not change; any other value counts as changed.
            int resultChangedCool =  data.getIntExtra("response_changed_cool", -1);
            boolean resultChangedViews = data.getBooleanExtra("response_changed_views", false);
            String url = data.getStringExtra("response_show_url");

            if (webFragment instanceof TabWebFragment) {
                TabWebFragment web = (TabWebFragment) webFragment;

                MovieDetail movie = (MovieDetail) data.getSerializableExtra("jp.co.cyber_z.openrecviewapp.ui.PlayVideoActivity.extra.movie");

                if (resultChangedCool != -1) {
                    // The page's coolCount is called with the movie id and a fixed "1", whatever
                    // the returned count was.
                    web.executeJavaScriptCoolChange(movie.getMovieId(), "1", COOL_COUNT_SCRIPT);
                }
                if (resultChangedViews) {
                    web.executeJavaScriptFunction(movie.getMovieId(), VIEW_COUNT_SCRIPT);
                }

                if (!TextUtils.isEmpty(url)) {
                    showUrl(url);
                }
            } else {
                // With no web fragment open, a returned URL creates a new dialog; otherwise the
                // counts go back to this activity's caller under the same extra keys, and the
                // activity closes.
                if (!TextUtils.isEmpty(url)) {
                    showUrl(url);
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("response_changed_cool", resultChangedCool);
                    intent.putExtra("response_changed_views", resultChangedViews);

                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        }
    }


    /**
     * Runs in the background to fetch the movie thumbnail, and uses the image's own width and
     * height to decide the orientation when the movie has none.
     */
    private class GetVideoOrientationAsyncTask extends AsyncTask<Void, Void, Bitmap> {
        private MovieDetail mMovieDetail;

        public GetVideoOrientationAsyncTask(MovieDetail movieDetail) {
            mMovieDetail = movieDetail;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            LogUtils.LOGD(TAG, "getVideoOrientation:doInBackground");
            URL url = null;
            try {
                url = new URL(mMovieDetail.getThumbnailUrl());
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            Bitmap bmp = null;
            // Any failure while opening or decoding the stream leaves the result null, which
            // onPostExecute treats as having no image.
            try (InputStream in = url.openConnection().getInputStream()) {
                bmp = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return bmp;
        }

        @Override
        protected void onPostExecute(Bitmap bmp) {
            LogUtils.LOGD(TAG, "getVideoOrientation:onPostExecute");
            // If there is no image, the movie keeps whatever orientation it already had; playback
            // still starts below either way.
            if (bmp != null) {
                int orientation = 1;
                if (bmp.getWidth() < bmp.getHeight()) {
                    orientation = 0;
                }
                mMovieDetail.setOrientation(orientation);
            }
            start2StreamVideo(mMovieDetail);
        }
    }
}
