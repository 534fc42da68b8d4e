/*
 * Base for stores that keep a value in one SharedPreferences file. It holds the context, the file
 * and one editor created at construction, so every put made through that editor builds up until
 * commit writes them together and reports success.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import app.io.Saver;

/**
 * Generic class relating to loading/saving using SharedPreferences.
 * @param <T> class to load/save
 */
public abstract class PrefsStore<T> extends Saver<T> {

    protected Context context;
    protected SharedPreferences prefs;
    protected SharedPreferences.Editor editor;

    public PrefsStore(Context context, SharedPreferences prefs) {
        this.context = context;
        this.prefs = prefs;
        this.editor = prefs.edit();
    }

    public boolean commit() {
        return editor.commit();
    }

    public SharedPreferences getPrefs() {
        return prefs;
    }
}
