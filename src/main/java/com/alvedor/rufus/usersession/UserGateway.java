package com.alvedor.rufus.usersession;

import android.content.Context;

import com.alvedor.rufus.RufusRegistry;
import com.alvedor.rufus.common.Log;
import com.alvedor.rufus.dao.DaoException;
import com.alvedor.rufus.dao.shared_preferences.UserDao;
import com.alvedor.rufus.environment.User;
import com.alvedor.rufus.server.AdditionalUserDataSyncTask;
import com.alvedor.rufus.server.UserSyncTask;

import java.io.File;
import java.util.concurrent.ExecutionException;

public class UserGateway {

    public static String TAG = UserGateway.class.getSimpleName();

    /**
     * Searches only the locally stored user preferences for a user with the
     * given email. Each stored user is first loaded with load(false) to compare
     * the email, and the matching one is then returned via load(true).
     *
     * @return User.GUEST for the guest email, User.NULL when no user is found.
     */
    public static User findByName(Context context, String email) {
        // Guest is matched before any disk access; a null email throws here.
        if (email.equals(User.GUEST.getEmail())) {
            return User.GUEST;
        }
        File preferenceStore = new File(context.getApplicationInfo().dataDir
                + "/shared_prefs");
        if (preferenceStore.exists()
                && preferenceStore.isDirectory()) {
            File[] userProfiles = preferenceStore
                    .listFiles((dir, filename) -> filename.matches("user\\d+"));
            if (userProfiles == null) {
                return User.NULL;
            } else {
                for (File userProfile : userProfiles) {
                    try {
                        // Strips the 4-character "user" prefix, e.g. "user12" gives id 12; a digit
                        // run too large for int throws NumberFormatException and is skipped.
                        int userId = Integer.parseInt(userProfile.getName().substring(4));
                        UserDao userDao = new UserDao(context, userId);
                        // Each profile is loaded with load(false) only to compare the email;
                        // load(true) runs just for the match. With duplicate emails, whichever
                        // file listFiles yields first wins, and that order is unspecified.
                        User queryUser = userDao.load(false);
                        if (queryUser.getEmail().equals(email)) {
                            return userDao.load(true);
                        }
                    } catch (NumberFormatException e) {
                        // file name is not a valid userN id
                        continue;
                    } catch (DaoException e) {
                        // no user found; ignore exception
                        continue;
                    }
                }
            }
        }
        return User.NULL;
    }

    /**
     * Loads the user from the local preferences. When no preferences exist for
     * the id, the user data is requested from the server.
     *
     * @return User.GUEST for id 0, otherwise the locally stored or server-loaded user, or User.NULL.
     */

    public static User findById(Context context, int userId) {

        // Id 0 is the guest and is never looked up locally or on the server.
        if (userId == 0) {
            return User.GUEST;
        }

        UserDao dao = new UserDao(context, userId);

        // When local preferences exist, a failed load returns User.NULL without trying the server.
        if (dao.doesPreferencesExist()) {

            try {
                return dao.load(true);
            } catch (DaoException e) {
                // ignore
            }
        } else {

            com.alvedor.rufus.environment.System systemInstance = RufusRegistry.getInstance().getSystem();
            String serverId = systemInstance.getServerCallBackURL();
            String sessionCookie = systemInstance.getServerSessionId();

            User _user = User.createWithDefaults(userId);

            try {
                UserSyncTask task = new UserSyncTask(_user, syncTaskResult -> {});

                // get() blocks the calling thread until the task finishes.
                String result = (String) task.execute(serverId, sessionCookie,
                    Integer.toString(2))
                    .get();

                // A non-null result is an error message; null means the sync succeeded.
                if (result != null) {
                    Log.e(TAG, "Failed to load user from server: could not request user data");
                    return User.NULL;
                } else {
                    // Additional data is requested only after the base user sync succeeded and
                    // fills the same _user object.
                    AdditionalUserDataSyncTask taskAdditionalData = new AdditionalUserDataSyncTask(
                            _user, syncTaskResult -> {});

                    String errorAdditionalData = (String) taskAdditionalData.execute(serverId, sessionCookie).get();
                    if(errorAdditionalData != null) {
                        Log.e(TAG, "Failed to load user from server: could not request additional data");
                        return User.NULL;
                    }
                    return _user;
                }
            } catch (InterruptedException | ExecutionException e) {
                Log.e(TAG, "Failed to load user from server: " + e.getMessage());
            }
        }

        return User.NULL;
    }

}
