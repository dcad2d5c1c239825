/*
 * Keeps the signed-in user's terminal id, token and login flags as one process-wide instance
 * backed by private SharedPreferences. Construction reads the stored values, then load registers
 * with the server through RequestUtils.registerUser, overwrites fields from the response and
 * writes them back. getInstanceAndLoad repeats that registration on an existing instance, while
 * the setters and saveJson update memory and preferences without calling load.
 */
package jp.co.dalrizo.openrec.model;

import android.content.Context;
import android.content.SharedPreferences;

import jp.co.dalrizo.openrec.util.RequestUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginUserInfo {
    private static final String PROPERTY_USER_TOKEN = "user_token";
    private static final String PROPERTY_UUID = "uuid";
    private static final String PROPERTY_IS_AUTH_TWITTER = "is_auth_twitter";
    private static final String PROPERTY_IS_AUTH_FACEBOOK = "is_auth_facebook";
    private static final String PROPERTY_ICON_FILE = "icon_file";

    private static final String PROPERTY_OPENREC_CONNECT_STATUS = "openrec_connect_status";

    private static final String PREFERENCES = "jp.co.dalrizo.openrec_android.userinfo";
    private String mUserToken;
    private String mUuid;
    private boolean mIsAuthTwitter;
    private boolean mIsAuthFacebook;
    private boolean mOpenrecConnectStatus;

    private String mIconFile;

    private LoginUserInfo(Context context){
        final SharedPreferences sp = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // mUuid is still unassigned here, so the default is null when no uuid is stored; that
        // value is what load sends on first registration.
        mUuid = sp.getString(PROPERTY_UUID, mUuid);
        mUserToken = sp.getString(PROPERTY_USER_TOKEN, null);
        mIsAuthTwitter = sp.getBoolean(PROPERTY_IS_AUTH_TWITTER, false);
        mIsAuthFacebook = sp.getBoolean(PROPERTY_IS_AUTH_FACEBOOK, false);
        mIconFile = sp.getString(PROPERTY_ICON_FILE, null);

        // load runs inside the constructor, so a network or JSON failure escapes as
        // RuntimeException and getInstance leaves instance null, letting the next call retry.
        load(context);
    }

    private void load(Context context){
        try {
            final JSONObject jsonData = RequestUtils.registerUser(context, mUuid);
            // A missing terminal_id or user_token only skips that field and keeps the current
            // value.
            try {
                String stringUuid = jsonData.getString("terminal_id");
                if (stringUuid != null) {
                    mUuid = stringUuid;
                }
            } catch (Exception e) {

            }
            try {
                String userToken = jsonData.getString("user_token");
                if (userToken != null)
                    mUserToken = userToken;
            } catch (Exception e) {

            }
            // These three flags are required: a missing one throws JSONException, rethrown
            // unchecked before anything is written, though mUuid and mUserToken may already have
            // changed in memory.
            mIsAuthTwitter = jsonData.getBoolean("twitter_login_status");
            mIsAuthFacebook = jsonData.getBoolean("facebook_login_status");
            mOpenrecConnectStatus = jsonData.getBoolean("openrec_connect_status");
            // Saving token.
            final SharedPreferences sp = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sp.edit();
            editor.putString(PROPERTY_UUID, mUuid);
            editor.putString(PROPERTY_USER_TOKEN, mUserToken);
            editor.putBoolean(PROPERTY_IS_AUTH_TWITTER, mIsAuthTwitter);
            editor.putBoolean(PROPERTY_IS_AUTH_FACEBOOK, mIsAuthFacebook);
            editor.putBoolean(PROPERTY_OPENREC_CONNECT_STATUS, mOpenrecConnectStatus);
            // apply queues the write in the background; getters return the fields, so they see the
            // new values at once.
            editor.apply();
        }catch(RequestUtils.NetworkException e){
            throw new RuntimeException(e);
        }catch(JSONException e){
            throw new RuntimeException(e);
        }
    }

    private static LoginUserInfo instance;

    /**
     * The context from the first call builds the instance and runs its registration on the calling
     * thread; later calls ignore cont.
     */
    public static synchronized LoginUserInfo getInstance(Context cont) {
        if (instance == null) {
            instance = new LoginUserInfo(cont);
        }
        return instance;
    }

    /**
     * Registers again on every call after the first; if that fails the exception propagates but
     * the existing instance stays, possibly with some fields already updated.
     */
    public static synchronized LoginUserInfo getInstanceAndLoad(Context cont) {
        if (instance == null) {
            instance = new LoginUserInfo(cont);
        }else{
            instance.load(cont);
        }
        return instance;
    }

    public String getUuid() {
        return mUuid;
    }

    public String getUserToken() {
        return mUserToken;
    }

    public boolean isAuthTwitter() {
        return mIsAuthTwitter;
    }

    /**
     * Changes only the local flag and its stored copy; no server request is made, and the next
     * successful load overwrites it with the server's value.
     */
    public void setAuthTwitter(Context context, boolean isAuthTwitter) {
        mIsAuthTwitter = isAuthTwitter;
        final SharedPreferences sp = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(PROPERTY_IS_AUTH_TWITTER, mIsAuthTwitter);
        editor.apply();
    }

    public boolean isAuthFacebook() {
        return mIsAuthFacebook;
    }
    
    public boolean isOpenrecConnectStatus() {
        return mOpenrecConnectStatus;
    }

    public void setAuthFacebook(Context context, boolean isAuthFacebook) {
        mIsAuthFacebook = isAuthFacebook;
        final SharedPreferences sp = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(PROPERTY_IS_AUTH_FACEBOOK, mIsAuthFacebook);
        editor.apply();
    }

    public String getIconFile() {
        return mIconFile;
    }

    public void saveJson(Context context, JSONObject json){
        try {
            final SharedPreferences sp = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sp.edit();

            // Expects a data object holding user_token and both login flags; icon_file is optional
            // and optString stores an empty string when it is absent.
            final JSONObject data = json.getJSONObject("data");
            mUserToken = data.getString("user_token");
            editor.putString(PROPERTY_USER_TOKEN, mUserToken);
            mIsAuthTwitter = data.getBoolean("twitter_login_status");
            editor.putBoolean(PROPERTY_IS_AUTH_TWITTER, mIsAuthTwitter);
            mIsAuthFacebook = data.getBoolean("facebook_login_status");
            editor.putBoolean(PROPERTY_IS_AUTH_FACEBOOK, mIsAuthFacebook);
            mIconFile = data.optString("icon_file");
            editor.putString(PROPERTY_ICON_FILE, mIconFile);

            // A JSONException before this line leaves preferences unchanged, but fields assigned
            // before the failure keep their new values.
            editor.apply();
        }catch(JSONException e){
            throw new RuntimeException(e);
        }
    }

    @Override
    public String toString() {
        return "UserInfo{" +
               "mUserToken='" + mUserToken + '\'' +
               ", mUuid='" + mUuid + '\'' +
               ", mIsAuthTwitter=" + mIsAuthTwitter +
               ", mIsAuthFacebook=" + mIsAuthFacebook +
               ", mIconFile='" + mIconFile + '\'' +
               '}';
    }
}
