/*
 * Resets the SDK's process-wide static state so that each Robolectric test starts the way a new
 * process would, even when earlier tests ran in the same JVM. Private singletons and lists are
 * replaced by reflection, and public statics are assigned directly. Tests call reset first in
 * setUp, before the game activity is built, so the game then builds its state again from scratch.
 */
package jp.co.dalrizo.openrec;

import java.lang.reflect.Field;
import java.util.ArrayList;

import jp.co.dalrizo.openrec.database.DbManager;
import jp.co.dalrizo.openrec.model.LoginUserInfo;
import jp.co.dalrizo.openrec.service.NiconicoUploadService;
import jp.co.dalrizo.openrec.service.RetryUploadService;
import jp.co.dalrizo.openrec.ui.OpenrecActivity;
import jp.co.dalrizo.openrec.ui.PostVideoActivity;
import unnamed.OpenRecManager;
import unnamed.SdkConfig;

/**
 * Each test is a new install of the game: the SDK's process-wide state starts as a new process's
 * would, however many tests ran before in this JVM.
 */
final class FreshInstall {
    private FreshInstall() {
    }

    static void reset() throws Exception {
        set(LoginUserInfo.class, "instance", null);
        set(DbManager.class, "sInstance", null);
        set(OpenrecActivity.class, "sTrimCallbacks", new ArrayList<OpenrecActivity.TrimCallback>());
        set(RetryUploadService.class, "sExecutedForceRetry", false);
        PostVideoActivity.sHasIconVideo = false;
        PostVideoActivity.sCanPostVideo = true;
        PostVideoActivity.sTrimmedDuration = 0;
        NiconicoUploadService.mNicoEntity = null;
        OpenRecManager.firstFrame = true;
        SdkConfig.useCriAudio = false;
    }

    /**
     * Looks up a field declared on the class itself, opens it past its access modifier and writes
     * it with a null target, which works only for static fields. A wrong name throws
     * NoSuchFieldException, and a value of the wrong type throws IllegalArgumentException.
     */
    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
