/*
 * Wraps a private SharedPreferences file; only a manager built with mode "edit" gets an editor, so
 * SaveIntData on any other mode throws NullPointerException.
 */
package app.teltefen;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefManager {
    private final SharedPreferences pref;
    private SharedPreferences.Editor editor;

    public PrefManager(Context context, String name, String mode) {
        pref = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        if (mode.equals("edit")) {
            editor = pref.edit();
        }
    }

    public int ReadInt(String key) {
        // A missing key reads as 0.
        return pref.getInt(key, 0);
    }

    public void SaveIntData(String key, int value) {
        editor.putInt(key, value).apply();
    }
}
