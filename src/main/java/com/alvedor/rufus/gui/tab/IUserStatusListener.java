package com.alvedor.rufus.gui.tab;

/**
 * Classes that implement this interface are notified when user data is synced.
 *
 */
public interface IUserStatusListener {
    /**
     * Called once the user data has been synced.
     */
    void onUserDataSynced();
}
