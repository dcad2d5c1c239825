package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's preferences, in the same "db_openrec" file the recorder and screens use.
 */
final class PrefsHolder {
    final SharedPreferences prefs;

    PrefsHolder(Context context) {
        this.prefs = context.getSharedPreferences("db_openrec", Context.MODE_PRIVATE);
    }
}
