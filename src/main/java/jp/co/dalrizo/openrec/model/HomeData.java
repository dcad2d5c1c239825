package jp.co.dalrizo.openrec.model;

import android.content.Context;

import jp.co.dalrizo.openrec.util.RequestUtils;

/**
 * What the home screen needs when it is opened from inside the SDK: the game's key and the
 * player, whose level and id are the ones stored at the last post or home visit.
 */
public class HomeData {
    private final Context context;
    private final String dev_key;
    private final String nickname;

    public HomeData(Context context, String devKey, String nickname) {
        this.context = context;
        this.dev_key = devKey;
        this.nickname = nickname;
    }

    public Context getContext() {
        return context;
    }

    public String getDev_key() {
        return dev_key;
    }

    public String getNickname() {
        return nickname;
    }

    public int getLevel() {
        return RequestUtils.getPrefLevel(context);
    }

    public String getPlayerId() {
        return RequestUtils.getPrePlayerId(context);
    }
}
