package jp.co.dalrizo.openrec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A filter for the community's movie list (Openrec.showVideoWithFilter). Its toString is the JSON
 * that the home screen posts.
 */
public class Condition {
    private final JSONObject json = new JSONObject();

    public Condition put(String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
