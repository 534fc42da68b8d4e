/*
 * Base for data access objects that keep their data in one SharedPreferences file. The constructor
 * opens a single Editor for that file, and subclasses write into it. commit or apply then flushes
 * whatever has been staged. Each subclass decides what counts as existing data.
 */
package com.alvedor.rufus.dao.shared_preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.alvedor.rufus.dao.Dao;

public abstract class BaseSharedPreferencesDao<T> extends Dao<T> {

    protected Context              context;
    protected SharedPreferences    prefs;
    protected SharedPreferences.Editor editor;

    public BaseSharedPreferencesDao(Context context, SharedPreferences prefs){
        this.context = context;
        this.prefs   = prefs;
        // One editor is kept for the object's lifetime, so values put across several calls pile up
        // until commit or apply is called.
        this.editor  = prefs.edit();
    }

    public Context getContext() {
        return context;
    }

    public SharedPreferences getSharedPreferences(){
        return prefs;
    }
    public abstract boolean doesPreferencesExist();

    public boolean commit(){
        return editor.commit();
    }

    public void apply(){
        editor.apply();
    }

    @Override
    public boolean delete(){
        return false;
    }
}
