/*
 * Turns incoming Android messages into spoken notifications: handleMessage reads a Bundle into a
 * UserTextNotification, appends it to a shared list, drops expired entries, sorts by descending
 * priority and speaks the head of the list through TextToSpeech. When an utterance finishes, the
 * progress listener posts work back onto this handler, which removes the finished entry and speaks
 * the next highest one. The list and lastQueuedNotification are only changed inside handleMessage
 * or posted runnables. Speaking relies on the list having been sorted first.
 */
package com.alvedor.rufus.usersession;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import app.download.FileLogger;
import app.download.ServerClock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class UserTextNotificationHandler extends Handler {
    final static private String TAG = "UserTextNotificationHandler";
    /**
     * A message is ignored unless its Bundle carries all five of these keys.
     */
    final static private String KEY_TIME = "rufusSystemTimeInMs";
    final static private String KEY_TYPE = "rufusUserTextNotificationType";
    final static private String KEY_MESSAGE = "rufusUserTextNotificationMessage";
    final static private String KEY_PRIORITY = "rufusUserTextNotificationPriority";
    final static private String KEY_TTL_IN_MS = "rufusUserTextNotificationTtlInMs";

    private TextToSpeech textToSpeech;
    /**
     * Kept sorted highest priority first after each handleMessage; removals keep that order, so
     * index 0 stays the highest.
     */
    List<UserTextNotification> userTextNotifications = new ArrayList<>();
    /**
     * Last notification handed to the engine, used to decide whether a new one may interrupt it.
     */
    UserTextNotification lastQueuedNotification;
    UserTextNotificationUtteranceProgressListener userTextNotificationUtteranceProgressListener =
            new UserTextNotificationUtteranceProgressListener();

    @Override
    public void handleMessage(Message msg) {
        Bundle b = msg.getData();

        boolean containsNeededKeys = b.containsKey(KEY_TIME) && b.containsKey(KEY_TYPE) &&
                b.containsKey(KEY_MESSAGE) && b.containsKey(KEY_PRIORITY) &&
                b.containsKey(KEY_TTL_IN_MS);

        if (containsNeededKeys) {
            UserTextNotification userTextNotification = new UserTextNotification();

            userTextNotification.systemTime = b.getLong(KEY_TIME);
            userTextNotification.type = b.getString(KEY_TYPE);
            userTextNotification.message = b.getString(KEY_MESSAGE);
            userTextNotification.priority = b.getInt(KEY_PRIORITY);

            // A TTL of zero or less becomes null, meaning the notification never expires.
            int ttl = b.getInt(KEY_TTL_IN_MS);
            if (ttl > 0){
                userTextNotification.ttlInMs = ttl;
            }else{
                userTextNotification.ttlInMs = null;
            }

            addNotification(userTextNotification);
            discardOutdatedNotifications();
            sortNotifications();
            speakNotificationWithHighestPriority();
        }
    }

    public UserTextNotificationHandler(Context context) {
        // Engine setup is asynchronous; the US locale is set only if initialization did not report
        // ERROR.
        textToSpeech = new TextToSpeech(context, status -> {
            if (status != TextToSpeech.ERROR) {
                textToSpeech.setLanguage(Locale.US);
            }
        });
        textToSpeech.setOnUtteranceProgressListener(userTextNotificationUtteranceProgressListener);
    }

    private void addNotification(UserTextNotification u) {
        FileLogger.debug(TAG, "Adding UserTextNotification:" + u);
        userTextNotifications.add(u);
    }

    /**
     * Ids come from systemTime, so two notifications with the same time share an id and only the
     * first match is removed.
     */
    private void removeNotification(String notificationID) {
        Iterator<UserTextNotification> it = userTextNotifications.iterator();

        while (it.hasNext()) {
            UserTextNotification u = it.next();
            if (u.getId().equals(notificationID)) {
                it.remove();
                break;
            }
        }
    }

    /**
     * Runs before sorting and after each finished utterance so expired entries are never chosen to
     * be spoken.
     */
    private void discardOutdatedNotifications() {
        Iterator<UserTextNotification> it = userTextNotifications.iterator();
        while (it.hasNext()) {
            UserTextNotification u = it.next();
            if (u.isOutDated()) {
                FileLogger.debug(TAG, "Removing outdated message: " + u.getId());
                it.remove();
            }
        }
    }

    private void sortNotifications() {
        // compareTo orders by ascending priority, so reverse order puts priorities 1, 5, 3 as 5,
        // 3, 1. The sort is stable, so equal priorities keep arrival order.
        userTextNotifications.sort(Collections.reverseOrder());
    }

    private UserTextNotification getUserTextNotificationWithHighestPriority() {
        UserTextNotification nextUserTextNotification = null;

        if (userTextNotifications.size() > 0) {
            nextUserTextNotification = userTextNotifications.get(0);
        }

        return nextUserTextNotification;
    }

    private void speak(UserTextNotification u) {
        // QUEUE_FLUSH cuts off whatever is playing; the id passed here is what onDone later
        // receives for removal.
        textToSpeech.speak(u.message, TextToSpeech.QUEUE_FLUSH, null, u.getId());
        lastQueuedNotification = u;
    }

    private void speakNotificationWithHighestPriority() {
        UserTextNotification u = getUserTextNotificationWithHighestPriority();

        if (u == null) {
            FileLogger.debug(TAG, "No notifications left");
            return;
        } else {
            FileLogger.debug(TAG, "New highest priority message is: " + u.getId());
        }

        boolean isSpeaking = textToSpeech.isSpeaking();
        if (isSpeaking) {
            FileLogger.debug(TAG, "TTS is currently in use");
            boolean hasPlayedBackNotification = lastQueuedNotification != null;
            // Interrupts only for a strictly higher priority than the last queued one, e.g. 5 over
            // 3 but not 3 over 3; with nothing queued yet, it never interrupts.
            boolean hasMoreImportantNotification = hasPlayedBackNotification && u.compareTo(lastQueuedNotification) > 0;

            if (hasMoreImportantNotification){
                FileLogger.debug(TAG, "Overwriting output: next is ID: " + u.getId());
                speak(u);
            }else {
                FileLogger.debug(TAG, "Not overwriting output: " + u.getId() + " has too low priority");
            }
        } else {
            FileLogger.debug(TAG, "TTS is free: next is output ID: " + u.getId());
            speak(u);
        }
    }

    static class UserTextNotification implements Comparable<UserTextNotification> {
        long systemTime;
        String type;
        String message;
        int priority;
        Integer ttlInMs;

        /**
         * Compares by priority alone; time and type play no part.
         */
        @Override
        public int compareTo(UserTextNotification userTextNotification) {
            return Integer.compare(this.priority, userTextNotification.priority);
        }

        @Override
        public String toString() {
            return "UserTextNotification{" +
                    "systemTime=" + systemTime +
                    ", type='" + type + '\'' +
                    ", message='" + message + '\'' +
                    ", priority=" + priority +
                    ", ttlInMs=" + (ttlInMs != null ? ttlInMs : -1) +
                    '}';
        }

        public long getAgeInMs() {
            return ServerClock.getCurrentTime() - systemTime;
        }

        /**
         * With systemTime 1000, ttlInMs 500 and a server clock reading 1600, the age is 600, which
         * exceeds 500, so it is outdated.
         */
        public boolean isOutDated() {
            if (ttlInMs != null) {
                return getAgeInMs() > ttlInMs;
            } else {
                return false;
            }
        }

        /**
         * The id is the send time as a decimal string, matching the utterance id given to the
         * engine.
         */
        public String getId() {
            return "" + systemTime;
        }
    }

    class UserTextNotificationUtteranceProgressListener extends UtteranceProgressListener {
        @Override
        public void onStart(String s) {
        }

        @Override
        public void onDone(String messageId) {
            FileLogger.debug(TAG, "Message with id " + messageId + " is done");
            // Posting moves the cleanup onto this handler's thread, so the shared list is not
            // changed from the listener's own thread.
            UserTextNotificationHandler.this.post(() -> {
                removeNotification(messageId);
                discardOutdatedNotifications();
                speakNotificationWithHighestPriority();
            });
        }

        @Override
        public void onError(String s) {
        }
    }
}
