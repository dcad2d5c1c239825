/*
 * Sends the app's HTTP requests to its API host and to the OAuth and upload endpoints in
 * NiconicoConstants, and holds the preference, cookie, file and reflection helpers those requests
 * use. Most API methods follow one path: build an HttpPost or HttpGet with getAdditionalHeader,
 * create a fresh DefaultHttpClient, copy WebView cookies in with setCookies, set the cached user
 * agent, and run it with a handler that turns an unexpected status into IOException. After that
 * they check the JSON status against REQUEST_SUCCESS_STATUS, copy cookies back with saveCookies,
 * and wrap IOException or JSONException in NetworkException. State shared between calls lives in
 * the "db_openrec" preferences, the WebView CookieManager, and the static sUserAgent and
 * recx_csrf_cookie fields. The request methods block on the network; niconicoAuth is the one that
 * moves its own work onto an AsyncTask.
 */
package jp.co.dalrizo.openrec.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.dalrizo.openrec.R;
import jp.co.dalrizo.openrec.VideoType;
import jp.co.dalrizo.openrec.model.Data;
import jp.co.dalrizo.openrec.model.LoginUserInfo;
import jp.co.dalrizo.openrec.model.MoviePlay;
import jp.co.dalrizo.openrec.service.AmazonS3NetworkService;
import jp.co.dalrizo.openrec.service.NiconicoUploadService;

import org.apache.http.Consts;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * サーバ通信のリクエストを行うユーティリティ
 */
public class RequestUtils {

	/**
	 * Sort order for allVideo. Its string goes out as the "type" form field, so BEST sends "best"
	 * and COOL sends "cool".
	 */
	public enum SelectedType {

		BEST("best"),
		NEW("new"),
		COOL("cool");

        private String value;

        SelectedType(String value) {
        	this.value = value;
        }

        /**
         * Private, yet allVideo can call it, because an enclosing class may use the private
         * members of its nested types.
         */
        private String toValue() {
        	return value;
        }
	}

    /**
     * These keys serve two roles. They are keys in the "db_openrec" preferences, and nickname,
     * level and player_id are also the form field names that registerUser posts.
     */
    private static final String PROPERTY_NICKNAME = "nickname";
    private static final String PROPERTY_LEVEL = "level";
    private static final String PROPERTY_PLAYER_ID = "player_id";
    private static final String PROPERTY_MODEL_RESET = "reset";
    /**
     * Value of the JSON "status" field that means success. Every check reads it with optInt, which
     * gives 0 when the field is missing, so a body with no "status" at all also passes as success.
     */
    public static final int REQUEST_SUCCESS_STATUS = 0;
    public static final String NOTIFY_UPLOAD_STATUS_TPY_SUCCESS = "2";
    public static final String NOTIFY_UPLOAD_STATUS_TPY_FAILED = "3";
    /**
     * User agent shared by every client built here. setUserAgent fills it through prepare on first
     * use, and nothing clears it afterwards.
     */
    private static String sUserAgent;

    private static final String TAG = RequestUtils.class.getSimpleName();

    /**
     * The one checked exception the request methods throw. The two-argument constructor keeps the
     * IOException, JSONException or XmlPullParserException as the cause, so the original stack
     * trace survives.
     */
    public static class NetworkException extends Exception{
		public NetworkException(String detailMessage) {
			super(detailMessage);
		}
		public NetworkException(String detailMessage, Exception e) {
			super(detailMessage, e);
		}
    }


    /**
     * Only static members, so no instance is ever made.
     */
    private RequestUtils() {
    }

    /**
     * OpenRec.tvアプリ共通の付加ヘッダーを取得する
     * @param context
     * @return ヘッダー
     */
    public static Header[] getAdditionalHeader(Context context) {
    	// LoginUserInfo supplies the uuid and user token. The key comes from the "db_openrec"
    	// preferences, and getAppKey returns null there until setAppKey has stored a value.
    	LoginUserInfo userInfo = LoginUserInfo.getInstance(context.getApplicationContext());
    	String uuid = userInfo.getUuid();
    	String openrecAppKey = getAppKey(context);
    	String userToken = userInfo.getUserToken();

    	List<Header> headerList = new ArrayList<Header>();
    	headerList.add(new BasicHeader("Uuid", uuid));
    	headerList.add(new BasicHeader("Key", openrecAppKey));
    	headerList.add(new BasicHeader("sdk-ver", ExternalCall.getVersion(context)));
    	// Token and Random are added only when a user token exists. Each call draws 20 fresh
    	// uppercase letters, for example "QWERTYUIOPASDFGHJKLZ". Token is the 40-character
    	// lowercase hex SHA-1 of those letters followed by the user token, so the user token
    	// itself is never sent.
    	if (userToken != null) {
        	String random = randomString(20);
        	String token = sha1(random + userToken);
        	headerList.add(new BasicHeader("Token", token));
        	headerList.add(new BasicHeader("Random", random));
    	}

    	// Passing a zero-length array lets toArray allocate one of the right size: three headers
    	// without a user token, five with one.
    	return headerList.toArray(new Header[0]);
    }

    /**
     * Posts share_type with the app headers and succeeds only through a 302. In that case cookies
     * are saved and the Location value is returned; any other status ends in IOException.
     */
    public static String requestSns(Context context, String endPoint, final String sharetype) throws IOException {
    	HttpPost post = new HttpPost(endPoint);
        Header[] headers = getAdditionalHeader(context);
        post.setHeaders(headers);

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("share_type", sharetype));
    	post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

    	DefaultHttpClient httpClient = new DefaultHttpClient();
    	setCookies(context, httpClient);
    	setUserAgent(httpClient, context);
        // With redirects switched off, the 302 reaches handleResponse instead of being followed,
        // and that is what lets its Location header be read.
        httpClient.setRedirectHandler(new DefaultRedirectHandler() {
			@Override
			public boolean isRedirectRequested(HttpResponse response, HttpContext context) {
				// リダイレクトに自動でついていかないようにする
				return false;
			};
		});

        return httpClient.execute(post, new ResponseHandler<String>() {
			@Override
			public String handleResponse(HttpResponse response) throws IOException {
				// Only 302 counts as success. A 301, 303 or 200 all fall through to the error
				// branch.
				if(response.getStatusLine().getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY) {
					saveCookies(context, httpClient);
					return response.getFirstHeader("Location").getValue();
				} else {
					// The body is read first so the IOException message can carry the server's
					// error_message when the body is JSON with a non-zero status. If the body
					// isn't JSON, the raw text is used; the parse error is printed and ignored.
					String responseStr = EntityUtils.toString(response.getEntity(), "UTF-8");

			        try {
						JSONObject json = new JSONObject(responseStr);
						if (json.getInt("status") != REQUEST_SUCCESS_STATUS) {
							responseStr = json.getString("error_message");
						}
					} catch (JSONException e) {
			            e.printStackTrace();
					}

					LogUtils.LOGD(TAG, "response string = " + responseStr);

					throw new IOException("response string = " + responseStr);
				}
			}
		});
    }


    /**
     * ユーザーを登録する
     * @return JSONObject形式のレスポンス
     * @throws NetworkException
     */
    public static JSONObject registerUser(final Context context, String uuid) throws NetworkException {
    	// Builds its own header set instead of calling getAdditionalHeader. Uuid is sent only when
    	// not null, Key always, and the OS version and SDK version string go along with them.
    	String requestUri = context.getString(R.string.api_host) + "mobile_api/create_recxuser_2";
    	HttpPost post = new HttpPost(requestUri);

    	if (uuid != null) {
    		post.addHeader("Uuid", uuid);
    	}

    	post.addHeader("Key", getAppKey(context));

    	int osVersion = DeviceUtil.getOsVersion();
        post.addHeader("Os-version", Integer.toString(osVersion));
        post.addHeader("Sdk-version", context.getString(R.string.sdk_version));

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // All three form values come from preferences. Nickname and player_id are null when they
        // were never saved, and level defaults to -1.
        params.add(new BasicNameValuePair(PROPERTY_NICKNAME, getPrefNickname(context)));
        params.add(new BasicNameValuePair(PROPERTY_LEVEL, Integer.toString(getPrefLevel(context))));
        params.add(new BasicNameValuePair(PROPERTY_PLAYER_ID, getPrePlayerId(context)));
        try {
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

        DefaultHttpClient httpClient = new DefaultHttpClient();
        setCookies(context, httpClient);
    	setUserAgent(httpClient, context);

        try {
            String response = httpClient.execute(post, new ResponseHandler<String>() {
                @Override
                public String handleResponse(HttpResponse response) throws IOException {
                    int statusCode = response.getStatusLine().getStatusCode();
                    if (statusCode != HttpStatus.SC_OK) {
                        throw new IOException("bad response status. statusCode = " + statusCode);
                    }
                    return EntityUtils.toString(response.getEntity(), "UTF-8");
                }
            });

        	JSONObject json = new JSONObject(response);
            LogUtils.LOGD(TAG, "response = " + json);
	        // This is a second check on top of the 200 test in the handler. A 200 whose JSON
	        // status isn't 0 still fails, carrying the server's error_message.
	        if (json.optInt("status") != REQUEST_SUCCESS_STATUS) {
	        	throw new IOException(json.optString("error_message"));
	        }

	        // A body without a "data" object returns null rather than failing, so callers must
	        // allow a null result even after a successful registration.
	        JSONObject ret = null;
	        try {
	        	ret = json.getJSONObject("data");
			} catch (JSONException e) {
				// レスポンスにdataが含まれていない場合
			}
	        // Cookies are written back to the WebView store only after the status check passed, so
	        // a rejected registration leaves them untouched.
	        saveCookies(context, httpClient);

	        return ret;
		} catch (IOException e) {
            // Both transport errors and JSON errors reach the caller as NetworkException with the
            // original exception as the cause.
            throw new NetworkException(e.getMessage(), e);
		} catch (JSONException e) {
            throw new NetworkException(e.getMessage(), e);
		}
    }

    /**
     * 動画を登録する
     * @param context Context
     * @param entity EntityS3
     * @return EntityS3 (レスポンス結果を含む)
     * @throws NetworkException
     */
    public static AmazonS3NetworkService.EntityS3 addMovieInfo(final Context context, final AmazonS3NetworkService.EntityS3 entity) throws NetworkException {
    	// Registers the recorded movie's details with the API host. The server-assigned ids are
    	// written into the same entity object, and that object is returned.
    	String requestUri = context.getString(R.string.api_host) + "mobile_api/add_movie_info_v4";
    	HttpPost post = new HttpPost(requestUri);
    	Header[] headers = getAdditionalHeader(context);
    	post.setHeaders(headers);

    	MultipartEntityBuilder mb = MultipartEntityBuilder.create();
    	// UTF-8指定でEntityを生成しないと日本語を含むパラメータを送れない
    	mb.addTextBody("title", (entity.gameTitle == null ? "" : entity.gameTitle), ContentType.create("text/plain", Consts.UTF_8));
    	mb.addTextBody("introduction", (entity.comment == null ? "" : entity.comment), ContentType.create("text/plain", Consts.UTF_8));
    	mb.addTextBody("play_time", entity.videoDuration, ContentType.create("text/plain", Consts.UTF_8));
    	// Each share flag goes out as "1" when chosen and "4" otherwise. movie_type is always "0".
    	mb.addTextBody("share_to_youtube", entity.isShareToYoutube ? "1" : "4", ContentType.create("text/plain", Consts.UTF_8));
    	mb.addTextBody("share_to_nico", entity.isShareToNiconico ? "1" : "4", ContentType.create("text/plain", Consts.UTF_8));
        mb.addTextBody("movie_type", "0", ContentType.create("text/plain", Consts.UTF_8));
    	mb.addTextBody("width", entity.gameVideoWidth, ContentType.create("text/plain", Consts.UTF_8));
    	mb.addTextBody("height", entity.gameVideoHeight, ContentType.create("text/plain", Consts.UTF_8));
        mb.addTextBody("level", entity.level, ContentType.create("text/plain", Consts.UTF_8));
        mb.addTextBody("score", entity.score, ContentType.create("text/plain", Consts.UTF_8));

        mb.addTextBody("meta_data", entity.metaData, ContentType.create("text/plain", Consts.UTF_8));

        // The two face camera size fields are added only when a path was saved under this
        // preference key, for example through savePath. A null lookup leaves both fields out.
        String faceMoviePath = getFilePath("openrec_facecam_movie_path", context);
        if (faceMoviePath != null) {
        	mb.addTextBody("facecam_width", entity.faceVideoWidth, ContentType.create("text/plain", Consts.UTF_8));
        	mb.addTextBody("facecam_height", entity.faceVideoHeight, ContentType.create("text/plain", Consts.UTF_8));
        }
    	post.setEntity(mb.build());

        DefaultHttpClient httpClient = new DefaultHttpClient();
        setCookies(context, httpClient);
    	setUserAgent(httpClient, context);

        try {
	        String response = httpClient.execute(post, new ResponseHandler<String>() {
	            @Override
	            public String handleResponse(HttpResponse response) throws IOException {
	                int statusCode = response.getStatusLine().getStatusCode();
	                if (statusCode != HttpStatus.SC_OK) {
	                    throw new IOException("bad response status. statusCode = " + statusCode);
	                }
	                return EntityUtils.toString(response.getEntity());
	            }
	        });

	        JSONObject jsonObject = new JSONObject(response);
	        LogUtils.LOGD(TAG, "response = " + jsonObject);

	        if (jsonObject.optInt("status") != REQUEST_SUCCESS_STATUS) {
	        	throw new IOException(jsonObject.optString("error_message"));
	        }

	        // getJSONObject and getString throw JSONException when "data" or any of the three ids
	        // is absent. Because the fields are assigned in order, a missing game_title leaves
	        // movieId already updated on the entity when NetworkException is thrown.
	        jsonObject = jsonObject.getJSONObject("data");

	        entity.movieId = jsonObject.getString("movie_id");
	        entity.gameTitle = jsonObject.getString("game_title");
            entity.reference_id = jsonObject.getString("reference_id");

	        saveCookies(context, httpClient);

	        // After the server has accepted the movie, asks the host class to clear its metadata
	        // by reflection; any failure there is swallowed in invokeMethod.
	        clearMetadata();

	        return entity;
        } catch (IOException e) {
            throw new NetworkException(e.getMessage(), e);
        } catch (JSONException je) {
        	throw new NetworkException(je.getMessage(), je);
        }
    }

    /**
     * 動画リストを取得
     * @param context Context
     * @param sort
     * @return Data
     * @throws NetworkException
     */
    public static Data allVideo(final Context context, final SelectedType sort, final int lastListId) throws NetworkException {
    	// Fetches one page of the movie list. The sort's string and lastListId are posted as form
    	// fields, and lastListId is written as decimal text.
    	String requestUri = context.getString(R.string.api_host) + "mobile_api/all_video";
    	HttpPost post = new HttpPost(requestUri);
    	Header[] headers = getAdditionalHeader(context);
    	post.setHeaders(headers);

    	List<NameValuePair> params = new ArrayList<NameValuePair>();
    	params.add(new BasicNameValuePair("type", sort.toValue()));
    	params.add(new BasicNameValuePair("last_list_id", Integer.toString(lastListId)));
        try {
        	post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // Unlike the other methods, an encoding failure here is rethrown unchecked instead of
            // printed, so no request goes out without a body.
            throw new RuntimeException(e.getMessage(), e);
		}

        DefaultHttpClient httpClient = new DefaultHttpClient();
        setCookies(context, httpClient);
    	setUserAgent(httpClient, context);

        try {
	        String response = httpClient.execute(post, new ResponseHandler<String>() {
	            @Override
	            public String handleResponse(HttpResponse response) throws IOException {
	                int statusCode = response.getStatusLine().getStatusCode();
	                if (statusCode != HttpStatus.SC_OK) {
	                    throw new IOException("bad response status. statusCode = " + statusCode);
	                }
	                return EntityUtils.toString(response.getEntity());
	            }
	        });

	        JSONObject jsonObject = new JSONObject(response);
	        LogUtils.LOGD(TAG, "response = " + jsonObject);

	        if (jsonObject.optInt("status") != REQUEST_SUCCESS_STATUS) {
	        	throw new IOException(jsonObject.optString("error_message"));
	        }

	        saveCookies(context, httpClient);

	        // optJSONObject gives null for a missing or non-object "data", and the method then
	        // returns null. The Gson naming policy maps underscored JSON names to camel-case
	        // fields, so "movie_id" fills a field named movieId.
	        jsonObject = jsonObject.optJSONObject("data");
	        return jsonObject == null ? null : new GsonBuilder()
	        								.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
	        								.create()
	        								.fromJson(jsonObject.toString(), Data.class);
        } catch (IOException e) {
            throw new NetworkException(e.getMessage(), e);
        } catch (JSONException je) {
        	throw new NetworkException(je.getMessage(), je);
        }
    }

    /**
     * 指定した動画の再生情報を取得
     * @param movieId 動画Id
     * @return MoviePlay
     * @throws NetworkException
     */
    public static MoviePlay moviePlay(final Context context, final String movieId) throws NetworkException {
    	// GET request with movieId appended to the path as given, without encoding. For id "123"
    	// the request goes to the api_host URL plus "mobile_api/android_movie_play/123", with no
    	// body.
    	String requestUri = context.getString(R.string.api_host) + "mobile_api/android_movie_play/" + movieId;
    	HttpGet post = new HttpGet(requestUri);
    	Header[] headers = getAdditionalHeader(context);
    	post.setHeaders(headers);

        DefaultHttpClient httpClient = new DefaultHttpClient();
        setCookies(context, httpClient);
    	setUserAgent(httpClient, context);

        try {
	        String response = httpClient.execute(post, new ResponseHandler<String>() {
	            @Override
	            public String handleResponse(HttpResponse response) throws IOException {
	                int statusCode = response.getStatusLine().getStatusCode();
	                if (statusCode != HttpStatus.SC_OK) {
	                    throw new IOException("bad response status. statusCode = " + statusCode);
	                }
	                return EntityUtils.toString(response.getEntity());
	            }
	        });

	        JSONObject jsonObject = new JSONObject(response);
	        LogUtils.LOGD(TAG, "response = " + jsonObject);

	        if (jsonObject.optInt("status") != REQUEST_SUCCESS_STATUS) {
	        	throw new IOException(jsonObject.optString("error_message"));
	        }

	        saveCookies(context, httpClient);

	        jsonObject = jsonObject.optJSONObject("data");

	        // Same mapping as allVideo: a missing "data" returns null, and otherwise the
	        // underscored names fill the camel-case fields of MoviePlay.
	        return jsonObject == null ? null : new GsonBuilder()
			        						.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
			        						.create()
			        						.fromJson(jsonObject.toString(), MoviePlay.class);

        } catch (IOException e) {
            throw new NetworkException(e.getMessage(), e);
        } catch (JSONException je) {
        	throw new NetworkException(je.getMessage(), je);
        }
    }

    /**
     * mp4ファイルをS3サーバにアップロードした後に
     * openrecサーバへアップロード情報の通知をする
     * @param context
     * @param entity
     * @throws NetworkException
     */
    public static boolean notifyUploadStatus(final Context context, final AmazonS3NetworkService.Entity entity) throws NetworkException {
    	LogUtils.LOGD(TAG, "notifyUploadStatus");
    	// Tells the API host the per-track results after the file upload. The upload status fields
    	// are read from the entity and sent as decimal text.
    	String requestUri = context.getString(R.string.api_host) + "mobile_api/notify_upload_status";
    	HttpPost post = new HttpPost(requestUri);
    	Header[] headers = getAdditionalHeader(context);
        post.setHeaders(headers);

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("movie_id", String.valueOf(entity.movie_id)));
        params.add(new BasicNameValuePair("ot_status", String.valueOf(entity.ot_status)));
        params.add(new BasicNameValuePair("bt_status", String.valueOf(entity.bt_status)));
        params.add(new BasicNameValuePair("st_status", String.valueOf(entity.st_status)));
        params.add(new BasicNameValuePair("gv_status", String.valueOf(entity.gv_status)));
        params.add(new BasicNameValuePair("reference_id", entity.reference_id));
        params.add(new BasicNameValuePair("tags", entity.metaTags));

        // -1 marks a status that isn't set. cv_status with facecam_refer_id, and av_status with
        // voice_refer_id, are sent only when their status is not -1.
        if (entity.cv_status != -1 )
        {
            params.add(new BasicNameValuePair("cv_status", String.valueOf(entity.cv_status)));
            params.add(new BasicNameValuePair("facecam_refer_id", entity.facecam_refer_id));
        }
        if (entity.av_status != -1)
        {
            params.add(new BasicNameValuePair("av_status", String.valueOf(entity.av_status)));
            params.add(new BasicNameValuePair("voice_refer_id", entity.voice_refer_id));
        }

        //sns
        params.add(new BasicNameValuePair("twitter_flg", String.valueOf(entity.twitter_flg)));
        // twitter_flg and facebook_flg are always sent, even when they are -1.
        params.add(new BasicNameValuePair("facebook_flg", String.valueOf(entity.facebook_flg)));

        //share info
        if (entity.openrec_flg != -1)
        {
            // openrec_flg follows the same -1 rule as the optional statuses above.
            params.add(new BasicNameValuePair("openrec_flg", String.valueOf(entity.openrec_flg)));
        }

    	try {
        	post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
    	} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

    	DefaultHttpClient httpClient = new DefaultHttpClient();
        setCookies(context, httpClient);
    	setUserAgent(httpClient, context);

        try {
        	String response = httpClient.execute(post, new ResponseHandler<String>() {
	            @Override
	            public String handleResponse(HttpResponse response) throws IOException {
	                int statusCode = response.getStatusLine().getStatusCode();
	                if (statusCode != HttpStatus.SC_OK) {
	                    throw new IOException("bad response status. statusCode = " + statusCode);
	                }

	            	// Progress 100 is reported to the host class as soon as the 200 arrives,
	            	// before the body is read or parsed, so it is reported even if the body later
	            	// fails to parse.
	            	onVideoUploadProgressed(String.valueOf(entity.movie_id), VideoType.OPENREC, 100);

	                return EntityUtils.toString(response.getEntity());
	            }
	        });

	        JSONObject jsonObject = new JSONObject(response);
	        LogUtils.LOGD(TAG, "response = " + jsonObject);

	        saveCookies(context, httpClient);

	        // A 200 whose body parses as JSON gives true. A body that doesn't parse throws
	        // NetworkException, and false is never returned.
	        return true;
        } catch (IOException e) {
            throw new NetworkException(e.getMessage(), e);
        } catch (JSONException je) {
        	throw new NetworkException(je.getMessage(), je);
        }
    }

    public static boolean notifyUploadStatustpy(final Context context, final String movieId, final String ytId, final String yt_status, final String nc_status) throws NetworkException {
    	// Posts upload results for movieId. Each of ytId, yt_status and nc_status is left out of
    	// the form when null, so a caller can send only the values it has.
    	String requestUri = context.getString(R.string.api_host) + "mobile_api/notify_upload_status_tpy";
    	HttpPost post = new HttpPost(requestUri);
    	Header[] headers = getAdditionalHeader(context);
        post.setHeaders(headers);

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("movie_id", movieId));
        if (ytId != null)
        {
        	params.add(new BasicNameValuePair("youtube_id", ytId));
        }
        if (yt_status != null)
        {
        	params.add(new BasicNameValuePair("youtube_status", yt_status));
        }
        if (nc_status != null)
        {
        	params.add(new BasicNameValuePair("nico_status", nc_status));
        }

        try {
        	post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
    	} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

    	DefaultHttpClient httpClient = new DefaultHttpClient();
        setCookies(context, httpClient);
    	setUserAgent(httpClient, context);

        try {
        	String response = httpClient.execute(post, new ResponseHandler<String>() {
	            @Override
	            public String handleResponse(HttpResponse response) throws IOException {
	                int statusCode = response.getStatusLine().getStatusCode();
	                if (statusCode != HttpStatus.SC_OK) {
	                    throw new IOException("bad response status. statusCode = " + statusCode);
	                }
	                return EntityUtils.toString(response.getEntity());
	            }
	        });

	        JSONObject jsonObject = new JSONObject(response);
	        LogUtils.LOGD(TAG, "response = " + jsonObject);

	        if (jsonObject.optInt("status") != REQUEST_SUCCESS_STATUS) {
	        	throw new IOException(jsonObject.optString("error_message"));
	        }

	        // Cookies are saved only after both the HTTP 200 check and the JSON status check have
	        // passed.
	        saveCookies(context, httpClient);

	        return true;
        } catch (IOException e) {
            throw new NetworkException(e.getMessage(), e);
        } catch (JSONException je) {
        	throw new NetworkException(je.getMessage(), je);
        }
    }

    /**
     * viewCountを加算する
     * @param movieId
     * @throws NetworkException
     */
	public static boolean viewCountAdd(final Context context, final String movieId) throws NetworkException {
    	// Asks the server to count one view of movieId. It returns true on success; every failure
    	// is thrown as NetworkException.
    	String requestUri = context.getString(R.string.api_host) + "mobile_api/view_count_add";
    	HttpPost post = new HttpPost(requestUri);
    	Header[] headers = getAdditionalHeader(context);
        post.setHeaders(headers);

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("movie_id", movieId));

        try {
        	post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
    	} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

    	DefaultHttpClient httpClient = new DefaultHttpClient();
        setCookies(context, httpClient);
    	setUserAgent(httpClient, context);

        try {
        	String response = httpClient.execute(post, new ResponseHandler<String>() {
	            @Override
	            public String handleResponse(HttpResponse response) throws IOException {
	                int statusCode = response.getStatusLine().getStatusCode();
	                if (statusCode != HttpStatus.SC_OK) {
	                    throw new IOException("bad response status. statusCode = " + statusCode);
	                }
	                return EntityUtils.toString(response.getEntity());
	            }
	        });

	        JSONObject jsonObject = new JSONObject(response);
	        LogUtils.LOGD(TAG, "response = " + jsonObject);

	        if (jsonObject.optInt("status") != REQUEST_SUCCESS_STATUS) {
	        	throw new IOException(jsonObject.optString("error_message"));
	        }

	        saveCookies(context, httpClient);

	        return true;
        } catch (IOException e) {
            throw new NetworkException(e.getMessage(), e);
        } catch (JSONException je) {
        	throw new NetworkException(je.getMessage(), je);
        }
    }

    /**
     * ニコニコのOAuth認可リクエストを行い、リダイレクト先URLを取得する
     *
     * @param context 呼び出し元のContextオブジェクト
     * @return リダイレクト先のURL
     * @throws IOException 通信失敗時に発生
     */
    public static String nicoAuth(Context context) throws IOException {
        // 最初の認証URIを設定
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        // Builds the authorize query. URLEncodedUtils.format joins the pairs with "&" and
        // form-encodes each value, so the space in the scope becomes "+" and the redirect URI is
        // percent-encoded.
        params.add(new BasicNameValuePair("client_id", NiconicoConstants.CLIENT_ID));
        params.add(new BasicNameValuePair("redirect_uri", NiconicoConstants.AUTHCODE_URL));
        params.add(new BasicNameValuePair("response_type", "code"));
        params.add(new BasicNameValuePair("scope", "user user.videos.add"));

        String paramString = URLEncodedUtils.format(params, "utf-8");
        HttpGet get = new HttpGet(NiconicoConstants.OAUTH_URL + "authorize?" + paramString);
        DefaultHttpClient httpClient = new DefaultHttpClient();
        // WebView cookies for the OAuth host are copied in, so a login session the user already
        // has in a WebView carries over into this request.
        setNicoCookies(context, httpClient);

        // Redirects are not followed here either, so the Location of the first answer is the value
        // returned.
        httpClient.setRedirectHandler(new DefaultRedirectHandler() {
			@Override
			public boolean isRedirectRequested(HttpResponse response, HttpContext context) {
				// リダイレクトに自動でついていかないようにする
				return false;
			};
		});

        return httpClient.execute(get, new ResponseHandler<String>() {
			@Override
			public String handleResponse(HttpResponse response) throws IOException {
				if(response.getStatusLine().getStatusCode() != HttpStatus.SC_MOVED_TEMPORARILY) {
				}
				// Cookies for the OAuth authority are saved back whatever the status. The Location
				// value is then returned, and niconicoAuth judges success by whether it starts
				// with the callback URL.
				saveNicoCookies(context,httpClient);

				return response.getFirstHeader("Location").getValue();
			}
		});
    }

    /**
     * ニコニコのアクセストークンと更新トークンを取得する
     * @param context 呼び出し元のContextオブジェクト
     * @param authcode 認証コード
     * @return 取得に成功したらtrue
     */
    public static boolean nicoToken(Context context, String authcode) throws NetworkException {
    	// Exchanges the authorization code for tokens. No app headers, WebView cookies or custom
    	// user agent are attached to this request.
    	HttpPost post = new HttpPost(NiconicoConstants.OAUTH_URL + "token");

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("client_id", NiconicoConstants.CLIENT_ID));
        params.add(new BasicNameValuePair("client_secret", NiconicoConstants.CLIENT_SECRET));
        params.add(new BasicNameValuePair("redirect_uri", NiconicoConstants.AUTHCODE_URL));
        params.add(new BasicNameValuePair("grant_type", "authorization_code"));
        params.add(new BasicNameValuePair("code", authcode));

    	try {
        	post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
    	} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

    	DefaultHttpClient httpClient = new DefaultHttpClient();
    	try {
	        String response = httpClient.execute(post, new ResponseHandler<String>() {
	            @Override
	            public String handleResponse(HttpResponse response) throws IOException {
	                int statusCode = response.getStatusLine().getStatusCode();
	                if (statusCode != HttpStatus.SC_OK) {
	                    throw new IOException("bad response status. statusCode = " + statusCode);
	                }
	                return EntityUtils.toString(response.getEntity());
	            }
	        });

	        JSONObject jsonObject = new JSONObject(response);
	        LogUtils.LOGD(TAG, "response status = " + jsonObject.optInt("status"));

	        // A token response usually has no "status" field. optInt then yields 0, so only an
	        // explicit non-zero status fails here; a missing access_token or refresh_token fails
	        // at getString below.
	        if (jsonObject.optInt("status") != REQUEST_SUCCESS_STATUS) {
	        	throw new IOException(jsonObject.optString("error_message"));
	        }
	        String token = jsonObject.getString("access_token");
	        String refrsh_token = jsonObject.getString("refresh_token");

	        // Both tokens go into "db_openrec". nicoUploadAuth and the upload methods read
	        // niconico_accesstoken from there, and isEnableNicoNicoToken requires both tokens.
	        setPrefToken(token, refrsh_token, context);

	        saveCookies(context, httpClient);
	        return true;
    	} catch (IOException e) {
            throw new NetworkException(e.getMessage(), e);
        } catch (JSONException je) {
        	throw new NetworkException(je.getMessage(), je);
        }
    }

    /**
     * NicoNicoアップロードのための認証（key,idの取得）
     * @param context カレントのcontext
     * @return 認証結果
     */
    public static NiconicoUploadService.EntityNicoNico nicoUploadAuth(Context context) throws NetworkException {
    	// Sends the saved access token as a Bearer header and reads the XML answer into a new
    	// EntityNicoNico. If no token was saved, the header text becomes "Bearer null".
    	HttpPost post = new HttpPost(NiconicoConstants.UPLOAD_URL + "auth");
    	SharedPreferences sp = context.getSharedPreferences("db_openrec", Context.MODE_PRIVATE);
        String token = sp.getString("niconico_accesstoken", null);

        post.setHeader("Authorization", "Bearer " + token);
        final NiconicoUploadService.EntityNicoNico entitiy = new NiconicoUploadService.EntityNicoNico();

        DefaultHttpClient httpClient = new DefaultHttpClient();
    	try {
	        String response = httpClient.execute(post, new ResponseHandler<String>() {
	            @Override
	            public String handleResponse(HttpResponse response) throws IOException {
	                int statusCode = response.getStatusLine().getStatusCode();
	                if (statusCode != HttpStatus.SC_OK) {
	                    throw new IOException("bad response status. statusCode = " + statusCode);
	                }

	                return EntityUtils.toString(response.getEntity());
	            }
	        });


	    	StringBuffer xml = new StringBuffer(response);
	        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
	        factory.setNamespaceAware(true);
	        XmlPullParser xpp = factory.newPullParser();

	        // The XML is parsed from the string already in memory, so the whole response was read
	        // before parsing starts.
	        xpp.setInput(new StringReader(xml.toString()));

	        int eventType = xpp.getEventType();
	        // Walks every event until END_DOCUMENT. Only START_TAG events with the seven
	        // recognised names fill a field; other tags and events are passed over.
	        while (eventType != XmlPullParser.END_DOCUMENT) {
	            if(eventType == XmlPullParser.START_DOCUMENT) {
	            } else if (eventType == XmlPullParser.END_DOCUMENT) {
	            } else if (eventType == XmlPullParser.START_TAG) {
	            	String startTag = xpp.getName();
	            	if(startTag.equals("key")) {
	            		// key is read with nextText, which leaves the parser on the closing tag.
	            		// The other tags step once and keep the text only if that step lands on
	            		// TEXT, so an empty element such as <id/> leaves its field null.
	            		entitiy.key = xpp.nextText();
	            	} else if (startTag.equals("id")) {
	            		eventType = xpp.next();
	            		if (eventType == XmlPullParser.TEXT) {
		            		entitiy.id = xpp.getText();
	            		}
	           		} else if (startTag.equals("nickname")) {
            		eventType = xpp.next();
            		if (eventType == XmlPullParser.TEXT) {
	            		entitiy.nickname = xpp.getText();
            		}
	            	} else if (startTag.equals("premium")) {
            		eventType = xpp.next();
            		if (eventType == XmlPullParser.TEXT) {
	            		entitiy.premium = xpp.getText();
            		}
	           		} else if (startTag.equals("banned")) {
            		eventType = xpp.next();
            		if (eventType == XmlPullParser.TEXT) {
	            		entitiy.banned = xpp.getText();
            		}
	            	} else if (startTag.equals("simple")) {
            		eventType = xpp.next();
            		if (eventType == XmlPullParser.TEXT) {
	            		entitiy.simple = xpp.getText();
            		}
	           		} else if (startTag.equals("status")) {
            		eventType = xpp.next();
            		if (eventType == XmlPullParser.TEXT) {
	            		entitiy.status = xpp.getText();
            		}
	           		}
	            } else if (eventType == XmlPullParser.END_TAG) {
	            } else if (eventType == XmlPullParser.TEXT) {
	            }
	            // This advance runs after each event, including after the inner next() calls
	            // above, so each text node is consumed once and the loop moves on to the following
	            // tag.
	            eventType = xpp.next();
	        }
	        // Cookies are saved through the API host filter, so only cookies this client holds for
	        // that host are copied back.
	        saveCookies(context, httpClient);
	        return entitiy;
    	} catch (IOException e) {
    		throw new NetworkException(e.getMessage(), e);
        } catch (XmlPullParserException e) {
        	throw new NetworkException(e.getMessage(), e);
		}
    }

    /**
     * Only the HTTP status matters: any 200 returns true without reading the body's content, and
     * any other status throws NetworkException.
     */
    public static boolean nicoUploadProgressCheck(Context context, String key, String userid) throws NetworkException {
    	HttpPost post = new HttpPost(NiconicoConstants.UPLOAD_URL + "uploadstatus");

    	List<NameValuePair> form = new ArrayList<NameValuePair>();
    	form.add(new BasicNameValuePair("key", key));
    	form.add(new BasicNameValuePair("user_id", userid));

    	try {
        	post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
    	} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

    	DefaultHttpClient httpClient = new DefaultHttpClient();
    	try {
	        String response = httpClient.execute(post, new ResponseHandler<String>() {
	            @Override
	            public String handleResponse(HttpResponse response) throws IOException {
	                int statusCode = response.getStatusLine().getStatusCode();
	                if (statusCode != HttpStatus.SC_OK) {
	                    throw new IOException("bad response status. statusCode = " + statusCode);
	                }
	                return EntityUtils.toString(response.getEntity());
	            }
	        });
	        return true;
    	} catch (IOException e) {
            throw new NetworkException(e.getMessage(), e);
        }
    }

	public static void nicoMovieUpload_v2(Context context, String description, String title, String videoPath, final String videoId)
			throws NetworkException {
		// Uploads title, description, a thumbnail and the video in one multipart request,
		// reporting progress to the host class. Only a 202 status counts as success.
		HttpPost post = new HttpPost(NiconicoConstants.UPLOAD_URL + "v2/videos");

		SharedPreferences sp = context.getSharedPreferences("db_openrec", Context.MODE_PRIVATE);
		String token = sp.getString("niconico_accesstoken", null);

		post.setHeader("Authorization", "Bearer " + token);
		MultipartEntityBuilder mb = MultipartEntityBuilder.create();
		mb.addTextBody("video.title", title, ContentType.create("text/plain",
				Consts.UTF_8));
		// Every upload carries the same single fixed tag; the title and description are sent as
		// given.
		mb.addTextBody("video.tags", "ゲーム", ContentType.create("text/plain",
				Consts.UTF_8));
		if("release".equals("release")) {
			// With both operands the same literal, this branch always runs, so video.public is
			// always "1".
			mb.addTextBody("video.public", "1",
					ContentType.create("text/plain", Consts.UTF_8));
		} else {
			mb.addTextBody("video.public", "0",
					ContentType.create("text/plain", Consts.UTF_8));
		}
		mb.addTextBody("video.description", description, ContentType.create(
				"text/plain", Consts.UTF_8));
		mb.addTextBody("thumbnail.time", "0", ContentType.create("text/plain",
				Consts.UTF_8));

		// The thumbnail is the frame at half the video's length, written as a JPEG at its own size
		// next to the video. For videoPath "/a/b/v.mp4" the file is
		// "/a/b/l_openrec-nicodata.jpeg".
		Bitmap bitmap = getThumbnailBitmap(context, videoPath);
		String thumbnailFileName = "openrec-nicodata";
		String movie_path_dir = videoPath.substring(0,
				videoPath.lastIndexOf("/"));

		String largeImagePath = movie_path_dir + "/" + "l_" + thumbnailFileName
				+ ".jpeg";
		trimmingImage(bitmap, bitmap.getWidth(), bitmap.getHeight(),
				largeImagePath, 1);
		File fileL = new File(largeImagePath);
		mb.addBinaryBody("thumbnail.file", fileL, ContentType.create(
				"image/jpeg"), fileL.getName());

		File video = new File(videoPath);
		mb.addBinaryBody("video.file", video, ContentType.create("video/mp4"),
				video.getName());

		// The wrapper reports progress while the body is being sent. Each step goes to the host
		// class under VideoType.NICONICO with the same videoId.
		ProgressHttpEntityWrapper.ProgressCallback progressCallback = new ProgressHttpEntityWrapper.ProgressCallback() {
			@Override
			public void progress(final float progress) {
				onVideoUploadProgressed(videoId, VideoType.NICONICO, progress);
			}
		};

		post.setEntity(new ProgressHttpEntityWrapper(mb.build(), progressCallback));

		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			String response = httpClient.execute(post,
					new ResponseHandler<String>() {
						@Override
						public String handleResponse(HttpResponse response)
								throws IOException {
							int statusCode = response.getStatusLine()
									.getStatusCode();
							// Accepted
							if (statusCode != 202) {
								throw new IOException(
										"bad response status. statusCode = "
												+ statusCode);
							}
							return EntityUtils.toString(response.getEntity());
						}
					});

			// The thumbnail file is removed only after a 202. If the request throws, the file
			// stays beside the video until the next upload into the same directory overwrites it.
			saveCookies(context, httpClient);
			removeFiles(largeImagePath);

		} catch (IOException e) {
			throw new NetworkException(e.getMessage(), e);
		}
	}

    /**
     * Older upload path. It sends the key and user_id obtained from nicoUploadAuth along with a
     * playtime, two thumbnails and the video, and succeeds only on a 200.
     */
    public static void nicoMovieUpload(Context context, String key, String userid, String description, String title, String movie_path) throws NetworkException {
    	HttpPost post = new HttpPost(NiconicoConstants.UPLOAD_URL + "upload");
		SharedPreferences sp =context.getSharedPreferences("db_openrec", Context.MODE_PRIVATE);
        String token = sp.getString("niconico_accesstoken", null);

        post.setHeader("Authorization", "Bearer " + token);
    	MultipartEntityBuilder mb = MultipartEntityBuilder.create();

        mb.addTextBody("key", key, ContentType.create("text/plain", Consts.UTF_8));
        mb.addTextBody("user_id", userid, ContentType.create("text/plain", Consts.UTF_8));
        mb.addTextBody("title", title, ContentType.create("text/plain", Consts.UTF_8));
        mb.addTextBody("public", "1", ContentType.create("text/plain", Consts.UTF_8));
        mb.addTextBody("description",  description, ContentType.create("text/plain", Consts.UTF_8));

        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        // Reads the duration in milliseconds from the file at movie_path; the string is parsed as
        // an int below.
        mediaMetadataRetriever.setDataSource(context, Uri.parse(movie_path));
        String durationString = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        try { mediaMetadataRetriever.release(); } catch (IOException e) { e.printStackTrace(); }
        String movie_duration = formatTime(Integer.parseInt(durationString));
        // The milliseconds are cut at the last dot. 3723456 ms formats as "01:02:03.456" and is
        // sent as "01:02:03".
        mb.addTextBody("playtime", movie_duration.substring(0, movie_duration.lastIndexOf(".")), ContentType.create("text/plain", Consts.UTF_8));

        mb.addTextBody("videotype", "mp4", ContentType.create("text/plain", Consts.UTF_8));
        mb.addTextBody("thumbnail_time", "0", ContentType.create("text/plain", Consts.UTF_8));

        Bitmap bitmap = getThumbnailBitmap(context, movie_path);
        String thumbnailFileName = "openrec-nicodata";
        String movie_path_dir = movie_path.substring(0, movie_path.lastIndexOf("/"));

        String smallImagePath = movie_path_dir + "/" + "s_" + thumbnailFileName + ".jpeg";
        // extractThumbnail scales and center-crops to the exact size. Format 1 means JPEG at
        // quality 80, first at 130x100 and then at 360x270 for the large image.
        trimmingImage(bitmap, 130 , 100, smallImagePath, 1);
        File fileS = new File(smallImagePath);
        mb.addBinaryBody("user_thumbnail", fileS, ContentType.create("image/jpeg"), fileS.getName());

        String largeImagePath = movie_path_dir + "/" + "l_" + thumbnailFileName + ".jpeg";
        trimmingImage(bitmap, 360 , 270, largeImagePath, 1);
        File fileL = new File(largeImagePath);
        mb.addBinaryBody("large_thumbnail", fileL, ContentType.create("image/jpeg"), fileL.getName());

        File video = new File(movie_path);
        mb.addBinaryBody("video", video, ContentType.create("video/mp4"), video.getName());

        post.setEntity(mb.build());

        DefaultHttpClient httpClient = new DefaultHttpClient();
    	try {
	        String response = httpClient.execute(post, new ResponseHandler<String>() {
	            @Override
	            public String handleResponse(HttpResponse response) throws IOException {
	                int statusCode = response.getStatusLine().getStatusCode();
	                if (statusCode != HttpStatus.SC_OK) {
	                    throw new IOException("bad response status. statusCode = " + statusCode);
	                }
	                return EntityUtils.toString(response.getEntity());
	            }
	        });

	        // Both thumbnail files are deleted only after a 200. A failed upload leaves them in
	        // the video's directory.
	        saveCookies(context, httpClient);
	        removeFiles(largeImagePath);
	        removeFiles(smallImagePath);

    	} catch (IOException e) {
            throw new NetworkException(e.getMessage(), e);
        }
    }

    public static String formatTime(int milisecond)
    {
    	// Splits milliseconds into fields by integer division. 3723456 gives 1 hour, 2 minutes, 3
    	// seconds and 456 ms, formatted as "01:02:03.456". The hour field is also reduced modulo
    	// 60.
    	int hour = (milisecond / 1000 / 60 / 60) % 60;
    	int minute = (milisecond / 1000 / 60) % 60;
    	int second = (milisecond / 1000) % 60;
    	int subsecond = milisecond % 1000;
    	// The default locale is used for formatting, so digits follow the device settings.
    	return String.format(Locale.getDefault(), "%02d:%02d:%02d.%03d", hour, minute, second, subsecond);
    }

	/**
	 * Runs nicoAuth off the calling thread. If the returned redirect starts with the callback URL,
	 * it stores the authorization code and starts NiconicoUploadService with the movie details as
	 * extras.
	 */
	public static void niconicoAuth(final Context con, final String gameTitle, final String comment,
            final String movieId, final String youtube_id, final String youtube_status) {
		try {
	    	new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... params) {
					// An IOException leaves the empty string, which fails the prefix test in
					// onPostExecute, so a failed request starts nothing and reports nothing.
					String ret = "";
					LogUtils.LOGD(TAG, "niconicoAuth:doInBackground");
		            try {
						ret = nicoAuth(con);
					} catch (IOException e) {
						e.printStackTrace();
					}

		            return ret;
				}
	        	@Override
	            protected void onPostExecute(String result) {
	    			LogUtils.LOGD(TAG, "niconicoAuth:onPostExecute");

	        		// 取得したURLが認可された時のCallbackURLだったら、
	        		// 成功と見なして認可コードを保存し、アップロードサービスを起動する
	            	if (result.startsWith(NiconicoConstants.AUTHCODE_URL)) {
	    	        	// The code is taken as the text after the last "=" in the callback URL,
	    	        	// then written to "db_openrec" before the service starts.
	    	        	setPrefAuthcode(result, con);

	    	            Intent intent = new Intent(con, NiconicoUploadService.class);
	    	            intent.putExtra("gameTitle", gameTitle);
	    	            intent.putExtra("comment", comment);
	    	            intent.putExtra("movieId", movieId);
	    	            intent.putExtra("youtube_id", youtube_id);
	    	            intent.putExtra("youtube_status", youtube_status);
	                    // The service receives only these five extras; the stored authorization
	                    // code is read from preferences, not passed along.
	                    con.startService(intent);
	            	}
	            }
	        }.execute();
        } catch (Exception ex) {
            // Catches only failures from creating or starting the task. Exceptions inside
            // doInBackground are handled there.
            LogUtils.LOGE(TAG,"catch exception", ex);
        }
	}
    /**
     * ユーザーアイコンの変更
     * @return
     */
    public static boolean updateUserIcon(Context context, String iconPath) throws NetworkException {
    	// Sends the icon path together with the CSRF value taken from the WebView cookies.
    	// Failures come back as NetworkException rather than false.
    	String requestUri = context.getString(R.string.api_host) + "community/mypage/update_user_icon";
    	HttpPost post = new HttpPost(requestUri);
    	Header[] headers = RequestUtils.getAdditionalHeader(context);
    	post.setHeaders(headers);

        // setCookies runs first, so the CSRF token below is the one in the cookie store.
        DefaultHttpClient httpClient = new DefaultHttpClient();
        RequestUtils.setCookies(context, httpClient);

    	MultipartEntityBuilder mb = MultipartEntityBuilder.create();
    	// UTF-8指定でEntityを生成しないと日本語を含むパラメータを送れない
    	mb.addTextBody("recx_csrf_token", recx_csrf_cookie, ContentType.create("text/plain", Consts.UTF_8));
    	// icon_image carries the path as a text part; no file bytes are attached in this request.
    	mb.addTextBody("icon_image", iconPath, ContentType.create("text/plain", Consts.UTF_8));

    	post.setEntity(mb.build());

    	setUserAgent(httpClient, context);

        try {
	        String response = httpClient.execute(post, new ResponseHandler<String>() {
	            @Override
	            public String handleResponse(HttpResponse response) throws IOException {
	                int statusCode = response.getStatusLine().getStatusCode();
	                if (statusCode != HttpStatus.SC_OK) {
	                    throw new IOException("bad response status. statusCode = " + statusCode);
	                }

	                return EntityUtils.toString(response.getEntity());
	            }
	        });

	        JSONObject json = new JSONObject(response);
            LogUtils.LOGD(TAG, "response = " + json);

	        // A 200 with a non-zero JSON status still fails, carrying the server's error_message
	        // inside the NetworkException.
	        if (json.optInt("status") != RequestUtils.REQUEST_SUCCESS_STATUS) {
	        	throw new IOException(json.optString("error_message"));
	        }

	        saveCookies(context, httpClient);

	        return true;
        } catch (IOException e) {
        	throw new NetworkException(e.getMessage(), e);
        } catch (JSONException je) {
            throw new NetworkException(je.getMessage(), je);
        }
    }

    /**
     * fileをByte配列にcastする
     */
	public static byte[] fileToByteArray(File file) throws IOException {
	    // The buffer is sized from the file length cast to int. An empty file gives an empty
	    // array, because a read into a zero-length buffer returns 0, not -1.
	    byte buffer[] = new byte[(int)file.length()];
	    InputStream ios = null;
	    try {
	        ios = new FileInputStream(file);
	        // A single read call fills the buffer, and only a -1 result, meaning end of stream
	        // before any byte, is treated as failure.
	        if (ios.read(buffer) == -1) {
	            throw new IOException("EOF reached while trying to read the whole file");
	        }
	    } finally {
	        try {
	             if (ios != null)
	             {
	                 // The stream is closed in finally, so it is released on success and on
	                 // failure; an error while closing is ignored.
	                 ios.close();
	             }
	        } catch (IOException e) {
	        }
	    }
	    return buffer;
	}

	/**
	 * Returns the frame at time 0 encoded as PNG. The quality value of 100 is ignored, since PNG
	 * is lossless.
	 */
	private static byte[] getThumbnailBytes(final Context context, final String path) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		retriever.setDataSource(context, Uri.parse(path));
		Bitmap bmp = retriever.getFrameAtTime(0);
		try { retriever.release(); } catch (IOException e) { e.printStackTrace(); }

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, os);

		return os.toByteArray();
	}

	public static Bitmap getThumbnailBitmap(final Context context, final String videoPath) {
		Bitmap bmp = null;
		// A null path returns null without touching MediaMetadataRetriever. Callers in this class
		// pass the result straight to trimmingImage.
		if(videoPath == null) {
			return null;
		} else {
			// 動画の時間を取得
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			retriever.setDataSource(context, Uri.parse(videoPath));
			String durationString = retriever.extractMetadata(
					MediaMetadataRetriever.METADATA_KEY_DURATION);
			// 半分の位置をサムネイルにするために、動画の長さを半分にする
			String timeString = String.valueOf(Long.parseLong(durationString) / 2);

			// getFrameAtTime takes microseconds, hence the multiplication by 1000. A 10000 ms
			// video gives 5000 ms and a request for the frame at 5000000 us.
			bmp = retriever.getFrameAtTime(Long.parseLong(timeString) * 1000);
			try { retriever.release(); } catch (IOException e) { e.printStackTrace(); }

			return bmp;
		}
	}

	// 中央を短い辺に合わせた正方形で切り出す
	public static Bitmap cropCenter( final Context context, final Bitmap bitmap ) {
		Bitmap canvasBitmap = null;
		// Takes a square with the shorter side. For 1280x720, the left edge is 640 - 360 = 280 and
		// the crop is 720x720 starting at (280, 0). A portrait 720x1280 crops at (0, 280) instead.
		if ( bitmap.getWidth() >= bitmap.getHeight() ){
			canvasBitmap = Bitmap.createBitmap(
			bitmap,
			bitmap.getWidth() / 2 - bitmap.getHeight() / 2,
			0,
			bitmap.getHeight(),
			bitmap.getHeight()
			);
        } else {
        	canvasBitmap = Bitmap.createBitmap(
            bitmap,
            0,
            bitmap.getHeight() / 2 - bitmap.getWidth() / 2,
            bitmap.getWidth(),
            bitmap.getWidth()
            );
        }
        return canvasBitmap;
    }

	/**
	 * Copies cookies from the client back into the WebView store, so the next request's setCookies
	 * picks them up again.
	 */
	private static void saveCookies(final Context context, final DefaultHttpClient httpClient) {
		// createInstance has to run before CookieSyncManager.getInstance below is used; calling it
		// again on later requests does no harm.
		CookieSyncManager.createInstance(context);
		CookieStore cookieStore = httpClient.getCookieStore();
		List<Cookie> cookies = cookieStore.getCookies();
		CookieManager cm = CookieManager.getInstance();
		Uri uri = Uri.parse(context.getString(R.string.api_host));

		for (Cookie cookie : cookies) {
			// Only cookies whose domain equals the api_host host (its authority without a port)
			// are copied back. Cookies for any other domain stay in this client and are dropped
			// with it.
			if(uri.getHost().equals(cookie.getDomain())) {
				// Each cookie is written as a bare "name=value" under the authority, so its path,
				// expiry and flags are not carried over, and the store is synced after each one.
				cm.setCookie(uri.getAuthority(), cookie.getName() + "=" + cookie.getValue());
	            CookieSyncManager.getInstance().sync();
			}
		}
	}

	/**
	 * Same copy-back as saveCookies for the OAuth host. It compares the cookie domain with the
	 * URL's authority rather than its host.
	 */
	private static void saveNicoCookies(final Context context, final DefaultHttpClient httpClient) {
		CookieSyncManager.createInstance(context);
		CookieStore cookieStore = httpClient.getCookieStore();
		List<Cookie> cookies = cookieStore.getCookies();
		CookieManager cm = CookieManager.getInstance();
		Uri uri = Uri.parse(NiconicoConstants.OAUTH_URL);

		for (Cookie cookie : cookies) {
			if(uri.getAuthority().equals(cookie.getDomain())) {
				cm.setCookie(uri.getAuthority(), cookie.getName() + "=" + cookie.getValue());
	            CookieSyncManager.getInstance().sync();
			}
		}
	}

	/**
	 * Holds the CSRF value last seen by setCookies. If a later cookie string lacks it, the old
	 * value stays; before any sighting it is the empty string that updateUserIcon would send.
	 */
	private static String recx_csrf_cookie = "";
	/**
	 * Copies the WebView cookies for the api_host origin into the client's store before a request.
	 * As a side effect it captures recx_csrf_cookie.
	 */
	private static void setCookies(final Context context, final DefaultHttpClient httpClient) {
    	CookieSyncManager.createInstance(context);

    	Uri uri = Uri.parse(context.getString(R.string.api_host));
    	// CookieManager is queried by origin, scheme plus authority, so cookies set under the
    	// api_host path prefix are looked up from the root.
    	String url = uri.getScheme() + "://" + uri.getAuthority();

    	CookieStore store = httpClient.getCookieStore();
    	String cookieStr = CookieManager.getInstance().getCookie(url);

    	if (cookieStr != null) {
	    	// WebView returns cookies as "name=value; name2=value2". The string is split on ";"
	    	// first, then each trimmed pair at its first "=", so a value keeps any "=" of its own; a
	    	// pair without "=" is a name with an empty value.
	    	String[] cookies = cookieStr.split(";");
	    	for (String c : cookies) {
	    		String[] cookieSet = c.trim().split("=", 2);
	    		String value = cookieSet.length > 1 ? cookieSet[1] : "";

	    		// The name is compared after trimming, so "a=1; recx_csrf_cookie=xyz" stores
	    		// "xyz".
	    		if( cookieSet[0].equals("recx_csrf_cookie") ){
	    			recx_csrf_cookie = value;
	    		}

	    		BasicClientCookie cookie = new BasicClientCookie(cookieSet[0], value);
	    		// Each cookie is scoped to the authority with path "/" so the client sends it on
	    		// every request to the API host.
	    		cookie.setDomain(uri.getAuthority());
	    		cookie.setPath("/");
	    		store.addCookie(cookie);
	    	}
    	}
	}

	/**
	 * Same copy as setCookies for the OAuth host, without capturing any CSRF value.
	 */
	private static void setNicoCookies(final Context context, final DefaultHttpClient httpClient) {
    	CookieSyncManager.createInstance(context);

    	Uri uri = Uri.parse(NiconicoConstants.OAUTH_URL);
    	String url = uri.getScheme() + "://" + uri.getAuthority();

    	CookieStore store = httpClient.getCookieStore();
    	String cookieStr = CookieManager.getInstance().getCookie(url);

    	if (cookieStr != null) {
	    	String[] cookies = cookieStr.split(";");
	    	for (String c : cookies) {
	    		String[] cookieSet = c.trim().split("=", 2);

	    		BasicClientCookie cookie = new BasicClientCookie(cookieSet[0], cookieSet.length > 1 ? cookieSet[1] : "");
	    		cookie.setDomain(uri.getAuthority());
	    		cookie.setPath("/");
	    		store.addCookie(cookie);
	    	}
    	}
	}

    // App key

	public static String getAppKey(Context context) {
    	// Returns null until setAppKey has stored a key; getAdditionalHeader and registerUser send
    	// whatever comes back.
    	SharedPreferences prefs = context.getSharedPreferences("db_openrec", Context.MODE_PRIVATE);
	    String devKey = prefs.getString("openrec_app_key", null);

	    return devKey;
	}
	/**
	 * apply writes asynchronously, but a getAppKey call that follows in the same process already
	 * sees the new value.
	 */
	public static void setAppKey(Context context, String devKey) {
		SharedPreferences prefs = context.getSharedPreferences("db_openrec", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
	    editor.putString("openrec_app_key", devKey);
	    editor.apply();
	}

	/**
	 * A length of 20, as getAdditionalHeader passes, gives 20 characters. Each character is 'A'
	 * plus a value from 0 to 25, so only 'A' to 'Z' occur.
	 */
	private static String randomString(int length) {
	    Random random = new SecureRandom();
	    StringBuilder result = new StringBuilder();
	    for (int i = 0; i < length; i++) {
	        char c = (char) (random.nextInt(26) + 'A');
	        result.append(c);
	    }
	    return result.toString();
	}

	/**
	 * Turns the 20 SHA-1 bytes into 40 lowercase hex characters, two per byte; the input is
	 * encoded with the platform's default charset.
	 */
	private static String sha1(String src) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-1");
			byte[] hash = digest.digest(src.getBytes());
			StringBuilder result = new StringBuilder();
			for (byte b : hash) {
				result.append(String.format("%02x", b));
			}
			return result.toString();
		} catch (NoSuchAlgorithmException ex) {
			// Every Java platform has to provide SHA-1, so this wrap into RuntimeException is not
			// expected to run.
			throw new RuntimeException(ex);
		}
	}

	public static boolean trimmingImage(
			Bitmap original_bitmap,
			int target_width,
			int target_height,
			String destPath,
			int bitmap_format_type){
		// extractThumbnail scales the source to cover the target size and then crops the center,
		// so the saved image is exactly target_width by target_height.
		Bitmap bitmap =ThumbnailUtils.extractThumbnail(original_bitmap, target_width, target_height);

        // The file is closed once written; a file that can't be opened gives false.
        try (FileOutputStream fos = new FileOutputStream(new File(destPath))) {
            // 0ならPNG、それ以外はJPEGで保存する
            if (bitmap_format_type == 0){
                return bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            }
            else {
                return bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
	}

    /**
     * The first call builds the user agent through prepare; after that, every client reuses the
     * cached string.
     */
    private static void setUserAgent(DefaultHttpClient httpClient, Context context) {
    	if(sUserAgent == null) {
    		prepare(context);
    	}
        HttpParams params = httpClient.getParams();
        params.setParameter(CoreProtocolPNames.USER_AGENT, sUserAgent);
    }

    /**
     * 通信時に使用するUserAgent文字列を準備する。
     */
    public static void prepare(final Context context) {
		// Reads the WebView's default user agent, appends the version string after a space, then
		// destroys the temporary WebView.
		WebView webview = new WebView(context);

		sUserAgent = webview.getSettings().getUserAgentString();
		sUserAgent += " " + ExternalCall.getVersionString(context);

		webview.destroy();
    }

    public static void setPrefAuthcode(String responseUrl, Context con){
    	LogUtils.LOGD(TAG, "setPrefAuthcode");
    	// Keeps the text after the last "=". A callback of "cb?state=x&code=abc" stores "abc"; a
    	// URL with no "=" stores the whole string.
    	String authcode = responseUrl.substring(responseUrl.lastIndexOf("=") + 1 );
    	SharedPreferences sp = con.getSharedPreferences("db_openrec", Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = sp.edit();
    	editor.putString("niconico_authorizationcode", authcode);
    	editor.apply();
    }

    public static void setPrefToken(String access, String refresh, Context con){
    	LogUtils.LOGD(TAG, "setPrefToken :");
    	SharedPreferences sp = con.getSharedPreferences("db_openrec", Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = sp.edit();
    	// Both tokens are written in one apply, so readers see either both old values or both new
    	// ones.
    	editor.putString("niconico_accesstoken", access);
    	editor.putString("niconico_refreshtoken", refresh);
    	editor.apply();
    }

    public static boolean isEnableNicoNicoToken(Context con){
    	LogUtils.LOGD(TAG, "isEnableNicoNicoToken :");
		SharedPreferences sp =con.getSharedPreferences("db_openrec", Context.MODE_PRIVATE);

		// True only when both tokens are non-empty; a missing key reads as "" and so counts as
		// absent.
		return sp.getString("niconico_accesstoken", "").length() > 0 &&
			   sp.getString("niconico_refreshtoken", "").length() > 0;
	}

    /**
     * ユーザー名をSharedPreferencesに保存する
     * @param Nickname ユーザー名
     */
    public static void setPrefNickname(String Nickname, Context con){
    	LogUtils.LOGD(TAG, "setPrefNickname :");
    	SharedPreferences sp = con.getSharedPreferences("db_openrec", Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = sp.edit();
    	// The same key, "nickname", is what registerUser reads to build its form field.
    	editor.putString(PROPERTY_NICKNAME, Nickname);
    	editor.apply();
    }

    /**
     * ユーザー名をSharedPreferencesから取得する
     * @return ユーザー名
     */
    public static String getPrefNickname(Context con){
    	LogUtils.LOGD(TAG, "getPrefNickname :");
		SharedPreferences sp = con.getSharedPreferences("db_openrec", Context.MODE_PRIVATE);
		return sp.getString(PROPERTY_NICKNAME, null);
    }

    /**
     * ユーザーIDをSharedPreferencesに保存する
     * @param gameUserId ユーザーID
     */
    public static void setPrefPlayerId(String gameUserId, Context con){
    	LogUtils.LOGD(TAG, "setPrefPlayerId :");
    	SharedPreferences sp = con.getSharedPreferences("db_openrec", Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = sp.edit();
    	editor.putString(PROPERTY_PLAYER_ID, gameUserId);
    	editor.apply();
    }

    /**
     * ユーザーIDをSharedPreferencesから取得する
     * @return ユーザーID
     */
    public static String getPrePlayerId(Context con){
    	LogUtils.LOGD(TAG, "getPrePlayerId :");
		SharedPreferences sp = con.getSharedPreferences("db_openrec", Context.MODE_PRIVATE);
		// Returns null when no player id was saved, and registerUser posts that value as it is.
		return sp.getString(PROPERTY_PLAYER_ID, null);
    }

    /**
     * リセットフラグをSharedPreferencesに保存する
     * @param flg リセットフラグ
     */
    public static void setPrefModelReset(boolean flg, Context con){
    	LogUtils.LOGD(TAG, "setPrefModelReset :");
    	SharedPreferences sp = con.getSharedPreferences("db_openrec", Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = sp.edit();
    	editor.putBoolean(PROPERTY_MODEL_RESET, flg);
    	editor.apply();
    }

    /**
     * リセットフラグをSharedPreferencesから取得する
     * @return リセットフラグ
     */
    public static boolean getPrefModelReset(Context con){
    	LogUtils.LOGD(TAG, "getPrefModelReset :");
		SharedPreferences sp = con.getSharedPreferences("db_openrec", Context.MODE_PRIVATE);
		// false when the flag was never written.
		return sp.getBoolean(PROPERTY_MODEL_RESET, false);
    }

    /**
     * LevelをSharedPreferencesに保存する
     * @param lv Level
     */
    public static void setPrefLevel(int lv, Context con){
    	LogUtils.LOGD(TAG, "setPrefLevel :");
    	SharedPreferences sp = con.getSharedPreferences("db_openrec", Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = sp.edit();
    	editor.putInt(PROPERTY_LEVEL, lv);
    	editor.apply();
    }

    /**
     * Levelを取得する
     * @return lv Level
     */
    public static int getPrefLevel(Context con){
    	LogUtils.LOGD(TAG, "getPrefLevel :");
		SharedPreferences sp = con.getSharedPreferences("db_openrec", Context.MODE_PRIVATE);
		// -1 when no level was saved; registerUser sends it as "-1".
		return sp.getInt(PROPERTY_LEVEL, -1);
    }

	/**
	 * Reads a path that savePath stored under key; it returns null for an unknown key.
	 */
	public static String getFilePath(String key, Context con){
		SharedPreferences sp = con.getSharedPreferences("db_openrec", Context.MODE_PRIVATE);
		String path = null;

		path = sp.getString(key, null);
		return path;
	}

	/**
	 * Renames the file stored under the path key, keeping it in its directory, to a name made of
	 * the current milliseconds plus flg.
	 */
	public static String renameFile(String path,int flg, Context con){
    	File iFile = new File(getFilePath(path,con));
    	LogUtils.LOGD(TAG, "renameFile iFile:" + iFile.getAbsolutePath());
    	String to_path = getFilePath(path,con).substring(0, getFilePath(path,con).lastIndexOf("/"));
    	// With the clock at 1000 ms and flg 2, the new name is "1002". A digits-only name like
    	// this is what getRemoveTargetList later picks up.
    	File oFile = new File(to_path + "/" + String.valueOf(System.currentTimeMillis()+flg));
    	LogUtils.LOGD(TAG, "renameFile to:" + oFile.getAbsolutePath());
    	try{
        	if (iFile.renameTo(oFile)){
        		LogUtils.LOGD(TAG, "rename success");
        	}else{
        		LogUtils.LOGD(TAG, "rename fail");
        	}
    	}catch(SecurityException e){
    		e.printStackTrace();
    	}catch(NullPointerException e){
    		e.printStackTrace();
    	}
    	// The target path is returned whether renameTo succeeded or not, so callers can't tell the
    	// two apart from the result.
    	return oFile.getAbsolutePath();
	}

	/**
	 * Like renameFile, but the new name is paramStr exactly as given, in the same directory as the
	 * stored path.
	 */
	public static String renameFileByParam(String path,String paramStr, Context con){
    	File iFile = new File(getFilePath(path,con));
    	LogUtils.LOGD(TAG, "renameFile iFile:" + iFile.getAbsolutePath());
    	String to_path = getFilePath(path,con).substring(0, getFilePath(path,con).lastIndexOf("/"));
    	File oFile = new File(to_path + "/" + paramStr);
    	LogUtils.LOGD(TAG, "renameFile to:" + oFile.getAbsolutePath());
    	if (iFile.exists()){
    		LogUtils.LOGD(TAG, "iFile exists:" + iFile.getAbsolutePath());
    	}
    	try{
        	if (iFile.renameTo(oFile)){
        		LogUtils.LOGD(TAG, "rename success");
        	}else{
        		LogUtils.LOGD(TAG, "rename fail");
        	}
    	}catch(SecurityException e){
    		e.printStackTrace();
    	}catch(NullPointerException e){
    		e.printStackTrace();
    	}
    	// As in renameFile, the new path comes back even when the rename failed; the outcome is
    	// only logged.
    	return oFile.getAbsolutePath();
	}


	/**
	 * Copies the stored file to a sibling named by the current milliseconds and returns that path,
	 * or null on any IOException.
	 */
	public static String copyTmpFile(String path, Context con){
    	File iFile = new File(getFilePath(path,con));
    	LogUtils.LOGD(TAG, "iFile:" + iFile.getAbsolutePath());

    	String to_path = getFilePath(path,con).substring(0, getFilePath(path,con).lastIndexOf("/"));
    	File oFile = new File(to_path + "/" + String.valueOf(System.currentTimeMillis()));
    	LogUtils.LOGD(TAG, "to:" + oFile.getAbsolutePath());

    	// Both channels are closed however the copy ends; a failed copy gives null.
    	try (FileChannel iChannel = new FileInputStream(iFile).getChannel();
            FileChannel oChannel = new FileOutputStream(oFile).getChannel()) {
            long offset = 0;
            long moved;
            // Copies in chunks of 16777216 bytes, which is 16 MiB. A smaller file is moved in one
            // call of its own size. The offset advances by what each call really moved.
            long movesize = Math.min(16777216,iChannel.size());
            // An empty source makes movesize 0, so the first transferTo returns 0 and the copy is
            // an empty file.
            while ((moved = iChannel.transferTo(offset, movesize, oChannel)) > 0){
            	offset += moved;
            }
    	} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
    	return oFile.getAbsolutePath();
	}

	public static void removeFiles(String spath){
    	// Deletes the file at spath if present; a failed delete is not reported.
    	LogUtils.LOGD(TAG, "removeFiles:path=" + spath);
		File file = new File(spath);
		if(file.exists()) {
			file.delete();
		}
	}

	/**
	 * Starts "rm -R" on the path as a separate process and does not wait for it, so the directory
	 * may still exist when this returns.
	 */
	public static void deleteDir(String path) {
		LogUtils.LOGD(TAG, "DBGGGG:"+TAG+"_going to remove Dir:"+ path);
		Runtime localRuntime = Runtime.getRuntime();
		String targPath = path;
		String[] cmd = {"rm", "-R", targPath};
		try {
			localRuntime.exec(cmd);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Logs each entry of the directory. A path that isn't a readable directory gives null from
	 * listFiles.
	 */
	public static void listDir(String path) {
		LogUtils.LOGD(TAG, "DBGGGG:"+TAG+"_ListDir path:"+ path);
		File dir = new File(path);
		File[] files = dir.listFiles();
		for (int i=0; i<files.length; i++) {
			File file = files[i];
			LogUtils.LOGD(TAG, "DBGGGG:"+TAG+"_ListDir file:"+ file);
		}
	}

	/**
	 * Collects the absolute paths of files in the directory that have digit-only names older than
	 * two hours, by judgeFromUnixTime.
	 */
	public static List<String> getRemoveTargetList(String path) {

		File dir = new File(path);
		File[] files = dir.listFiles();
		// Matches names that are all digits, such as the millisecond names copyTmpFile gives.
		// "1234567" matches; "123.mp4" and "12_video" do not. The whole name then goes to
		// parseLong.
		String regex = "^[0-9]+$"; // 数字だけの名前
		Pattern p = Pattern.compile(regex);
		List<String> filenameList = new ArrayList<String>();
		for (int i=0; i<files.length; i++) {
			File file = files[i];
			String filename = file.getName();
			Matcher m = p.matcher(filename);
			if (m.find()) {
				// The name is taken as a millisecond time. A name like "99999999999999999999" is
				// too long for a long, and parseLong throws NumberFormatException.
				if (judgeFromUnixTime(Long.parseLong(filename))) {
					filenameList.add(file.getAbsolutePath());
				}
			}
		}
		return filenameList;
	}

	/**
	 * True when the value, in milliseconds, is older than now minus two hours. With the clock at
	 * 10000000 ms the cutoff is 2800000, so 2000000 is a target and 5000000 is not.
	 */
	public static boolean judgeFromUnixTime(long unixtime) {
		boolean retval = false;
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.HOUR_OF_DAY, -2);
			if (cal.getTimeInMillis() > unixtime) {
				LogUtils.LOGD(TAG, "Remove Target:"+ unixtime);
				retval = true;
			}
		return retval;
	}

	/**
	 * false when there is no active network; otherwise whether that network reports itself
	 * connected.
	 */
	public static boolean netWorkCheck(Context context) {
		ConnectivityManager cm =
			(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo info = cm.getActiveNetworkInfo();
		return (info != null)? info.isConnected() : false;
	}

	/**
	 * Stores a path under key in "db_openrec"; getFilePath, renameFile and copyTmpFile read it
	 * back by the same key.
	 */
	public static void savePath(Context context, String key, String path){
		SharedPreferences sp = context.getSharedPreferences("db_openrec", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();

		editor.putString(key, path);
		editor.apply();
	}

	/**
	 * coolする
	 *
	 * @param context
	 * @param movieId
	 * @return coolした数
	 * @throws NetworkException
	 */
	public static long cool(final Context context, final String movieId) throws NetworkException {
		// cool and cancelCool differ only in the endpoint; both return the count that coolRequest
		// reads.
		String requestUri = context.getString(R.string.api_host) + "mobile_api/cool";
		return coolRequest(context, movieId, requestUri);
	}

	/**
	 * coolを解除する
	 * @param context
	 * @param movieId
	 * @return coolした数
	 * @throws NetworkException
	 */
	public static long cancelCool(final Context context, final String movieId) throws NetworkException {
		String requestUri = context.getString(R.string.api_host) + "mobile_api/cancel_cool";
		return coolRequest(context, movieId, requestUri);
	}

	/**
	 * coolリクエスト
	 *
	 * @param context
	 * @param movieId
	 * @param requestUri リクエスト先URL
	 * @return coolした数
	 * @throws NetworkException
	 */
	private static long coolRequest(final Context context, final String movieId, String requestUri) throws NetworkException {
		// Posts movie_id to the given endpoint and returns the server's cool_num.
		HttpPost post = new HttpPost(requestUri);
		Header[] headers = getAdditionalHeader(context);
		post.setHeaders(headers);

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("movie_id", movieId));
		try {
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		DefaultHttpClient httpClient = new DefaultHttpClient();
		setCookies(context, httpClient);
		setUserAgent(httpClient, context);

		try {
			String response = httpClient.execute(post, new ResponseHandler<String>() {
				@Override
				public String handleResponse(HttpResponse response) throws IOException {
					int statusCode = response.getStatusLine().getStatusCode();
					if (statusCode != HttpStatus.SC_OK) {
						throw new IOException("bad response status. statusCode = " + statusCode);
					}
					return EntityUtils.toString(response.getEntity());
				}
			});

			JSONObject jsonObject = new JSONObject(response);
			LogUtils.LOGD(TAG, "response = " + jsonObject);
			long coolNum = 0;

			int status = jsonObject.optInt("status");
			// Status 0 returns data's cool_num, defaulting to 0 when absent, and saves cookies.
			// Status -2 throws. Any other status returns 0 without an error and without saving
			// cookies.
			if (status== REQUEST_SUCCESS_STATUS) {
				// レスポンス正常
				JSONObject data = jsonObject.getJSONObject("data");
				coolNum = data.optInt("cool_num");
				saveCookies(context, httpClient);
			} else if( status == -2) {
				throw new IOException(jsonObject.optString("error_message"));
			}
			return coolNum;
			} catch (IOException e) {
				throw new NetworkException(e.getMessage(), e);
			} catch (JSONException je) {
				throw new NetworkException(je.getMessage(), je);
			}
	}

	public static int report(final Context context, final String movieId) throws NetworkException{
		// Reports movieId and returns the spam_id from the response; any missing field throws
		// NetworkException.
		String requestUri = context.getString(R.string.api_host) + "mobile_api/video/report";
		HttpPost post = new HttpPost(requestUri);
		Header[] headers = getAdditionalHeader(context);
		post.setHeaders(headers);

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("movie_id", movieId));
		try {
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		DefaultHttpClient httpClient = new DefaultHttpClient();
		setCookies(context, httpClient);
		setUserAgent(httpClient, context);

		try {
			String response = httpClient.execute(post, new ResponseHandler<String>() {
				@Override
				public String handleResponse(HttpResponse response) throws IOException {
					int statusCode = response.getStatusLine().getStatusCode();
					if (statusCode != HttpStatus.SC_OK) {
						throw new IOException("bad response status. statusCode = " + statusCode);
					}
					return EntityUtils.toString(response.getEntity());
				}
			});

			JSONObject jsonObject = new JSONObject(response);
			LogUtils.LOGD(TAG, "response = " + jsonObject);

			int spamId;
			int status = jsonObject.optInt("status");
			if (status!= REQUEST_SUCCESS_STATUS) {
				throw new IOException(jsonObject.optString("error_message"));
			}
			JSONObject data = jsonObject.getJSONObject("data");
			// getInt throws JSONException when spam_id is absent or not a number, so a success
			// without an id still fails.
			spamId = data.getInt("spam_id");

			saveCookies(context, httpClient);
			return spamId;
		} catch (IOException e) {
            throw new NetworkException(e.getMessage(), e);
        } catch (JSONException je) {
        	throw new NetworkException(je.getMessage(), je);
        }
	}

	/**
	* 動画の秒数を取得する
	* @param context
	* @return 秒数(string型)
	*/
	public static String getVideoDuration(final Context context) {
		// 時間を取得
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		// Reads the duration of the movie stored under "openrec_game_movie_path". If no path was
		// saved, Uri.parse receives null.
		retriever.setDataSource(context, Uri.parse(getFilePath("openrec_game_movie_path", context)));
		String durationString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
		try { retriever.release(); } catch (IOException e) { e.printStackTrace(); }

		// Whole seconds by integer division: 65432 ms becomes "65".
		return String.valueOf(Long.parseLong(durationString) / 1000);
	}


	//// callback to main app

	public static void uiShown() {
		LogUtils.LOGD(TAG, "uiShown");
		// Fires the named host method with no argument through invokeMethod. Every failure,
		// including a missing class, is swallowed there.
		final String className = "jp.co.dalrizo.openrec.Openrec";
		final String methodName = "onUiShown";
		invokeMethod(className,methodName,null);
	}

	public static void uiHidden() {
		LogUtils.LOGD(TAG, "uiHidden");
		final String className = "jp.co.dalrizo.openrec.Openrec";
		final String methodName = "onUiHidden";
		invokeMethod(className,methodName,null);
	}

	public static void cameraSettingHidden(final String data) {
		final String className = "jp.co.dalrizo.openrec.Openrec";
		final String methodName = "recxFaceCameraSettingHidden";
		// The only callback here that passes an argument; data becomes the single String
		// parameter.
		invokeMethod(className,methodName,data);
	}

	public static void cameraSettingShown() {
		final String className = "jp.co.dalrizo.openrec.Openrec";
		final String methodName = "recxFaceCameraSettingShown";
		invokeMethod(className,methodName,null);
	}

	public static void clearMetadata(){
		final String className = "jp.co.dalrizo.openrec.Openrec";
		final String methodName = "clearMetadata";
		invokeMethod(className,methodName,null);
	}

    /**
     * Notifies the host class that an upload will start, passing the id and the type's int value.
     */
    public static void onVideoWillUpload(String videoId, VideoType videoType) {
        LogUtils.LOGD(TAG, "onVideoWillUpload");
        final String className = "jp.co.dalrizo.openrec.Openrec";
        final String methodName = "onVideoWillUpload";
        Class<?> c = getClass(className);
		try {
	        Method[] ds = null;
			if(c != null) {
				ds = c.getMethods();
			}

	        // If the class wasn't found, ds stays null and this loop throws NullPointerException,
	        // which the last catch absorbs, so the call does nothing.
	        for (Method d : ds) {
	            if (d.getName().equals(methodName) && d.getParameterTypes()[1] == int.class) {
					// Method.invoke ignores the receiver for a static method, so the host callback
					// must be static. For an instance method the new Object() receiver is
					// rejected, and the empty catch below drops the error. The (String, int, ...)
					// overload is the one called, since the int value is what is passed.
					d.invoke(new Object(), videoId, videoType.getIntValue());
					break;
	            }
	        }
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (Exception e) {
		}
	}

    /**
     * Called for each progress step during the upload and once with 100 by notifyUploadStatus, so
     * it carries no log line.
     */
    public static void onVideoUploadProgressed(String videoId, VideoType videoType, float progress) {
        final String className = "jp.co.dalrizo.openrec.Openrec";
        final String methodName = "onVideoUploadProgressed";
        Class<?> c = getClass(className);
		try {
	        Method[] ds = null;
			if(c != null) {
				ds = c.getMethods();
			}

	        for (Method d : ds) {
	            // Only the first public method named onVideoUploadProgressed with an int second
	            // parameter is called, with progress passed as the third argument.
	            if (d.getName().equals(methodName) && d.getParameterTypes()[1] == int.class) {
					d.invoke(new Object(), videoId, videoType.getIntValue(), progress);
					break;
	            }
	        }
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (Exception e) {
		}
	}

    /**
     * Notifies the host class that an upload ended, with success as the third argument.
     */
    public static void onVideoFinishedUploading(String videoId, VideoType videoType, boolean success) {
        LogUtils.LOGD(TAG, "onVideoFinishedUploading");
        final String className = "jp.co.dalrizo.openrec.Openrec";
        final String methodName = "onVideoFinishedUploading";
        Class<?> c = getClass(className);
		try {
	        Method[] ds = null;
			if(c != null) {
				ds = c.getMethods();
			}

	        for (Method d : ds) {
	            if (d.getName().equals(methodName) && d.getParameterTypes()[1] == int.class) {
					d.invoke(new Object(), videoId, videoType.getIntValue(), success);
					break;
	            }
	        }
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (Exception e) {
		}
	}

	/**
	 * Calls the first declared method with a matching name, with no argument when param is null
	 * and with param otherwise.
	 */
	public static void invokeMethod(String className, String methodName, String param) {
	    Class<?> c = getClass(className);
	    try {
	        Method[] ds = null;
			if(c != null) {
				// getDeclaredMethods also lists non-public methods. Invoking one of those raises
				// IllegalAccessException, which is printed, and the callback is skipped.
				ds = c.getDeclaredMethods();
			}

	        for (Method d : ds) {
	            if (d.getName().equals(methodName)) {
					// A null param selects the zero-argument call. An overload chosen by name
					// alone gets the wrong argument count, throws IllegalArgumentException, and
					// the final catch swallows it.
					if (param == null) {
					    d.invoke(new Object());
						break;
					}
					d.invoke(new Object(), param);
					break;
	            }
	        }
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (Exception e) {
		}
	}

	/**
	 * Returns null for a null or empty name, or when Class.forName can't load it. The callers then
	 * hit the null array, and their catches end the call quietly.
	 */
	private static Class<?> getClass(String className) {
	    Class<?> cls = null;
	    if (className != null && className.length() > 0) {
	            try {
	            	cls = Class.forName(className);
	            } catch (Exception e) {
				e.printStackTrace();
			}
	    }
		return cls;
	}
}
