package app.io;

/**
 * Checked error for preference load and save failures; it carries only a message.
 */
public class PreferencesException extends Exception {

    public PreferencesException(String errorMsg){
        super(errorMsg);
    }
}
