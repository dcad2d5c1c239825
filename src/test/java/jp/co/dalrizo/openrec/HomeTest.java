/*
 * Drives the community home screens under Robolectric against a local server that stores pages,
 * views, cools, filters and uploaded icons. Each test resets static state, starts the example game
 * with a connected Wi-Fi network and a listener that records shown and hidden, then opens the home
 * activity from the intent the SDK fires. Helpers chain activities by taking each one's next
 * started intent and building it with the caller's orientation. They hand activity results back by
 * hand and drive WebViews by calling their WebViewClient directly, because the shadow WebView only
 * records what it was asked to load.
 */
package jp.co.dalrizo.openrec;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.dalrizo.openrec.model.LoginUserInfo;
import jp.co.dalrizo.openrec.ui.AgreementActivity;
import jp.co.dalrizo.openrec.ui.ChangeProfileIconActivity;
import jp.co.dalrizo.openrec.ui.HomeActivity;
import jp.co.dalrizo.openrec.ui.PlayDefaultVideoActivity;
import jp.co.dalrizo.openrec.ui.TabWebViewActivity;
import jp.dorvador.aol.ExampleGameActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowVideoView;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The community home: its pages, the video and stream pages, the players, the profile icon. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * Built from settings in setUp and stopped in tearDown. Tests fill its movies and files and
     * read back its views, cools, filters and icons.
     */
    private StandInServer server;
    private ExampleGameActivity game;
    /**
     * Recx shown and hidden events, in the order the listener hears them. Each test instance gets
     * a new list.
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // This runs before the game starts, so singletons such as the login user and the database
        // are created again for this test.
        FreshInstall.reset();
        server = StandInServer.fromSettings();
        // Movie 1001 is the id that the stream and player tests later ask for by link.
        server.movies.put("1001", Map.of("title", "Boss fight"));
        game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
        // Any code that asks the ConnectivityManager sees a connected Wi-Fi network, as on a
        // device that is online.
        shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED));
        Openrec.setRecxListener(new Openrec.RecxListener() {
            public void recxFaceCameraSettingHidden(String needRecordFaceCamera) {
            }

            public void recxFaceCameraSettingShown() {
            }

            public void recxHidden() {
                heard.add("hidden");
            }

            public void recxShown() {
                heard.add("shown");
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    /**
     * Runs the main looper ten times with a 20 ms sleep after each, about 200 ms in all. Work
     * finished on background threads gets time to post its results, and the looper then runs them.
     */
    private void idle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Takes the intent the caller most recently started, checks that it targets the expected class
     * and builds that activity from it. The orientation is copied before setup so onCreate sees
     * the game's orientation instead of the default. If nothing was started, the intent is null
     * and getComponent throws.
     */
    private <T extends Activity> T started(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        controller.get().setRequestedOrientation(from.getRequestedOrientation());
        return controller.setup().get();
    }

    /** Opens the home screen from the game, accepting the terms the first time. */
    private HomeActivity openHome() throws Exception {
        // The home activity is built from the intent that showHomePage or showVideoWithFilter made
        // the game start.
        return awaitPage(started(game, HomeActivity.class));
    }

    /** Waits for the home screen's first page. */
    private HomeActivity awaitPage(HomeActivity home) throws Exception {
        // When the agreement flag is unset in the 'db_openrec' preferences, home first starts the
        // terms screen. Tapping yes sets the result, which is passed back to home by hand because
        // Robolectric does not deliver it between activities.
        if (!game.getSharedPreferences("db_openrec", 0).getBoolean("agreement", false)) {
            AgreementActivity agreement = started(home, AgreementActivity.class);
            agreement.findViewById(R.id.agreement_yes).performClick();
            shadowOf(home).receiveResult(agreement.getIntent(), shadowOf(agreement).getResultCode(), null);
        }
        // Waits up to 50 idle rounds, about 10 s, until the movie tab has either loaded a URL or
        // been given inline data. The filter page arrives as data, the others as a URL.
        for (int i = 0; i < 50 && shadowOf(movieTab(home)).getLastLoadedUrl() == null
                && shadowOf(movieTab(home)).getLastLoadDataWithBaseURL() == null; i++) {
            idle();
        }
        return home;
    }

    private static WebView movieTab(Activity home) {
        return home.findViewById(R.id.web_view_movie_page);
    }

    /** The page has loaded, as the WebView would say. */
    private static void finishLoading(WebView web) {
        // Calls onPageFinished with the last URL, as a real WebView would after a load. The tests
        // call this before tapping another tab.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
    }

    private static boolean click(WebView web, String link) {
        // Returns whether the SDK's client claims the link. True means the SDK handles the custom
        // scheme itself instead of letting the WebView load it.
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
    }

    @Test
    public void homeShowsTheTermsThenTheMovieTabWithTheGamesHeadersAndItsTabs() throws Exception {
        Openrec.showHomePage();
        HomeActivity home = openHome();
        WebView movies = movieTab(home);
        // The page host comes from the api_host string resource, and the developer key travels in
        // a 'Key' header on the same request.
        assertEquals(home.getString(R.string.api_host) + "community/ver2_7/playmovie", shadowOf(movies).getLastLoadedUrl());
        assertEquals("example-game-key", shadowOf(movies).getLastAdditionalHttpHeaders().get("Key"));
        assertEquals(List.of("shown"), heard);

        finishLoading(movies);
        home.findViewById(R.id.mypage_button).performClick();
        WebView myPage = home.findViewById(R.id.web_view_my_page);
        assertEquals(home.getString(R.string.api_host) + "community/ver2_7/mypage", shadowOf(myPage).getLastLoadedUrl());
        assertEquals(View.VISIBLE, myPage.getVisibility());
        // The page is blanked first, so the assertion below proves that reload loaded the my page
        // URL again.
        myPage.loadUrl("about:blank");
        home.findViewById(R.id.header_reload_button).performClick();
        assertEquals(home.getString(R.string.api_host) + "community/ver2_7/mypage", shadowOf(myPage).getLastLoadedUrl());

        // A page that fails shows the SDK's own error page.
        shadowOf(myPage).getWebViewClient().onReceivedError(myPage, WebViewClient.ERROR_HOST_LOOKUP, "down", "x");
        assertEquals("file:///android_asset/openrec_404.html", shadowOf(myPage).getLastLoadedUrl());

        // Return finishes home, and the listener then hears hidden after the earlier shown.
        home.findViewById(R.id.header_return_button).performClick();
        assertTrue(home.isFinishing());
        assertEquals(List.of("shown", "hidden"), heard);
    }

    @Test
    public void theMyPageIsAskedWithTheSessionCookieAndNamesTheUser() throws Exception {
        // The agreement is set in advance so no terms screen comes up.
        game.getSharedPreferences("db_openrec", 0).edit().putBoolean("agreement", true).commit();
        Openrec.setNickname("alice");
        Openrec.showHomePage();
        // The tabs and refresh are tapped while the user is still being looked up: they wait for it.
        List<Runnable> held = new ArrayList<>();
        // Async tasks started while home starts are stored instead of run, so the user lookup is
        // still pending when the buttons are tapped. Clearing the override right after lets later
        // tasks run normally.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        HomeActivity home = started(game, HomeActivity.class);
        ShadowPausedAsyncTask.overrideExecutor(null);
        home.findViewById(R.id.mypage_button).performClick();
        home.findViewById(R.id.movie_button).performClick();
        home.findViewById(R.id.header_reload_button).performClick();
        // Running the held tasks lets the lookup finish, after which the waiting taps go ahead.
        held.forEach(Runnable::run);
        awaitPage(home);
        finishLoading(movieTab(home));
        home.findViewById(R.id.mypage_button).performClick();
        String url = shadowOf((WebView) home.findViewById(R.id.web_view_my_page)).getLastLoadedUrl();
        // The WebView asks for the page with the headers it was given (none) and its cookies for the page's host.
        HttpURLConnection request = (HttpURLConnection) new URL(url).openConnection();
        // Only the cookie the SDK stored for this URL is sent, so the page can name alice only if
        // that cookie identifies the session.
        request.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(url));
        String page = new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(page, page.contains("<p>alice</p>") && page.contains("schema://user-setting"));
    }

    /** Opens the my page and follows its user-setting link. */
    private ChangeProfileIconActivity openIconSetting(HomeActivity home) throws Exception {
        finishLoading(movieTab(home));
        home.findViewById(R.id.mypage_button).performClick();
        // The user-setting link must be claimed by the SDK, which then starts the icon activity
        // instead of loading a page.
        assertTrue(click(home.findViewById(R.id.web_view_my_page), "schema://user-setting"));
        ChangeProfileIconActivity icon = started(home, ChangeProfileIconActivity.class);
        idle();
        return icon;
    }

    /** Picks an entry of the camera / gallery / cancel list. */
    private static void choose(ChangeProfileIconActivity icon, int position) {
        // The list sits in the dialog fragment tagged 'dialog'. A negative position taps cancel, 0
        // is the camera and 1 the gallery, as the tests use them.
        View list = icon.getFragmentManager().findFragmentByTag("dialog").getView();
        if (position < 0) {
            list.findViewById(R.id.list_dialog_cancel).performClick();
        } else {
            ((ViewGroup) list.findViewById(R.id.list_dialog_item_layout)).getChildAt(position).performClick();
        }
    }

    private static void writePicture(File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank 64 by 48 PNG is enough for the picture to decode and be cropped.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The crop app crops the picture to the file the SDK asked for. */
    private void crop(HomeActivity home, ChangeProfileIconActivity icon) throws Exception {
        // The SDK asks for the crop with an output URI, and writing a picture at that path plays
        // the crop app's part.
        Intent crop = shadowOf(icon).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        writePicture(new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(icon).receiveResult(crop, Activity.RESULT_OK, null);
        assertTrue(icon.isFinishing());
        WebView myPage = home.findViewById(R.id.web_view_my_page);
        // The page is blanked so the wait below can only succeed on the callback the SDK loads
        // after the upload.
        myPage.loadUrl("about:blank");
        shadowOf(home).receiveResult(icon.getIntent(), shadowOf(icon).getResultCode(), shadowOf(icon).getResultIntent());
        // Polls up to 50 idle rounds for the JavaScript call that tells the page the icon has
        // changed.
        for (int i = 0; i < 50 && !"javascript:phone_update_callback();".equals(shadowOf(myPage).getLastLoadedUrl()); i++) {
            idle();
        }
        assertEquals("javascript:phone_update_callback();", shadowOf(myPage).getLastLoadedUrl());
    }

    @Test
    public void aPictureFromTheGalleryOrTheCameraBecomesTheProfileIcon() throws Exception {
        game.getSharedPreferences("db_openrec", 0).edit().putBoolean("agreement", true).commit();
        Openrec.showHomePage();
        HomeActivity home = openHome();
        ChangeProfileIconActivity icon = openIconSetting(home);
        choose(icon, 1);
        Intent gallery = shadowOf(icon).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        File picture = new File(icon.getCacheDir(), "picked.png");
        writePicture(picture);
        // The content resolver serves the picked URI from the written file, so the SDK can read
        // the gallery picture.
        shadowOf(icon.getContentResolver()).registerInputStream(picked, new FileInputStream(picture));
        shadowOf(icon).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
        idle();
        crop(home, icon);
        // The server keys uploaded icons by the logged-in user's uuid.
        String uuid = LoginUserInfo.getInstance(home).getUuid();
        String fromGallery = server.icons.get(uuid);
        assertTrue(fromGallery.length() > 0);

        icon = openIconSetting(home);
        choose(icon, 0);
        Intent camera = shadowOf(icon).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        writePicture(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        // Clearing the icons means the final check can only pass on the camera upload.
        server.icons.clear();
        shadowOf(icon).receiveResult(camera, Activity.RESULT_OK, null);
        crop(home, icon);
        assertTrue(server.icons.containsKey(uuid));
    }

    @Test
    public void cancelKeepsTheIconAndAnUnreadablePictureGivesTheError() throws Exception {
        game.getSharedPreferences("db_openrec", 0).edit().putBoolean("agreement", true).commit();
        Openrec.showHomePage();
        HomeActivity home = openHome();
        ChangeProfileIconActivity icon = openIconSetting(home);
        // Cancel must finish the icon activity with RESULT_CANCELED and upload nothing.
        choose(icon, -1);
        idle();
        assertTrue(icon.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(icon).getResultCode());

        icon = openIconSetting(home);
        choose(icon, 1);
        Intent gallery = shadowOf(icon).getNextStartedActivity();
        // No stream is registered for URI 8. The test expects the load-image error dialog and an
        // empty icon store.
        shadowOf(icon).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/8")));
        idle();
        Fragment error = icon.getSupportFragmentManager().findFragmentByTag("dialog");
        assertEquals(icon.getString(R.string.error_load_image),
                ((TextView) error.getView().findViewById(R.id.confirm_dialog_message)).getText().toString());
        assertTrue(server.icons.isEmpty());
    }

    @Test
    public void aFilterReachesTheServerAndItsPageShows() throws Exception {
        game.getSharedPreferences("db_openrec", 0).edit().putBoolean("agreement", true).commit();
        // The condition is sent to the server as JSON, and the server answers with the page that
        // the movie tab shows as inline data.
        Openrec.showVideoWithFilter(new Condition().put("genre", "rpg"));
        HomeActivity home = openHome();
        assertEquals(List.of("{\"genre\":\"rpg\"}"), server.filters);
        assertTrue(shadowOf(movieTab(home)).getLastLoadDataWithBaseURL().data.contains("/community/customized_movies"));
    }

    @Test
    public void aStreamPagesVideoLinkOpensThePlayerAndItsCoolComesBackToThePage() throws Exception {
        Openrec.showHomePage();
        HomeActivity home = openHome();
        // A one_stream link carries the page URL encoded. The SDK claims it and starts the tab
        // activity.
        assertTrue(click(movieTab(home), "schema://one_stream?url=" + java.net.URLEncoder.encode(
                server.baseUrl() + "community/movie_page?movie_id=1001", "UTF-8")));
        TabWebViewActivity tab = started(home, TabWebViewActivity.class);
        idle();
        // The stream WebView lives in the dialog of the 'tag_web' fragment, not in the activity's
        // own layout.
        WebView stream = ((android.app.DialogFragment) tab.getFragmentManager().findFragmentByTag("tag_web")).getDialog().findViewById(R.id.tab_web_fragment_web_view);
        for (int i = 0; i < 50 && shadowOf(stream).getLastLoadedUrl() == null; i++) {
            idle();
        }
        assertEquals(server.baseUrl() + "community/movie_page?movie_id=1001", shadowOf(stream).getLastLoadedUrl());

        assertTrue(click(stream, "schema://show_url?movie_id=1001&video_width=1280&video_height=720&thumbnail_url=x"));
        PlayDefaultVideoActivity player = started(tab, PlayDefaultVideoActivity.class);
        // Opening the player counts one view for movie 1001 on the server. The loop waits up to 50
        // idle rounds for it.
        for (int i = 0; i < 50 && server.views.get("1001") == null; i++) {
            idle();
        }
        assertEquals(1, (int) server.views.get("1001"));
        player.findViewById(R.id.video_detail_cool_button).performClick();
        // The cool tap is sent to the server in the background, so the loop waits until the server
        // has stored it.
        for (int i = 0; i < 50 && server.cools.get("1001").isEmpty(); i++) {
            idle();
        }
        idle();
        // Finishing the player sets its result, where response_changed_cool is 1 after one cool.
        // That result is then handed back to the tab.
        player.finish();
        assertEquals(1, shadowOf(player).getResultIntent().getIntExtra("response_changed_cool", -1));
        shadowOf(tab).receiveResult(player.getIntent(), shadowOf(player).getResultCode(), shadowOf(player).getResultIntent());
        // On that result, the tab tells its page through JavaScript to refresh the movie's view
        // count.
        assertEquals("javascript:viewCount('1001');", shadowOf(stream).getLastLoadedUrl());
        assertEquals(1, server.cools.get("1001").size());
    }

    @Test
    public void theInlinePlayerPlaysFullScreenUntilClosed() throws Exception {
        game.getSharedPreferences("db_openrec", 0).edit().putBoolean("agreement", true).commit();
        Openrec.showHomePage();
        HomeActivity home = openHome();
        click(movieTab(home), "schema://one_stream?url=" + java.net.URLEncoder.encode(server.baseUrl() + "community/movie_page?movie_id=1001", "UTF-8"));
        TabWebViewActivity tab = started(home, TabWebViewActivity.class);
        idle();
        android.app.Dialog dialog = ((android.app.DialogFragment) tab.getFragmentManager().findFragmentByTag("tag_web")).getDialog();
        WebView stream = dialog.findViewById(R.id.tab_web_fragment_web_view);
        for (int i = 0; i < 50 && shadowOf(stream).getLastLoadedUrl() == null; i++) {
            idle();
        }
        // An openrec_android_player link plays in the dialog's full-screen container with a
        // VideoView, without starting a new activity.
        assertTrue(click(stream, "schema://openrec_android_player?url=" + java.net.URLEncoder.encode(server.baseUrl() + "media/1001.mp4", "UTF-8")
                + "&video_width=720&video_height=1280"));
        FrameLayout fullScreen = dialog.findViewById(R.id.tab_web_fragment_full_screen_container);
        assertEquals(View.VISIBLE, fullScreen.getVisibility());
        assertTrue(fullScreen.getChildAt(0) instanceof VideoView);
        dialog.findViewById(R.id.video_controller_close_button).performClick();
        assertEquals(View.GONE, fullScreen.getVisibility());
        assertEquals(View.VISIBLE, stream.getVisibility());

        // A link without its video plays nothing; one without a readable size plays upright.
        assertTrue(click(stream, "schema://openrec_android_player?video_width=720&video_height=1280"));
        assertEquals(View.GONE, fullScreen.getVisibility());
        assertTrue(click(stream, "schema://openrec_android_player?url=" + java.net.URLEncoder.encode(server.baseUrl() + "media/1001.mp4", "UTF-8")
                + "&video_width=wide"));
        assertEquals(View.VISIBLE, fullScreen.getVisibility());
        // Media the device can't play stops, instead of loading again and again.
        VideoView video = (VideoView) fullScreen.getChildAt(0);
        // onError needs a MediaPlayer argument, so a bare one is passed. The unsupported extra is
        // the case that must stop playback and hide the loading view.
        shadowOf(video).getOnErrorListener().onError(new android.media.MediaPlayer(), android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN,
                android.media.MediaPlayer.MEDIA_ERROR_UNSUPPORTED);
        assertEquals(ShadowVideoView.STOP, shadowOf(video).getCurrentVideoState());
        assertEquals(View.GONE, dialog.findViewById(R.id.video_controller_loading).getVisibility());
    }
}
