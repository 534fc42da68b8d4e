/*
 * Ties a PrefsStore to a private SharedPreferences file for one user, named "user" plus the id;
 * for example, userId 7 opens "user7". The static helpers let other code open that same file
 * without creating a store.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Generic class to load/save all prefs associated with userId
 * @param <T> class to load/save
 */
public abstract class UserPrefsStore<T> extends PrefsStore<T> {

    protected int userId;

    public static String getPrefsName(int userId) {
        return "user" + userId;
    }

    public static int getMode() {
        return Context.MODE_PRIVATE;
    }

    public static SharedPreferences openPrefs(Context context, int userId) {
        return context.getSharedPreferences(getPrefsName(userId),getMode());
    }

    public UserPrefsStore(Context context, int userId) {
        super(context, openPrefs(context,userId));
        this.userId = userId;
    }

    public int getUserId() {
        return userId;
    }


}
