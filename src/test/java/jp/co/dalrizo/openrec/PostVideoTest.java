/*
 * Drives the SDK end to end under Robolectric: the game activity records, the post screen uploads
 * through services that the test runs by hand, and the edit screen, SNS logins, YouTube, Niconico
 * and retries are checked against the maps and flags of a server built from settings and against
 * the strings the upload listener appends to heard. Each test starts from FreshInstall.reset, a
 * new server, pass-through encoders and a Wi-Fi network, and teardown stops the server. Most tests
 * chain helpers in a fixed order: record, openPostScreen, a click on upload, agree, idle,
 * runService, then await. Robolectric neither launches started activities or services nor delivers
 * results, so the helpers take the queued intents, build the components, feed back results and
 * pump the main looper in bounded polling loops.
 */
package jp.co.dalrizo.openrec;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.hardware.Camera;
import android.app.IntentService;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.VideoView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.dalrizo.openrec.database.DbManager;
import jp.co.dalrizo.openrec.model.LoginUserInfo;
import jp.co.dalrizo.openrec.model.MovieEditModel;
import jp.co.dalrizo.openrec.database.UploadTargetsData;
import jp.co.dalrizo.openrec.service.AmazonS3NetworkService;
import jp.co.dalrizo.openrec.service.NiconicoUploadService;
import jp.co.dalrizo.openrec.service.RetryUploadService;
import jp.co.dalrizo.openrec.service.RetryUploadServieProc;
import jp.co.dalrizo.openrec.service.YoutubeUploadService;
import jp.co.dalrizo.openrec.ui.AgreementActivity;
import jp.co.dalrizo.openrec.ui.CountDownFragment;
import jp.co.dalrizo.openrec.ui.OpenrecActivity;
import jp.co.dalrizo.openrec.ui.PostVideoActivity;
import jp.co.dalrizo.openrec.ui.SnsAuthActivity;
import jp.co.dalrizo.openrec.ui.widget.AuthWebviewActivity;
import jp.co.dalrizo.openrec.ui.widget.VideoRangeSliderView;
import jp.dorvador.aol.ExampleGameActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;

import standin.StandInServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The post screen, the upload to the app's server and S3, its retry, SNS links, YouTube and Niconico, and the edit screen. */
@RunWith(RobolectricTestRunner.class)
public class PostVideoTest {
    /**
     * Built fresh in setUp and stopped in tearDown; its maps (movies, statuses, s3, hits and the
     * YouTube and Niconico ones) hold what the SDK sent, and tests set its flags (s3Answers,
     * statusAnswers, youtubeAnswers, nicoPremium) to make it fail or answer differently.
     */
    private StandInServer server;
    /**
     * The game whose capture writes the recording and stores its path and start time in the
     * "db_openrec" preferences that record reads back.
     */
    private ExampleGameActivity game;
    /**
     * Listener events in arrival order, as "will TYPE", "progress TYPE p" and "finished TYPE
     * success"; assertions look at the first and last entries, so tests clear it before a step
     * whose last event they check.
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        FreshInstall.reset();
        // Created before the game activity is built, so the SDK works against this server from its
        // first request.
        server = StandInServer.fromSettings();
        // Robolectric registers no codecs, so each encoder here copies its input buffer to its
        // output unchanged, with 4096-byte buffers; capture can then encode audio and video
        // without a real codec.
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        // setup() takes the game through create, start and resume, so it is in the foreground
        // before the network and listener are set.
        game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
        // The device is on Wi-Fi (Robolectric's default network is EDGE, too slow to upload on).
        shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi());
        // Registered before any test step, so the first "will" event is caught; videoId is
        // dropped, so tests tell uploads apart only by type and by clearing heard between them.
        Openrec.setVideoUploadListener(new VideoUploadProgressListener() {
            public void onVideoWillUpload(String videoId, VideoType videoType) {
                heard.add("will " + videoType);
            }

            public void onVideoUploadProgressed(String videoId, VideoType videoType, float progress) {
                heard.add("progress " + videoType + " " + progress);
            }

            public void onVideoFinishedUploading(String videoId, VideoType videoType, boolean success) {
                heard.add("finished " + videoType + " " + success);
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    /** Records a few frames and tells the device's media framework what the file holds. */
    private String record(int durationMs) throws Exception {
        Openrec.startCapture();
        // The game's UI thread runs while it plays: the recording's overlay is added.
        shadowOf(Looper.getMainLooper()).idle();
        // Ten zero-filled 2048-byte frames give the capture something to write; their content
        // plays no part in any assertion.
        for (int i = 0; i < 10; i++) {
            game.playFrame(new byte[2048]);
        }
        Openrec.stopCapture();
        // Both values are read after stopCapture; the start time names the sibling file
        // "<start>_video.mp4" in the recording's directory.
        String path = game.getSharedPreferences("db_openrec", 0).getString("openrec_record_path", null);
        String start = game.getSharedPreferences("db_openrec", 0).getString("openrec_record_start_time", null);
        // ShadowMediaMetadataRetriever answers only for sources registered with addMetadata and
        // addFrame, so both files get the same duration and a frame, whichever of them is opened.
        describeVideo(path, durationMs);
        describeVideo(new File(new File(path).getParent(), start + "_video.mp4").getPath(), durationMs);
        return path;
    }

    private void describeVideo(String path, int durationMs) {
        // The key is built from the same Uri form that a path passed to the retriever would take,
        // so the lookup matches an equal DataSource.
        DataSource source = DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(path));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        // The frame sits at the middle, in microseconds: for 5000 ms, 5000 / 2 * 1000 gives
        // 2,500,000.
        ShadowMediaMetadataRetriever.addFrame(source, durationMs / 2 * 1000L, Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888));
    }

    /**
     * Ten rounds of draining the main looper with 20 ms sleeps, about 200 ms, so background
     * threads can finish and the results they post to the UI thread are run.
     */
    private void idle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private PostVideoActivity openPostScreen() {
        // The game asks to start the post screen; Robolectric only queues that intent, so it is
        // taken and the activity built with it, keeping its extras.
        Openrec.showVideoView();
        Intent intent = shadowOf(game).getNextStartedActivity();
        return Robolectric.buildActivity(PostVideoActivity.class, intent).setup().get();
    }

    /** Accepts the terms that the first upload asks for. */
    private void agree(PostVideoActivity post) throws Exception {
        // Precondition: the last click has just queued the terms screen as the next started
        // activity, or the assertion below fails.
        Intent terms = shadowOf(post).getNextStartedActivity();
        assertEquals(AgreementActivity.class.getName(), terms.getComponent().getClassName());
        // The terms screen turns to the post screen's orientation, which the screen already has here.
        AgreementActivity agreement = Robolectric.buildActivity(AgreementActivity.class, terms).setup().get();
        agreement.findViewById(R.id.agreement_yes).performClick();
        // The yes click sets the terms screen's result; receiveResult hands it to the post
        // screen's onActivityResult, which Robolectric would not do itself.
        shadowOf(post).receiveResult(terms, shadowOf(agreement).getResultCode(), shadowOf(agreement).getResultIntent());
    }

    /** The next start of this service that the SDK asked for, waited for while the UI thread runs. */
    private Intent nextStarted(Class<?> type) throws InterruptedException {
        Intent intent = null;
        // Polls the queue of started services, each call removing one; starts of other types are
        // dropped without waiting, and only an empty queue costs an idle, so up to 100 idles,
        // about 20 s. On the limit it returns whatever it last took, which may be null or another
        // type.
        for (int i = 0; i < 100 && (intent == null || !intent.getComponent().getClassName().equals(type.getName())); i++) {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (intent == null) {
                idle();
            }
        }
        return intent;
    }

    /** Runs the next service of this type that the SDK started, as Android would: on its own thread while the UI thread runs. */
    private <T extends IntentService> void runService(Class<T> type) throws Exception {
        Intent intent = nextStarted(type);
        // Only create() is called; onHandleIntent is invoked below directly, so the service runs
        // exactly once with this intent.
        T service = Robolectric.buildIntentService(type, intent).create().get();
        // getDeclaredMethod looks at type alone, so type must declare onHandleIntent itself;
        // setAccessible lets the call through whatever its access level.
        Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        // The service's network and file work blocks, and its posts to the UI thread need the main
        // looper pumped, so it runs on a worker while this thread keeps idling.
        Thread worker = new Thread(() -> {
            try {
                handle.invoke(service, intent);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        worker.start();
        // At most 4000 rounds of idle plus 5 ms, at least 20 s; the assertion after it fails if
        // the service is still running by then.
        for (int i = 0; i < 4000 && worker.isAlive(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertFalse(worker.isAlive());
    }

    private void await(String heardPrefix) throws InterruptedException {
        // Waits up to 500 × 20 ms, 10 s, without pumping the looper, and returns quietly on
        // timeout, leaving the following assertions to fail.
        for (int i = 0; i < 500 && heard.stream().noneMatch(h -> h.startsWith(heardPrefix)); i++) {
            Thread.sleep(20);
        }
    }

    /** Records, opens the post screen and uploads, accepting the terms. */
    private PostVideoActivity post() throws Exception {
        // The 5000 ms duration is what record registers; the order below matters, since the upload
        // click is what later queues the S3 service start.
        record(5000);
        PostVideoActivity post = openPostScreen();
        post.findViewById(R.id.post_video_upload).performClick();
        agree(post);
        idle();
        runService(AmazonS3NetworkService.class);
        await("finished");
        return post;
    }

    private void retry() throws Exception {
        // Cleared so that only this retry's events are in heard when a test reads them.
        heard.clear();
        Openrec.uploadForceRetry();
        runService(RetryUploadService.class);
        // The second call polls until a start of RetryUploadServieProc is queued, so it is made
        // only after the first service has run.
        runService(RetryUploadServieProc.class);
    }

    @Test
    public void uploadsTheRecordingWithTheGamesMetadata() throws Exception {
        // A recording of 15 MB, whose upload the game follows step by step.
        try (RandomAccessFile video = new RandomAccessFile(record(5000), "rw")) {
            video.setLength(15000000L);
        }
        // Set after recording and before the post screen opens; the assertions below find each of
        // these values in the movie or status map the server stored.
        Openrec.setMetaInfo("stage 3");
        Openrec.setNickname("alice");
        Openrec.setLevel(7);
        Openrec.setScore(12345);
        Openrec.setMetadata("rank", "gold", 1);
        Openrec.setPlayerId("p-1");
        Openrec.setMetaTags("[\"boss\"]");
        PostVideoActivity post = openPostScreen();
        ((EditText) post.findViewById(R.id.post_video_title)).setText("My best run");
        post.findViewById(R.id.post_video_upload).performClick();
        agree(post);
        idle();
        runService(AmazonS3NetworkService.class);
        await("finished");
        // The completion dialog offers the video's page.
        post.getFragmentManager().findFragmentByTag("dialog").getView().findViewById(R.id.post_video_copy_url).performClick();
        // The copy button's click put the page link on the clipboard; its first item is read as
        // text.
        String url = ((ClipboardManager) post.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();

        // One upload makes one movie entry, keyed by the movie id that the status, S3 and URL
        // checks reuse.
        assertEquals(1, server.movies.size());
        String movieId = server.movies.keySet().iterator().next();
        Map<String, String> movie = server.movies.get(movieId);
        assertEquals("My best run", movie.get("title"));
        assertEquals("7", movie.get("level"));
        assertEquals("12345", movie.get("score"));
        // setMetadata("rank", "gold", 1) arrives as a JSON object keyed by the name, with
        // displayValue and numericValue.
        assertEquals("{\"rank\":{\"displayValue\":\"gold\",\"numericValue\":1}}", movie.get("meta_data"));
        // Seconds from the 5000 ms duration that record registered for the recording.
        assertEquals("5", movie.get("play_time"));
        assertEquals("example-game-key", movie.get("Key"));
        // Status reports per movie are kept in arrival order; index 0 is the first one sent for
        // this upload.
        Map<String, String> status = server.statuses.get(movieId).get(0);
        assertEquals("1", status.get("gv_status"));
        assertEquals("[\"boss\"]", status.get("tags"));
        assertTrue(server.s3.keySet().stream().anyMatch(k -> k.startsWith("movies/") && k.endsWith("_game.mp4")));
        assertTrue(server.s3.containsKey("appdata/thumbnails/11/" + movieId + ".png"));
        assertEquals("will OPENREC", heard.get(0));
        assertTrue(heard.contains("progress OPENREC 99.0"));
        // The game video's progress is told at each rise of more than one point, in the band 49 to 99.
        long steps = heard.stream().filter(h -> h.startsWith("progress OPENREC "))
                .mapToDouble(h -> Double.parseDouble(h.substring("progress OPENREC ".length()))).filter(p -> p > 49 && p < 99).count();
        // With 15,000,000 bytes the game video gives at least 20 distinct values strictly between
        // 49 and 99.
        assertTrue("game video progress steps: " + steps, steps >= 20);
        assertEquals("finished OPENREC true", heard.get(heard.size() - 1));
        // The link is api_host_domain, then "movie/", the movie id, "_" and the movie's
        // reference_id.
        assertEquals(post.getString(R.string.api_host_domain) + "movie/" + movieId + "_" + movie.get("reference_id"), url);
    }

    @Test
    public void twoRecordingsEachUploadTheirOwnVideoTitleAndLength() throws Exception {
        for (int seconds : new int[]{5, 3}) {
            String recording = record(seconds * 1000);
            // The recording becomes a real MP4 of that many seconds, so the bytes read next are
            // what S3 must receive.
            writeMp4(recording, seconds);
            byte[] bytes = Files.readAllBytes(new File(recording).toPath());
            PostVideoActivity post = openPostScreen();
            ((EditText) post.findViewById(R.id.post_video_title)).setText("Run of " + seconds);
            post.findViewById(R.id.post_video_upload).performClick();
            // The terms are asked for only on the first upload; the second goes straight on after
            // the click.
            if (seconds == 5) {
                agree(post);
            }
            idle();
            // Cleared after the click's idle, so the last entry checked below belongs to this
            // upload alone.
            heard.clear();
            // The service is done with an upload before it takes the next.
            runService(AmazonS3NetworkService.class);
            assertEquals("finished OPENREC true", heard.get(heard.size() - 1));
            // The newest movie is taken as the one with the largest id, which assumes the server's
            // ids are integer strings that grow.
            String movieId = String.valueOf(server.movies.keySet().stream().mapToInt(Integer::parseInt).max().getAsInt());
            assertEquals("Run of " + seconds, server.movies.get(movieId).get("title"));
            assertEquals(String.valueOf(seconds), server.movies.get(movieId).get("play_time"));
            // Finds this movie's "_game.mp4" object by its "/<id>_" part and compares it byte for
            // byte with the file read before posting.
            assertArrayEquals(bytes, server.s3.entrySet().stream()
                    .filter(e -> e.getKey().contains("/" + movieId + "_") && e.getKey().endsWith("_game.mp4")).findFirst().get().getValue());
            // The next recording's start time, which names its files, is another second.
            Thread.sleep(1000);
        }
    }

    /**
     * Kept so a test can pause and resume the login screen after openSnsLogin returns.
     */
    private ActivityController<SnsAuthActivity> snsLogin;

    /** Opens the SNS login the toggle started, and waits for its login page. */
    private SnsAuthActivity openSnsLogin(PostVideoActivity post) throws Exception {
        // Idles first so the toggle's start of the login screen is queued before it is taken.
        idle();
        Intent intent = shadowOf(post).getNextStartedActivity();
        assertEquals(SnsAuthActivity.class.getName(), intent.getComponent().getClassName());
        snsLogin = Robolectric.buildActivity(SnsAuthActivity.class, intent).setup();
        SnsAuthActivity auth = snsLogin.get();
        WebView web = auth.findViewById(R.id.sns_auth_web_view);
        // Up to 100 idles until the WebView has been given a URL, which the test then fetches
        // itself.
        for (int i = 0; i < 100 && shadowOf(web).getLastLoadedUrl() == null; i++) {
            idle();
        }
        return auth;
    }

    /** Clicks the login page's link with this result; the WebView asks the SDK about where it leads, the callback. */
    private void clickLogin(SnsAuthActivity auth, String result) throws Exception {
        WebView web = auth.findViewById(R.id.sns_auth_web_view);
        String page;
        // Robolectric's WebView loads nothing, so the page is fetched over HTTP from the server
        // here.
        try (InputStream in = new URL(shadowOf(web).getLastLoadedUrl()).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Finds the href ending in "result=" plus the given value; the value goes into the pattern
        // as is, so it must have no regex characters, as "true" and "false" do.
        Matcher link = Pattern.compile("href=\"([^\"]*result=" + result + ")\"").matcher(page);
        assertTrue(link.find());
        HttpURLConnection click = (HttpURLConnection) new URL(link.group(1)).openConnection();
        // With redirects off, the server's redirect is not followed and its Location, the callback
        // URL, can be passed to the WebViewClient as the page would; the client must return true,
        // claiming it.
        click.setInstanceFollowRedirects(false);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, click.getHeaderField("Location")));
    }

    private void returnTo(PostVideoActivity post, Activity auth) {
        // The login screen must have finished itself; its result and data are handed to the post
        // screen by hand.
        assertTrue(auth.isFinishing());
        shadowOf(post).receiveResult(auth.getIntent(), shadowOf(auth).getResultCode(), shadowOf(auth).getResultIntent());
    }

    @Test
    public void linkedTwitterStaysOnOnTheNextPostScreenAndItsUploadCarriesTheFlag() throws Exception {
        record(5000);
        PostVideoActivity post = openPostScreen();
        CompoundButton twitter = post.findViewById(R.id.post_video_twitter_button);
        twitter.setChecked(true);
        SnsAuthActivity auth = openSnsLogin(post);
        clickLogin(auth, "true");
        returnTo(post, auth);
        // A true callback leaves the toggle on and marks Twitter as linked in LoginUserInfo.
        assertTrue(twitter.isChecked());
        assertTrue(LoginUserInfo.getInstance(post).isAuthTwitter());
        post.finish();

        // The next post screen asks the server which SNS the user has linked, and shows its answer.
        int asked = server.hits.get("/mobile_api/create_recxuser_2");
        post = openPostScreen();
        for (int i = 0; i < 50 && server.hits.get("/mobile_api/create_recxuser_2") == asked; i++) {
            idle();
        }
        idle();
        // The toggle is on only from the server's answer, as this is a new post screen.
        assertTrue(((CompoundButton) post.findViewById(R.id.post_video_twitter_button)).isChecked());
        post.findViewById(R.id.post_video_upload).performClick();
        agree(post);
        idle();
        runService(AmazonS3NetworkService.class);
        await("finished");
        Map<String, String> status = server.statuses.values().iterator().next().get(0);
        // The upload's first status report carries the Twitter flag as "1" and the unlinked
        // Facebook as "0".
        assertEquals("1", status.get("twitter_flg"));
        assertEquals("0", status.get("facebook_flg"));
    }

    @Test
    public void aFalseCallbackOrBackLeavesFacebookUnlinkedAndItsToggleOff() throws Exception {
        record(5000);
        PostVideoActivity post = openPostScreen();
        CompoundButton facebook = post.findViewById(R.id.post_video_facebook_button);
        facebook.setChecked(true);
        SnsAuthActivity auth = openSnsLogin(post);
        clickLogin(auth, "false");
        returnTo(post, auth);
        // A false callback turns the toggle back off.
        assertFalse(facebook.isChecked());

        facebook.setChecked(true);
        auth = openSnsLogin(post);
        // The user looks at another app during the login and comes back to the same page.
        String page = shadowOf((WebView) auth.findViewById(R.id.sns_auth_web_view)).getLastLoadedUrl();
        snsLogin.pause().resume();
        idle();
        assertEquals(page, shadowOf((WebView) auth.findViewById(R.id.sns_auth_web_view)).getLastLoadedUrl());
        // Back on the login screen ends it with a result that, like the false callback, leaves the
        // toggle off and Facebook unmarked in LoginUserInfo.
        auth.findViewById(R.id.action_bar_back_button).performClick();
        returnTo(post, auth);
        assertFalse(facebook.isChecked());
        assertFalse(LoginUserInfo.getInstance(post).isAuthFacebook());
    }

    /** Turns YouTube on, picks the device's Google account in Android's chooser, and uploads. */
    private PostVideoActivity uploadToYoutube() throws Exception {
        // An account of type "com.google" gives Android's chooser something to offer; the chooser
        // itself is never shown, so its result is fed back with KEY_ACCOUNT_NAME.
        shadowOf(AccountManager.get(game)).addAccount(new Account("player@example.com", "com.google"));
        record(5000);
        PostVideoActivity post = openPostScreen();
        ((EditText) post.findViewById(R.id.post_video_title)).setText("Boss fight");
        ((CompoundButton) post.findViewById(R.id.post_video_youtube_button)).setChecked(true);
        Intent chooser = shadowOf(post).getNextStartedActivity();
        shadowOf(post).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "player@example.com"));
        idle();
        post.findViewById(R.id.post_video_upload).performClick();
        agree(post);
        idle();
        runService(AmazonS3NetworkService.class);
        // The OPENREC upload finishes before the YouTube service is run, and that service is run
        // only afterwards.
        await("finished OPENREC");
        runService(YoutubeUploadService.class);
        await("finished YOUTUBE");
        return post;
    }

    private Map<String, String> awaitTpy(String movieId) throws InterruptedException {
        // Waits up to 100 idles for a second status report, then returns it; if none came, get(1)
        // throws.
        for (int i = 0; i < 100 && server.statuses.get(movieId).size() < 2; i++) {
            idle();
        }
        return server.statuses.get(movieId).get(1);
    }

    @Test
    public void youtubeGetsTheVideoUnderTheTitleAndTheServerItsId() throws Exception {
        uploadToYoutube();
        assertTrue(heard.contains("finished YOUTUBE true"));
        assertEquals(1, server.youtubeVideos.size());
        String videoId = server.youtubeVideos.keySet().iterator().next();
        // The YouTube metadata sent for the video holds the title typed on the post screen.
        assertTrue(server.youtubeVideos.get(videoId).contains("\"title\":\"Boss fight\""));
        // YouTube gets the same bytes as the "_game.mp4" object sent to S3.
        assertArrayEquals(server.s3.entrySet().stream().filter(e -> e.getKey().endsWith("_game.mp4")).findFirst().get().getValue(),
                server.youtubeBytes.get(videoId));
        String movieId = server.movies.keySet().iterator().next();
        Map<String, String> tpy = awaitTpy(movieId);
        assertEquals("notify_upload_status_tpy", tpy.get("request"));
        assertEquals(videoId, tpy.get("youtube_id"));
        // A successful YouTube upload is reported in the second status with its video id and
        // youtube_status "2".
        assertEquals("2", tpy.get("youtube_status"));
    }

    @Test
    public void aFailedYoutubeUploadIsReportedToTheGameAndTheServer() throws Exception {
        // YouTube now refuses the upload, so nothing is stored under youtubeVideos.
        server.youtubeAnswers = false;
        uploadToYoutube();
        assertTrue(heard.contains("finished YOUTUBE false"));
        String movieId = server.movies.keySet().iterator().next();
        // The failure is reported with youtube_status "3".
        assertEquals("3", awaitTpy(movieId).get("youtube_status"));
        assertTrue(server.youtubeVideos.isEmpty());
        // The server was told, and the failed upload's row stays for a retry.
        idle();
        UploadTargetsData row = DbManager.getInstance(game).getSelectedData(movieId);
        // The row keeps UPLOAD_RESULT_FAILED for YouTube and notify_upload_tpy_api_result 1.
        assertEquals(UploadTargetsData.UPLOAD_RESULT_FAILED, row.youtube_upload_result);
        assertEquals(1, row.notify_upload_tpy_api_result);
    }

    /** Turns Niconico on: its terms, then its login page, allowing the game. */
    private PostVideoActivity niconicoLogin() throws Exception {
        // Set before the toggle is turned on; the login page is reached only after the Niconico
        // terms are accepted by agree.
        Openrec.setNiconicoInfo("nico-client", "nico-secret");
        record(5000);
        PostVideoActivity post = openPostScreen();
        ((CompoundButton) post.findViewById(R.id.post_video_niconico_button)).setChecked(true);
        agree(post);
        idle();
        Intent login = shadowOf(post).getNextStartedActivity();
        AuthWebviewActivity auth = Robolectric.buildActivity(AuthWebviewActivity.class, login).setup().get();
        // The login WebView is the first child of the wrapper view, not a view with its own id.
        WebView web = (WebView) ((ViewGroup) auth.findViewById(R.id.wrapper)).getChildAt(0);
        String page;
        try (InputStream in = new URL(shadowOf(web).getLastLoadedUrl()).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The Allow link is the href right before ">Allow"; its redirect's Location goes to the
        // WebViewClient as in clickLogin.
        Matcher allow = Pattern.compile("href=\"([^\"]*)\">Allow").matcher(page);
        assertTrue(allow.find());
        HttpURLConnection click = (HttpURLConnection) new URL(allow.group(1)).openConnection();
        click.setInstanceFollowRedirects(false);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, click.getHeaderField("Location")));
        returnTo(post, auth);
        // Up to 100 idles for the upload button to turn on, which happens after the login result
        // is handled.
        for (int i = 0; i < 100 && !post.findViewById(R.id.post_video_upload).isEnabled(); i++) {
            idle();
        }
        ((EditText) post.findViewById(R.id.post_video_title)).setText("Speed run");
        ((EditText) post.findViewById(R.id.post_video_comment)).setText("no damage");
        post.findViewById(R.id.post_video_upload).performClick();
        // The upload asks again for the terms, now those for posting.
        agree(post);
        // Twenty idles, about 4 s, let the click's checks and the start of the S3 service run.
        for (int i = 0; i < 20; i++) {
            idle();
        }
        return post;
    }

    @Test
    public void aPremiumMemberUploadsToNiconico() throws Exception {
        niconicoLogin();
        runService(AmazonS3NetworkService.class);
        await("finished OPENREC");
        // peekNextStartedService looks without removing, so the Niconico start stays queued for
        // runService to take.
        for (int i = 0; i < 100 && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() == null; i++) {
            idle();
        }
        // The service is done with an upload, the server told, before it takes the next.
        runService(NiconicoUploadService.class);
        assertTrue(heard.contains("finished NICONICO true"));
        // A Niconico upload reports its progress up to 100.0.
        assertTrue(heard.contains("progress NICONICO 100.0"));
        // The first Niconico upload's form fields carry the title and comment typed on the post
        // screen.
        assertEquals("Speed run", server.nicoVideos.get(0).get("video.title"));
        assertEquals("no damage", server.nicoVideos.get(0).get("video.description"));
        String movieId = server.movies.keySet().iterator().next();
        // The Niconico result is reported in the second status with nico_status "2".
        assertEquals("2", awaitTpy(movieId).get("nico_status"));
    }

    @Test
    public void aGeneralMemberIsAlertedAndAnOverlongFileMustBeTrimmed() throws Exception {
        // With a general member, the login ends in the general-member alert, the toggle goes off
        // and no movie is created.
        server.nicoPremium = false;
        PostVideoActivity post = niconicoLogin();
        assertEquals(post.getString(R.string.post_video_attention_nico_general), alertShown(post));
        assertFalse(((CompoundButton) post.findViewById(R.id.post_video_niconico_button)).isChecked());
        assertTrue(server.movies.isEmpty());

        server.nicoPremium = true;
        try (RandomAccessFile video = new RandomAccessFile(MovieEditModel.getVideoPath(post), "rw")) {
            // The recording is made 100,000,001 bytes long; with a premium member, the click then
            // brings the trim alert instead of an upload.
            video.setLength(100000001L);
        }
        ((CompoundButton) post.findViewById(R.id.post_video_niconico_button)).setChecked(true);
        idle();
        // Enabled directly, so the click reaches the upload handler whatever state the alert left
        // the button in.
        post.findViewById(R.id.post_video_upload).setEnabled(true);
        post.findViewById(R.id.post_video_upload).performClick();
        for (int i = 0; i < 20; i++) {
            idle();
        }
        assertEquals(post.getString(R.string.post_video_attention_trim), alertShown(post));
        assertTrue(server.movies.isEmpty());
    }

    /** Writes a real MP4 of silent-length AAC frames, as the device's recorder would. */
    private static void writeMp4(String path, int seconds) throws Exception {
        // A temporary ADTS stream: each frame is a 7-byte header holding the frame length, 7 + 64
        // = 71, and 64 zero bytes.
        File adts = File.createTempFile("audio", ".aac");
        byte[] payload = new byte[64];
        int length = 7 + payload.length;
        try (FileOutputStream out = new FileOutputStream(adts)) {
            // The frame count uses integer division: 5 seconds give 220,500 / 1024 = 215 frames, 3
            // seconds 132,300 / 1024 = 129.
            for (int i = 0; i < seconds * 44100 / 1024; i++) {
                out.write(new byte[]{(byte) 0xFF, (byte) 0xF1, (byte) 0x50, (byte) (0x80 | (length >> 11)),
                        (byte) ((length >> 3) & 0xFF), (byte) (((length & 7) << 5) | 0x1F), (byte) 0xFC});
                out.write(payload);
            }
        }
        Movie movie = new Movie();
        // AACTrackImpl parses the ADTS frames into one track, and DefaultMp4Builder writes it as
        // MP4 over the file at path.
        movie.addTrack(new AACTrackImpl(new FileDataSourceImpl(adts)));
        try (FileOutputStream out = new FileOutputStream(path)) {
            new DefaultMp4Builder().build(movie).writeContainer(out.getChannel());
        }
    }

    /**
     * Sums the first track's sample durations in timescale units and turns them into milliseconds,
     * multiplying before dividing so integer division loses less: 88,200 units at a timescale of
     * 44,100 give 2000 ms.
     */
    private static long durationMs(String path) throws Exception {
        Movie movie = MovieCreator.build(path);
        Track track = movie.getTracks().get(0);
        long units = 0;
        for (long duration : track.getSampleDurations()) {
            units += duration;
        }
        return units * 1000 / track.getTrackMetaData().getTimescale();
    }

    /**
     * Kept so a test can pause the edit screen after openEditScreen returns.
     */
    private ActivityController<OpenrecActivity> editScreen;

    /** Opens the edit screen from the post screen's thumbnail; the device's player prepares the video. */
    private OpenrecActivity openEditScreen(PostVideoActivity post) throws Exception {
        post.findViewById(R.id.post_video_thumbnail).performClick();
        Intent intent = shadowOf(post).getNextStartedActivity();
        editScreen = Robolectric.buildActivity(OpenrecActivity.class, intent);
        // Set before setup runs onCreate, so the edit screen starts in the post screen's
        // orientation.
        editScreen.get().setRequestedOrientation(post.getRequestedOrientation());
        OpenrecActivity edit = editScreen.setup().get();
        idle();
        DataSource source = DataSource.toDataSource("prepared-recording");
        // The shadow player prepares only sources registered with media info: 5000 ms long, with
        // no preparation delay.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(5000, 0));
        android.media.MediaPlayer player = new android.media.MediaPlayer();
        player.setDataSource("prepared-recording");
        player.prepare();
        VideoView video = edit.findViewById(R.id.edit_video_video);
        // Handing the prepared player to the VideoView's listener stands for the recording
        // becoming ready, which sets the slider's range to 0 to 5000.
        shadowOf(video).getOnPreparedListener().onPrepared(player);
        // The user plays and stops the video before the slider's surface is created: the slider hears the position.
        edit.findViewById(R.id.edit_video_start_stop_button).performClick();
        idle();
        edit.findViewById(R.id.edit_video_start_stop_button).performClick();
        idle();
        VideoRangeSliderView slider = edit.findViewById(R.id.edit_video_video_range_slider);
        // There is no real surface, so the slider's surface callbacks are called by hand, at 500
        // by 48 pixels.
        slider.surfaceCreated(slider.getHolder());
        slider.surfaceChanged(slider.getHolder(), 0, 500, 48);
        return edit;
    }

    /** Drags the range's left end from the start to x. */
    private static void dragStart(OpenrecActivity edit, float x) {
        VideoRangeSliderView slider = edit.findViewById(R.id.edit_video_video_range_slider);
        // Down at x 2, near the left end where the start handle sits, then a move and an up at x,
        // 10 ms apart.
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 2, 2, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, 2, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x, 2, 0));
    }

    private void finishEditing(PostVideoActivity post, OpenrecActivity edit, String awaitedFile) throws Exception {
        edit.findViewById(R.id.edit_video_complete_button).performClick();
        // Up to 100 idles until the screen is finishing and, if a file is named, that file exists;
        // the result then goes to the post screen with no data.
        for (int i = 0; i < 100 && !(edit.isFinishing() && (awaitedFile == null || new File(awaitedFile).exists())); i++) {
            idle();
        }
        assertTrue(edit.isFinishing());
        shadowOf(post).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), null);
    }

    @Test
    public void trimmingCutsTheGameClipToTheRangeAndTheUploadSendsIt() throws Exception {
        String recording = record(5000);
        writeMp4(recording, 5);
        PostVideoActivity post = openPostScreen();
        OpenrecActivity edit = openEditScreen(post);
        VideoRangeSliderView slider = edit.findViewById(R.id.edit_video_video_range_slider);
        assertEquals(0, slider.getStart());
        assertEquals(5000, slider.getEnd());
        // Dragging the start to x 200 of the 500-pixel slider cuts the clip's beginning; its
        // length is checked below.
        dragStart(edit, 200);
        String game = MovieEditModel.getGameOutputFilePath(post);
        finishEditing(post, edit, game);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        // sCanPostVideo is static; the loop waits up to 100 idles for the post screen to allow
        // posting after the edit.
        for (int i = 0; i < 100 && !PostVideoActivity.sCanPostVideo; i++) {
            idle();
        }
        long trimmed = durationMs(game);
        // The trimmed 5-second clip must come out between 2 and 4 seconds long.
        assertTrue("trimmed to " + trimmed, trimmed > 2000 && trimmed < 4000);
        // The trimmed file's path is kept under "openrec_game_movie_path".
        assertEquals(game, post.getSharedPreferences("db_openrec", 0).getString("openrec_game_movie_path", null));
        byte[] trimmedBytes = Files.readAllBytes(new File(game).toPath());
        // The trimmed file gets its own duration and frame, so the upload reads them from the new
        // file.
        describeVideo(game, (int) trimmed);

        post.findViewById(R.id.post_video_upload).performClick();
        agree(post);
        idle();
        runService(AmazonS3NetworkService.class);
        await("finished");
        byte[] sent = server.s3.entrySet().stream().filter(e -> e.getKey().endsWith("_game.mp4")).findFirst().get().getValue();
        // S3 receives the trimmed bytes, not the original recording's.
        assertArrayEquals(trimmedBytes, sent);
    }

    @Test
    public void postPressedWhileTheTrimRunsUploadsTheTrimmedClipOnceItEnds() throws Exception {
        writeMp4(record(5000), 5);
        PostVideoActivity post = openPostScreen();
        OpenrecActivity edit = openEditScreen(post);
        dragStart(edit, 200);
        // The edit screen's background work is held, so the trim is still running when post is pressed.
        List<Runnable> held = new ArrayList<>();
        // AsyncTask work is queued in held instead of being run; the complete click is expected to
        // queue two tasks, the second being the trim.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        edit.findViewById(R.id.edit_video_complete_button).performClick();
        // The first task is run at once; the trim is kept, and the executor is restored by passing
        // null.
        held.remove(0).run();
        Runnable trim = held.remove(0);
        ShadowPausedAsyncTask.overrideExecutor(null);
        idle();
        shadowOf(post).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), null);
        post.findViewById(R.id.post_video_upload).performClick();
        agree(post);
        idle();
        // As Android runs it: onHandleIntent on the service's own thread, and the service ends once that returns.
        Intent intent = nextStarted(AmazonS3NetworkService.class);
        IntentServiceController<AmazonS3NetworkService> service = Robolectric.buildIntentService(AmazonS3NetworkService.class, intent).create();
        Thread handler = new Thread(() -> service.get().onHandleIntent(intent));
        handler.start();
        // The service gets one second; it is destroyed only if onHandleIntent has returned, as
        // Android would end it.
        handler.join(1000);
        if (!handler.isAlive()) {
            service.destroy();
        }
        // The trim runs only now, after the upload was started, and await gives the upload time to
        // send the trimmed clip.
        trim.run();
        await("finished");

        assertTrue(heard.contains("finished OPENREC true"));
        String movieId = server.movies.keySet().iterator().next();
        assertEquals("1", server.statuses.get(movieId).get(0).get("gv_status"));
        File sent = File.createTempFile("sent", ".mp4");
        Files.write(sent.toPath(), server.s3.entrySet().stream().filter(e -> e.getKey().endsWith("_game.mp4")).findFirst().get().getValue());
        long sentMs = durationMs(sent.getPath());
        // The sent clip's 2 to 4 seconds show that the upload used the trimmed file even though
        // post was pressed before the trim ended.
        assertTrue("sent " + sentMs, sentMs > 2000 && sentMs < 4000);
    }

    /**
     * Records commentary of this type in two takes, paused and resumed between them; the
     * microphone or camera writes each take to the file it is given. Returns the joined file.
     */
    private String recordCommentary(int button, MovieEditModel.RecType type, String savedUnder) throws Exception {
        writeMp4(record(5000), 5);
        PostVideoActivity post = openPostScreen();
        OpenrecActivity edit = openEditScreen(post);
        edit.findViewById(button).performClick();
        // Five seconds of looper time run the countdown before the take begins.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        String commentary = MovieEditModel.getOutputFilePath(post, type);
        // The recorders write nothing here, so the takes are written by hand, named from the
        // output path with "-0" and "-1": 2 seconds, then 1 after the pause and resume.
        writeMp4(commentary.replace(".mp4", "-0.mp4"), 2);
        edit.findViewById(R.id.edit_video_rec_pause_resume_button).performClick();
        edit.findViewById(R.id.edit_video_rec_pause_resume_button).performClick();
        writeMp4(commentary.replace(".mp4", "-1.mp4"), 1);
        edit.findViewById(R.id.edit_video_rec_complete_button).performClick();
        idle();
        // The joined file is kept under savedUnder before the edit is completed.
        assertEquals(commentary, post.getSharedPreferences("db_openrec", 0).getString(savedUnder, null));
        finishEditing(post, edit, null);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        return commentary;
    }

    @Test
    public void leavingTheEditScreenDuringTheCountdownCallsTheTakeOff() throws Exception {
        writeMp4(record(5000), 5);
        OpenrecActivity edit = openEditScreen(openPostScreen());
        // The voice button starts the countdown, and the screen is paused while it runs.
        edit.findViewById(R.id.edit_video_voice_button).performClick();
        editScreen.pause();
        shadowOf(Looper.getMainLooper()).idle();
        // Pausing removed the countdown fragment.
        assertTrue(edit.getFragmentManager().getFragments().stream().noneMatch(f -> f instanceof CountDownFragment));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Even after the countdown's five seconds pass, the recording notice is not shown, so no
        // take began.
        assertNotEquals(View.VISIBLE, edit.findViewById(R.id.edit_video_rec_notice).getVisibility());
    }

    @Test
    public void voiceCommentaryPausedAndResumedIsJoinedAndKept() throws Exception {
        long joined = durationMs(recordCommentary(R.id.edit_video_voice_button, MovieEditModel.RecType.VOICE, "openrec_voice_data_path"));
        // Takes of 2 and 1 seconds join to between 2.5 and 3.5 seconds.
        assertTrue("joined " + joined, joined > 2500 && joined < 3500);
    }

    @Test
    public void faceCameraCommentaryPausedAndResumedIsJoinedAndKept() throws Exception {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // A front-facing camera at id 0 gives the face-camera recording a camera to open.
        ShadowCamera.addCameraInfo(0, front);
        long joined = durationMs(recordCommentary(R.id.edit_video_movie_button, MovieEditModel.RecType.MOVIE, "openrec_facecam_movie_path"));
        assertTrue("joined " + joined, joined > 2500 && joined < 3500);
    }

    @Test
    public void leavingTheRangeAloneCancelsAndAVideoThatWontPlayGivesTheAlert() throws Exception {
        String recording = record(5000);
        writeMp4(recording, 5);
        byte[] original = Files.readAllBytes(new File(recording).toPath());
        PostVideoActivity post = openPostScreen();
        OpenrecActivity edit = openEditScreen(post);
        finishEditing(post, edit, null);
        // Completing without moving the range cancels: the recording is untouched and no game
        // movie path is stored.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());
        assertArrayEquals(original, Files.readAllBytes(new File(recording).toPath()));
        assertNull(post.getSharedPreferences("db_openrec", 0).getString("openrec_game_movie_path", null));

        post.findViewById(R.id.post_video_thumbnail).performClick();
        Intent intent = shadowOf(post).getNextStartedActivity();
        ActivityController<OpenrecActivity> controller = Robolectric.buildActivity(OpenrecActivity.class, intent);
        controller.get().setRequestedOrientation(post.getRequestedOrientation());
        OpenrecActivity broken = controller.setup().get();
        VideoView video = broken.findViewById(R.id.edit_video_video);
        // The VideoView's error listener is called twice with what 1 and extra 0, and the
        // invalid-video alert follows.
        shadowOf(video).getOnErrorListener().onError(new android.media.MediaPlayer(), 1, 0);
        shadowOf(video).getOnErrorListener().onError(new android.media.MediaPlayer(), 1, 0);
        idle();
        assertEquals(broken.getString(R.string.edit_video_invalid_start_video), alertShown(broken));
    }

    private static NetworkInfo wifi() {
        // A connected Wi-Fi NetworkInfo with subtype 0, marked available.
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED);
    }

    private String alertShown(Activity activity) {
        // Reads the message of the dialog fragment tagged "alert_dialog"; if no such dialog is
        // shown, this throws.
        return ((TextView) activity.getFragmentManager().findFragmentByTag("alert_dialog").getView()
                .findViewById(R.id.alert_dialog_message)).getText().toString();
    }

    @Test
    public void theHelpButtonOpensTheHelpPage() throws Exception {
        record(5000);
        PostVideoActivity post = openPostScreen();
        post.findViewById(R.id.sns_help_button).performClick();
        idle();
        WebView help = post.getFragmentManager().findFragmentByTag("alert_dialog").getView().findViewById(R.id.web_view_help);
        for (int i = 0; i < 50 && shadowOf(help).getLastLoadedUrl() == null; i++) {
            idle();
        }
        // The help dialog's WebView is pointed at api_host plus "help/contents", and the server's
        // page there has the Help heading.
        assertEquals(post.getString(R.string.api_host) + "help/contents", shadowOf(help).getLastLoadedUrl());
        try (InputStream page = new URL(shadowOf(help).getLastLoadedUrl()).openStream()) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("<h1>Help</h1>"));
        }
    }

    @Test
    public void aMissingRecordingGivesTheLoadAlert() throws Exception {
        // The recording is deleted after its path and metadata are set, so the post screen finds
        // no file to load.
        new File(record(5000)).delete();
        PostVideoActivity post = openPostScreen();
        idle();
        assertEquals(post.getString(R.string.post_video_attention_disable_load_video), alertShown(post));
    }

    @Test
    public void noNetworkAndAnOverlongVideoEachGiveTheirAlert() throws Exception {
        // The agreement flag is stored up front, so the upload click goes straight to its checks
        // without the terms screen.
        game.getSharedPreferences("db_openrec", 0).edit().putBoolean("agreement", true).commit();
        // 1,801,000 ms is one second over 30 minutes.
        record(1801000);
        PostVideoActivity post = openPostScreen();
        ConnectivityManager connectivity = (ConnectivityManager) post.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the first click gives the unconnected alert.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        post.findViewById(R.id.post_video_upload).performClick();
        idle();
        assertEquals(post.getString(R.string.post_video_attention_network_unconnected), alertShown(post));

        shadowOf(connectivity).setActiveNetworkInfo(wifi());
        // The button is enabled directly before the second click; with Wi-Fi back, the length
        // check gives its alert and no movie is created.
        post.findViewById(R.id.post_video_upload).setEnabled(true);
        post.findViewById(R.id.post_video_upload).performClick();
        idle();
        assertEquals(post.getString(R.string.post_video_attention_video_length_over_30min), alertShown(post));
        assertTrue(server.movies.isEmpty());
    }

    @Test
    public void aFailedUploadIsSentAgainOnRetry() throws Exception {
        // S3 refuses, so the first upload ends with "finished OPENREC false" and its row is marked
        // FAILED.
        server.s3Answers = false;
        post();
        assertEquals("finished OPENREC false", heard.get(heard.size() - 1));
        String movieId = server.movies.keySet().iterator().next();
        DbManager db = DbManager.getInstance(game);
        assertEquals(UploadTargetsData.UPLOAD_RESULT_FAILED, db.getSelectedData(movieId).result_video);

        server.s3Answers = true;
        // The files reach S3, but the server can't be told: the row stays for the next retry.
        server.statusAnswers = false;
        retry();
        assertEquals(UploadTargetsData.UPLOAD_RESULT_SUCCESSES, db.getSelectedData(movieId).result_video);
        server.statusAnswers = true;
        // Once the status is accepted, the retry sends it with gv_status "1", reaches 100.0 and
        // deletes the row.
        retry();
        assertTrue(server.s3.keySet().stream().anyMatch(k -> k.startsWith("movies/") && k.endsWith("_game.mp4")));
        assertTrue(server.s3.containsKey("appdata/thumbnails/11/" + movieId + ".png"));
        assertEquals("1", server.statuses.get(movieId).get(0).get("gv_status"));
        assertTrue(heard.contains("progress OPENREC 100.0"));
        assertNull(db.getSelectedData(movieId));
    }

    @Test
    public void retryReportsAndRemovesRowsPastTheLimitOrWithoutAFileAndWaitsForANetwork() throws Exception {
        server.s3Answers = false;
        post();
        String movieId = server.movies.keySet().iterator().next();
        DbManager db = DbManager.getInstance(game);
        server.s3Answers = true;
        ConnectivityManager connectivity = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a network, the retry leaves the row in place.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        retry();
        assertNotNull(db.getSelectedData(movieId));

        shadowOf(connectivity).setActiveNetworkInfo(wifi());
        UploadTargetsData row = db.getSelectedData(movieId);
        // This row is set to the retry limit, and a copy of it is inserted under movie id "99"
        // with a file prefix "gone" that names no file and a count of 0.
        row.retry_count = UploadTargetsData.MAX_RETRY_COUNT;
        db.updateUploadTargets(row);
        UploadTargetsData noFile = db.getSelectedData(movieId);
        noFile.movie_id = "99";
        noFile.file_name_prefix = "gone";
        noFile.retry_count = 0;
        db.insertUploadTargets(noFile);
        // This retry removes both rows, reports gv_status "0" for the row at the limit and sends a
        // status for "99", and S3 stays empty.
        retry();
        assertNull(db.getSelectedData(movieId));
        assertNull(db.getSelectedData("99"));
        assertEquals("0", server.statuses.get(movieId).get(0).get("gv_status"));
        assertNotNull(server.statuses.get("99"));
        assertTrue(server.s3.isEmpty());
    }
}
