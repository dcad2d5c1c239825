/*
 * Resets stale retry state once per process and then asks the app class for S3 keys, whose arrival
 * starts the follow-up upload service. An intent flagged as coming from a connectivity change
 * skips the reset. onHandleIntent does nothing unless an app key is stored. The key request is
 * made by reflection, and onObtainKeys, called back with the keys, uses the context stored by
 * requestKey, so it must come after it.
 */
package jp.co.dalrizo.openrec.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import jp.co.dalrizo.openrec.database.DbManager;
import jp.co.dalrizo.openrec.database.UploadTargetsData;
import jp.co.dalrizo.openrec.util.AmazonS3Constants;
import jp.co.dalrizo.openrec.util.LogUtils;
import jp.co.dalrizo.openrec.util.RequestUtils;

public class RetryUploadService extends IntentService {

    private static final String TAG = "RetryUploadService";
    /**
     * Marks an intent as coming from a connectivity change; a missing extra counts as false.
     */
    public static final String FROMNETWORKKEY = "connectivity";
    /**
     * Static, so the reset branch runs only on the first non-connectivity intent in each process.
     */
    private static boolean sExecutedForceRetry = false;
    private ArrayList<UploadTargetsData> mDataList;
    private DbManager mDbManager;

    private static Context mContext = null;

    /**
     * Sends the connectivity flag as false, so the first such call in a process takes the reset
     * branch.
     */
    public static void uploadForceRetry(Context context) {
        LogUtils.LOGD(TAG,"uploadForceRetry");

        Intent intentRetry = new Intent(context,RetryUploadService.class);
        intentRetry.putExtra(FROMNETWORKKEY,false);
        context.startService(intentRetry);
    }

    public RetryUploadService() {
        super("RetryUploadService");
    }

    @Override
    public void onCreate() {

        LogUtils.LOGD(TAG,"onCreate");
        super.onCreate();

        RequestUtils.prepare(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onHandleIntent(Intent intent) {

        LogUtils.LOGD(TAG,"onHandleIntent");

        if(RequestUtils.getAppKey(getApplicationContext()) != null) {

            boolean isConnectivityChange = intent.getBooleanExtra(FROMNETWORKKEY,false);

            SharedPreferences sharedPreferences = getSharedPreferences("db_openrec", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();

            /**前回の処理が未完のままKILLされた時に、リトライ状態を初期化**/
            if((isConnectivityChange == false) && (sExecutedForceRetry == false)) {
                sExecutedForceRetry = true;

                // An absent key reads as 1 and is therefore written as 0; other values are left
                // unchanged.
                int retryStatus = sharedPreferences.getInt("openrec_retry_uploading_status",1);
                if(retryStatus == 1) {
                    editor.putInt("openrec_retry_uploading_status", 0);
                    editor.apply();
                }
                mDataList = new ArrayList<UploadTargetsData>();
                mDbManager = DbManager.getInstance(getApplicationContext());

                // The stored list replaces the empty one made above; each row then gets
                // initial_uploading_status 0.
                mDataList = mDbManager.getUploadTargetsDataList();
                for(UploadTargetsData data : mDataList) {
                    data.initial_uploading_status = 0;
                    mDbManager.updateUploadTargets(data);
                }
            } else {
                LogUtils.LOGD(TAG, "On network connectivity change");
            }

            requestKey();
        }
    }

    private void requestKey() {
        String klassTxt = "jp.co.dalrizo.openrec.Openrec";
        String methodTxt = "requestS3Keys";

        mContext = getApplicationContext();

        Class<?> klass = getClass(klassTxt);

        try {

            Method[] methods = null;

            if (klass != null) {
                methods = klass.getDeclaredMethods();
            }

            // If Class.forName failed, methods is still null, the loop throws NullPointerException
            // and the catch below swallows it, so no keys are requested.
            for (Method method : methods) {
                if (method.getName().equals(methodTxt)) {
                    method.setAccessible(true);
                    // Each declared method named requestS3Keys is called with no arguments; the
                    // plain Object receiver is ignored by reflection for a static method.
                    method.invoke(new Object());
                }
            }

        } catch (NullPointerException e) {
        } catch (InvocationTargetException e) {
        } catch (IllegalAccessException e) {
        }
    }

    private Class<?> getClass(String klassTxt) {
        Class<?> klass = null;
        if (null != klassTxt && klassTxt.length() > 0) {
            try {
                klass = Class.forName(klassTxt);
            } catch (Exception e1) {
                klass = null;
            }
        }
        return klass;
    }

    /**
     * Stores the keys in AmazonS3Constants' static fields before starting RetryUploadServieProc,
     * so that service finds them set; mContext comes from requestKey and is null if that has not
     * run in this process.
     */
    public static final void onObtainKeys(String akey,String skey) {
        final String METHOD_NAME = "onObtainKeys";
        LogUtils.LOGD(TAG,METHOD_NAME);

        AmazonS3Constants.ACCESS_KEY = akey;
        AmazonS3Constants.SECRET_KEY = skey;

        Intent intent = new Intent(mContext,RetryUploadServieProc.class);

        mContext.startService(intent);

    }
}
