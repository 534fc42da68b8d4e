/*
 * Ties a SharedPreferences-backed data access object to one user. Each user id maps to its own
 * private preferences file, named from the id. The constructor opens that file before it stores
 * the id, so the static helpers must work without any instance state.
 */
package com.alvedor.rufus.dao.shared_preferences;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class BaseUserDao<T> extends BaseSharedPreferencesDao<T> {

    protected int userId;

    public BaseUserDao(Context context, int userId) {
        super(context, getSharedPreferences(context, userId));
        this.userId = userId;
    }

    public static String getSharedPreferenceName(int userId){
        // For example, userId 7 gives the file name user7.
        return "user"+userId;
    }

    public static int getSharedPreferenceMode(){
        return Context.MODE_PRIVATE;
    }

    public static SharedPreferences getSharedPreferences(Context context, int userId){
        return context.getSharedPreferences(
                getSharedPreferenceName(userId),
                getSharedPreferenceMode()
        );
    }

    public int getUserId() {
        return userId;
    }

    /**
     * Changes only the field; prefs and editor still point at the file picked by the constructor's
     * id.
     */
    public void setUserId(int userId) {
        this.userId = userId;
    }
}
