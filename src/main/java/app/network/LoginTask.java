/*
 * Logs a user in on a background thread and delivers a LoginResult to the callback through
 * onPostExecute on the main thread. The names gast and guest log in at once as user 0 with no
 * network call. Otherwise an online handshake runs: a connect request returns a session id,
 * callback URL and key, the password is AES-encrypted with that key and posted to the callback
 * URL, and the JSON reply fills the result. Only an exception thrown out of the online path leads
 * to the offline check against a cached user in the ItemMap.
 */
package app.network;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

import app.download.FileLogger;
import app.settings.ItemMap;

public class LoginTask extends AsyncTask<String, Void, LoginTask.LoginResult> {
    private static final String TAG = LoginTask.class.getSimpleName();

    /**
     * Used only by the offline path, looked up by the email exactly as typed.
     */
    private final ItemMap userCache;
    private final LoginCallback callback;
    /**
     * Set at the start of doInBackground and then read by both login helpers, so those helpers
     * rely on running after that assignment.
     */
    private String email;
    private String password;
    private String sessionId;
    private String callbackUrl;

    public interface LoginCallback {
        void onLoginResult(LoginResult result);
    }

    /**
     * Fields the builder does not set keep Java defaults: loggedIn false, userId 0, strings null.
     * The guest result, for example, has null sessionId and callbackUrl.
     */
    public static class LoginResult {
        private boolean loggedIn;
        private String sessionId;
        private String callbackUrl;
        private int userId;
        private String userName;
        private String errorMessage;

        private LoginResult() {
        }

        public static class Builder {
            private final LoginResult result;

            public Builder() {
                result = new LoginResult();
            }

            public LoginResult build() {
                return result;
            }

            public Builder setCallbackUrl(String url) {
                result.callbackUrl = url;
                return this;
            }

            public Builder setErrorMessage(String message) {
                result.errorMessage = message;
                return this;
            }

            public Builder setLoggedIn(boolean loggedIn) {
                result.loggedIn = loggedIn;
                return this;
            }

            public Builder setUserName(String name) {
                result.userName = name;
                return this;
            }

            public Builder setSessionId(String sessionId) {
                result.sessionId = sessionId;
                return this;
            }

            public Builder setUserId(int userId) {
                result.userId = userId;
                return this;
            }

        }

        public String getCallbackUrl() {
            return callbackUrl;
        }

        public String getSessionId() {
            return sessionId;
        }

        public int getUserId() {
            return userId;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public boolean isLoggedIn() {
            return loggedIn;
        }
    }

    /**
     * Encrypts the password with AES/CBC/PKCS5Padding using the key sent by the server and a fixed IV.
     * Output format: comma-separated unsigned byte values
     *
     * @param password   The plain text password to encrypt
     * @param passKeyStr The encryption key obtained from server
     * @return comma-separated byte values as string, or empty string on error
     */
    public static String encryptPassword(String password, String passKeyStr) {
        try {
            String androidInitVector = "appivwith16bytes";  // 16 chars for 128-bit IV

            // Create initialization vector parameter
            IvParameterSpec iv = new IvParameterSpec(androidInitVector.getBytes(StandardCharsets.UTF_8));
            // Initialize cipher for AES/CBC/PKCS5Padding
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

            // Use the key string obtained from server
            byte[] keyBytes = passKeyStr.getBytes(StandardCharsets.UTF_8);
            // The key is the UTF-8 bytes of the server string, so that string must encode to 16,
            // 24 or 32 bytes. Any other length makes cipher.init throw InvalidKeyException, which
            // the catch turns into an empty string.
            SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, "AES");

            // Initialize for encryption
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, iv);

            // Encrypt the password
            byte[] encrypted = cipher.doFinal(password.getBytes());

            // Convert to a comma-separated string of unsigned byte values
            StringBuilder csvResult = new StringBuilder();
            // PKCS5 padding rounds the ciphertext up to a multiple of 16 bytes, so a 5-byte
            // password yields 16 numbers and a 16-byte password yields 32.
            for (int i = 0; i < encrypted.length; i++) {
                // Convert to unsigned byte value (0-255) for CSV output
                int unsignedByte = encrypted[i] & 0xFF;
                // Masking with 0xFF turns signed bytes into 0–255; for example, byte -56 is
                // written as 200.
                csvResult.append(unsignedByte);

                // A separator goes only between values, giving output like 12,200,7 with no
                // trailing comma.
                if (i < encrypted.length - 1) {
                    csvResult.append(",");
                }
            }

            return csvResult.toString();

        } catch (Exception e) {
            FileLogger.info(TAG, "Error encrypting password", e);
            // The empty string is the failure signal that tryOnlineLogin checks for.
            return "";
        }
    }

    public LoginTask(ItemMap userCache, LoginCallback callback) {
        this.userCache = userCache;
        this.callback = callback;
    }

    @Override
    protected LoginResult doInBackground(String... params) {
        // params must hold email, then password. With fewer elements this throws
        // ArrayIndexOutOfBoundsException outside any catch.
        email = params[0];
        password = params[1];

        FileLogger.info(TAG, "Starting login process for " + email);

        // The match ignores case, so "Guest" or "GAST" skip both the online and offline checks
        // regardless of the password.
        if (email.equalsIgnoreCase("gast") || email.equalsIgnoreCase("guest")) {
            LoginResult.Builder builder = new LoginResult.Builder();
            return builder.setLoggedIn(true).setUserName("Gast").setUserId(0).build();
        }

        try {
            // Only a thrown exception triggers the offline fallback; a server reply with loggedIn
            // false is returned as it is.
            return tryOnlineLogin();
        } catch (Exception e) {
            FileLogger.info(TAG, "Online login failed", e);
            return tryOfflineLogin();
        }
    }

    @Override
    protected void onPostExecute(LoginResult result) {
        // doInBackground returns only results from build(), never null, so result.loggedIn can be
        // read directly; the callback then runs on the main thread.
        FileLogger.debug(TAG, "User login " + (result.loggedIn ? "success" : "failed"));
        if (callback != null) {
            callback.onLoginResult(result);
        }
    }

    private LoginResult tryOnlineLogin() throws IOException, JSONException {
        FileLogger.debug(TAG, "Trying online login");
        LoginResult.Builder builder = new LoginResult.Builder();

        // Step 1: Connect to server to get session info
        String connectUrl = System.getProperty("app.connectUrl", "https://www.service.example/appserver/connect.php");
        // The app.connectUrl system property overrides the connect address; without it the
        // built-in default is used.
        HttpConnection connectConnection = new HttpConnection(connectUrl);

        // Only the email, protocol version 2 and mode android go to the connect step; the password
        // is not sent here.
        Uri.Builder uriBuilder = new Uri.Builder()
                .appendQueryParameter("version", Integer.toString(2))
                .appendQueryParameter("email", email)
                .appendQueryParameter("mode", "android");

        String connectResponse;
        // disconnect in finally runs even if send or read throws. The IOException still propagates
        // and leads to the offline fallback.
        try {
            connectConnection.sendRequest(uriBuilder.build().getEncodedQuery());
            connectResponse = connectConnection.readResponse();
        } finally {
            connectConnection.disconnect();
        }

        // Parse connect response JSON
        String passkey = "";
        try {
            JSONObject connectJson = new JSONObject(connectResponse);
            FileLogger.debug(TAG, "Connect server response received");

            // optString with an empty default turns missing keys into empty strings, and all three
            // values must be non-empty to continue. sessionId and callbackUrl are kept in fields
            // for the login step.
            sessionId = connectJson.optString("sessionid", "");
            callbackUrl = connectJson.optString("callback", "");
            passkey = connectJson.optString("key", "");

            if (sessionId.isEmpty() || callbackUrl.isEmpty() || passkey.isEmpty()) {
                return builder.setLoggedIn(false)
                        .setErrorMessage("Login failed: missing required parameters")
                        .build();
            }

        } catch (JSONException e) {
            // An unparsable connect reply returns a failure result instead of throwing, so it does
            // not lead to the offline login.
            FileLogger.info(TAG, "Error parsing Json: " + e.toString());
            return builder.setLoggedIn(false)
                    .setErrorMessage("Login failed: server return invalid JSON " + e.toString())
                    .build();
        }

        // Step 2: Encrypt password using the passkey returned from the server
        String encryptedPassword = encryptPassword(password, passkey);
        // An empty result means encryptPassword caught an exception, for example a key of the
        // wrong length.
        if (encryptedPassword.isEmpty()) {
            return builder.setLoggedIn(false)
                    .setErrorMessage("Login failed: password encryption failed")
                    .build();
        }

        // Step 3: Now connect to the callback URL to actually login
        HttpConnection loginConnection = new HttpConnection(callbackUrl);

        // pw carries the comma-separated byte values, and getEncodedQuery percent-encodes each
        // comma as %2C; params is sent with an empty value.
        uriBuilder = new Uri.Builder()
                .appendQueryParameter("action", "login")
                .appendQueryParameter("session", sessionId)
                .appendQueryParameter("email", email)
                .appendQueryParameter("pw", encryptedPassword)
                .appendQueryParameter("params", "");

        String loginResponse;
        try {
            loginConnection.sendRequest(uriBuilder.build().getEncodedQuery());

            loginResponse = loginConnection.readResponse();
        } finally {
            loginConnection.disconnect();
        }

        FileLogger.debug(TAG, "Login server response: " + loginResponse);

        // A reply that is not JSON, or that lacks userid, name or loggedin, throws JSONException
        // out of this method and so falls back to the offline login.
        if (loginResponse != null) {
            JSONObject loginJson = new JSONObject(loginResponse);
            String errorString = loginJson.optString("errortext");
            int error = loginJson.optInt("error");
            // A positive error code with no text gets a generic message:
            // {"error":1,"errortext":""} yields "Invalid username/password". With error 0 the
            // server text is kept as it is, even when empty.
            if (error > 0 && errorString.isEmpty()) {
                errorString = "Invalid username/password";
            }
            // Any loggedin value above 0 counts as logged in. callbackUrl and sessionId from the
            // connect step are returned with the result.
            builder.setUserId(loginJson.getInt("userid"))
                    .setUserName(loginJson.getString("name"))
                    .setLoggedIn(loginJson.getInt("loggedin") > 0)
                    .setErrorMessage(errorString)
                    .setCallbackUrl(callbackUrl)
                    .setSessionId(sessionId);
        }
        return builder.build();
    }

    private LoginResult tryOfflineLogin() {
        FileLogger.debug(TAG, "Trying offline login");
        LoginResult.Builder builder = new LoginResult.Builder();

        // Without a cached entry for this exact email, the offline login fails with a hint to try
        // online.
        ItemMap.Item cachedUser = userCache.get(email);
        if (cachedUser != null) {
            // The comparison is exact and case-sensitive against the stored password; a match
            // restores the cached id and name without any network call.
            if (cachedUser.getPassword().equals(password)) {
                builder.setUserId(cachedUser.getUserId())
                        .setUserName(cachedUser.getUserName())
                        .setLoggedIn(true);
            } else {
                builder.setLoggedIn(false).setErrorMessage("Login or password incorrect. Try online login.");
            }
        } else {
            builder.setLoggedIn(false)
                    .setErrorMessage("User not in cache. Try online login.");
        }
        return builder.build();
    }


}
