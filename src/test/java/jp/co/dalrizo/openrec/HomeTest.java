package jp.co.dalrizo.openrec;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.VideoView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.dalrizo.openrec.model.LoginUserInfo;
import jp.co.dalrizo.openrec.ui.AgreementActivity;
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

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The community home: its pages, the video and stream pages, the players (J15). */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private StandInServer server;
    private ExampleGameActivity game;
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Field user = LoginUserInfo.class.getDeclaredField("instance");
        user.setAccessible(true);
        user.set(null, null);
        server = StandInServer.fromSettings();
        server.movies.put("1001", Map.of("title", "Boss fight"));
        game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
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

    private void idle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private <T extends Activity> T started(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        controller.get().setRequestedOrientation(from.getRequestedOrientation());
        return controller.setup().get();
    }

    /** Opens the home screen from the game, accepting the terms the first time. */
    private HomeActivity openHome() throws Exception {
        HomeActivity home = started(game, HomeActivity.class);
        if (!game.getSharedPreferences("db_openrec", 0).getBoolean("agreement", false)) {
            AgreementActivity agreement = started(home, AgreementActivity.class);
            agreement.findViewById(R.id.agreement_yes).performClick();
            shadowOf(home).receiveResult(agreement.getIntent(), shadowOf(agreement).getResultCode(), null);
        }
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
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
    }

    private static boolean click(WebView web, String link) {
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
    }

    @Test
    public void homeShowsTheTermsThenTheMovieTabWithTheGamesHeadersAndItsTabs() throws Exception {
        Openrec.showHomePage();
        HomeActivity home = openHome();
        WebView movies = movieTab(home);
        assertEquals(home.getString(R.string.api_host) + "community/ver2_7/playmovie", shadowOf(movies).getLastLoadedUrl());
        assertEquals("example-game-key", shadowOf(movies).getLastAdditionalHttpHeaders().get("Key"));
        assertEquals(List.of("shown"), heard);

        finishLoading(movies);
        home.findViewById(R.id.mypage_button).performClick();
        WebView myPage = home.findViewById(R.id.web_view_my_page);
        assertEquals(home.getString(R.string.api_host) + "community/ver2_7/mypage", shadowOf(myPage).getLastLoadedUrl());
        assertEquals(View.VISIBLE, myPage.getVisibility());
        myPage.loadUrl("about:blank");
        home.findViewById(R.id.header_reload_button).performClick();
        assertEquals(home.getString(R.string.api_host) + "community/ver2_7/mypage", shadowOf(myPage).getLastLoadedUrl());

        // A page that fails shows the SDK's own error page.
        shadowOf(myPage).getWebViewClient().onReceivedError(myPage, WebViewClient.ERROR_HOST_LOOKUP, "down", "x");
        assertEquals("file:///android_asset/openrec_404.html", shadowOf(myPage).getLastLoadedUrl());

        home.findViewById(R.id.header_return_button).performClick();
        assertTrue(home.isFinishing());
        assertEquals(List.of("shown", "hidden"), heard);
    }

    @Test
    public void aFilterReachesTheServerAndItsPageShows() throws Exception {
        game.getSharedPreferences("db_openrec", 0).edit().putBoolean("agreement", true).commit();
        Openrec.showVideoWithFilter(new Condition().put("genre", "rpg"));
        HomeActivity home = openHome();
        assertEquals(List.of("{\"genre\":\"rpg\"}"), server.filters);
        assertTrue(shadowOf(movieTab(home)).getLastLoadDataWithBaseURL().data.contains("/community/customized_movies"));
    }

    @Test
    public void aStreamPagesVideoLinkOpensThePlayerAndItsCoolComesBackToThePage() throws Exception {
        Openrec.showHomePage();
        HomeActivity home = openHome();
        assertTrue(click(movieTab(home), "schema://one_stream?url=" + java.net.URLEncoder.encode(
                server.baseUrl() + "community/movie_page?movie_id=1001", "UTF-8")));
        TabWebViewActivity tab = started(home, TabWebViewActivity.class);
        idle();
        WebView stream = ((android.app.DialogFragment) tab.getFragmentManager().findFragmentByTag("tag_web")).getDialog().findViewById(R.id.tab_web_fragment_web_view);
        for (int i = 0; i < 50 && shadowOf(stream).getLastLoadedUrl() == null; i++) {
            idle();
        }
        assertEquals(server.baseUrl() + "community/movie_page?movie_id=1001", shadowOf(stream).getLastLoadedUrl());

        assertTrue(click(stream, "schema://show_url?movie_id=1001&video_width=1280&video_height=720&thumbnail_url=x"));
        PlayDefaultVideoActivity player = started(tab, PlayDefaultVideoActivity.class);
        for (int i = 0; i < 50 && server.views.get("1001") == null; i++) {
            idle();
        }
        assertEquals(1, (int) server.views.get("1001"));
        player.findViewById(R.id.video_detail_cool_button).performClick();
        for (int i = 0; i < 50 && server.cools.get("1001").isEmpty(); i++) {
            idle();
        }
        idle();
        player.finish();
        assertEquals(1, shadowOf(player).getResultIntent().getIntExtra("response_changed_cool", -1));
        shadowOf(tab).receiveResult(player.getIntent(), shadowOf(player).getResultCode(), shadowOf(player).getResultIntent());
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
        assertTrue(click(stream, "schema://openrec_android_player?url=" + java.net.URLEncoder.encode(server.baseUrl() + "media/1001.mp4", "UTF-8")
                + "&video_width=720&video_height=1280"));
        FrameLayout fullScreen = dialog.findViewById(R.id.tab_web_fragment_full_screen_container);
        assertEquals(View.VISIBLE, fullScreen.getVisibility());
        assertTrue(fullScreen.getChildAt(0) instanceof VideoView);
        dialog.findViewById(R.id.video_controller_close_button).performClick();
        assertEquals(View.GONE, fullScreen.getVisibility());
        assertEquals(View.VISIBLE, stream.getVisibility());
    }
}
