package com.alvedor.rufus.server;

import android.net.Uri;
import android.os.AsyncTask;

import com.alvedor.rufus.common.Log;
import com.alvedor.rufus.environment.UserLoginCache;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginTask extends AsyncTask<String, Void, LoginTask.LoginResult> {

    private static final int CLIENT_API_VERSION = 2;
    private static final String TAG = LoginTask.class.getSimpleName();
    private String callbackURL;
    private String session;

    private String mUserLogin;
    private String mPassword;

    private final ILoginResultListener loginListener;
    private final UserLoginCache userLoginCache;

    public LoginTask(final UserLoginCache userLoginCache, final ILoginResultListener userLoginResultListener) {
        this.userLoginCache = userLoginCache;
        loginListener = userLoginResultListener;
    }

    ///Logs the user in online, falling back to the offline cache; guest logins always succeed
    @Override
    protected LoginTask.LoginResult doInBackground(String... params) {
        mUserLogin = params[0];
        if (mUserLogin == null) {
            throw new AssertionError();
        }
        mPassword = params[1];
        if (mPassword == null) {
            throw new AssertionError();
        }

        Log.i(TAG, "Starting login process for " + mUserLogin);
        LoginTask.LoginResult loginResult;

        if (mUserLogin.equalsIgnoreCase("gast") || mUserLogin.equalsIgnoreCase("guest")) {
            loginResult = new LoginTask.LoginResult.Builder()
                    .withLoginSuccess(true)
                    .withName("Gast")
                    .withUserId(0)
                    .build();
            return loginResult;
        }

        try {
            loginResult = tryOnlineLogin();
        } catch (final Exception e) {
            Log.i(TAG, "Online login failed", e);
            loginResult = offlineLogin();
        }
        return loginResult;
    }

    private LoginTask.LoginResult offlineLogin() {
        Log.d(TAG, "Trying offline login");
        final LoginResult.Builder loginResultBuilder = new LoginResult.Builder();
        final UserLoginCache.CacheEntry cacheEntry = userLoginCache.get(mUserLogin);
        if (cacheEntry != null) {
            if (cacheEntry.getPassword().equals(mPassword)) {
                loginResultBuilder.withUserId(cacheEntry.getUserId())
                        .withName(cacheEntry.getUserName())
                        .withLoginSuccess(true);
            } else {
                loginResultBuilder.withLoginSuccess(false).withErrorMsg("Login or password incorrect. Try online login.");
            }
        } else { // user not in cache
            loginResultBuilder.withLoginSuccess(false).withErrorMsg("User not in cache. Try online login.");
        }
        return loginResultBuilder.build();
    }

    private LoginResult tryOnlineLogin() throws IOException, JSONException {
        Log.d(TAG, "Trying online login");
        final LoginResult.Builder loginResultBuilder = new LoginResult.Builder();
        //Connecting to rufus server to retrieve parameters to connect to server
        final String mconnectURL = "https://login.example/rufusserver/connect.php";
        String encryptionKey;
        final ServerConnection connectServer = new ServerConnection(mconnectURL);
        final Uri.Builder builder = new Uri.Builder()
                .appendQueryParameter("version", Integer.toString(CLIENT_API_VERSION))
                .appendQueryParameter("email", mUserLogin)
                .appendQueryParameter("mode", "android");
        String connectResponse;
        try {
            connectServer.send(builder.build().getEncodedQuery());
            connectResponse = connectServer.receive();
        } finally {
            connectServer.close();
        }
        //parsing parameters from connect response
        try {
            final JSONObject connectJson = new JSONObject(connectResponse);
            Log.d(TAG, "Connect server response received");
            session = connectJson.optString("sessionid", "");
            callbackURL = connectJson.optString("callback", "");
            encryptionKey = connectJson.optString("key", "");
        } catch (JSONException e) {
            Log.i(TAG, "Error parsing Json: " + e.toString());
            loginResultBuilder.withLoginSuccess(false).withErrorMsg("Login failed: server return invalid JSON " + e.toString());
            return loginResultBuilder.build();
        }
        if (session.isEmpty() || callbackURL.isEmpty() || encryptionKey.isEmpty()) {
            loginResultBuilder.withLoginSuccess(false).withErrorMsg("Login failed: missing required parameters");
            return loginResultBuilder.build();
        }

        //Encrypting password to be sent to server
        final String Epassword = encrypt(mPassword, encryptionKey);
        if (Epassword.isEmpty()) {
            loginResultBuilder.withLoginSuccess(false).withErrorMsg("Login failed: password encryption failed");
            return loginResultBuilder.build();
        }

        //performing login with server
        final ServerConnection server = new ServerConnection(callbackURL);
        final Uri.Builder builderserver = new Uri.Builder()
                .appendQueryParameter("action", "login")
                .appendQueryParameter("session", session)
                .appendQueryParameter("email", mUserLogin)
                .appendQueryParameter("pw", Epassword)
                .appendQueryParameter("params", "");
        final String response;
        try {
            server.send(builderserver.build().getEncodedQuery());
            response = server.receive();
        } finally {
            server.close();
        }
        Log.d(TAG, "Login server response: " + response);

        if (response != null) {
            final JSONObject json = new JSONObject(response);
            String errorText = json.optString("errortext");
            if((json.optInt("error") > 0) && (errorText.isEmpty())) {
                errorText = "Invalid username/password";
            }
            loginResultBuilder.withUserId(json.getInt("userid"))
                    .withName(json.getString("name"))
                    .withLoginSuccess(json.getInt("loggedin") > 0)
                    .withErrorMsg(errorText)
                    .withCallbackUrl(this.callbackURL)
                    .withSessionId(session);
        }
        return loginResultBuilder.build();
    }

    @Override
    protected void onPostExecute(final LoginTask.LoginResult loginResult) {
        Log.d(TAG, "User login " + (loginResult.wasLoginSuccessful ? "success" : "failed"));

        if (loginListener != null) {
            loginListener.onLoginTaskResult(loginResult);
        }
    }


    //////AES Encryption Stuff

    public static String encrypt(String value, final  String encryptKey) {
        final String iv = "rufusivwith16byt";
        try {
            final IvParameterSpec ivspec = new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8));
            final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            final SecretKeySpec keyspec = new SecretKeySpec(encryptKey.getBytes(StandardCharsets.UTF_8), "AES");
            cipher.init(Cipher.ENCRYPT_MODE, keyspec, ivspec);
            byte[] encrypted = cipher.doFinal(value.getBytes());
            final StringBuilder sb = new StringBuilder();
            for (int i = 0; i < encrypted.length; i++) {
                final int v = encrypted[i] & 0xFF;
                sb.append(v);
                if (i < encrypted.length - 1) {
                    sb.append(",");
                }
            }
            return sb.toString();
        } catch (Exception ex) {
            Log.i(TAG, "Error encrypting password", ex);
            return "";
        }
    }

    /*---------- Result class for Login ------------ */

    public static class LoginResult {
        private String callbackUrl;
        private String sessionId;
        private int userId;
        private String name;
        private boolean wasLoginSuccessful;
        private String errorMsg;

        private LoginResult() {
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

        public String getName() {
            return name;
        }

        public boolean isWasLoginSuccessful() {
            return wasLoginSuccessful;
        }

        public String getErrorMsg() { return errorMsg; }

        public static class Builder {
            private final LoginResult loginResult;

            public Builder() {
                loginResult = new LoginResult();
            }

            public Builder withCallbackUrl(String callbackUrl) {
                this.loginResult.callbackUrl = callbackUrl;
                return this;
            }

            public Builder withSessionId(String sessionId) {
                this.loginResult.sessionId = sessionId;
                return this;
            }

            public Builder withUserId(int userId) {
                this.loginResult.userId = userId;
                return this;
            }

            public Builder withName(String name) {
                this.loginResult.name = name;
                return this;
            }

            public Builder withLoginSuccess(boolean loginSuccessful) {
                this.loginResult.wasLoginSuccessful = loginSuccessful;
                return this;
            }

            public Builder withErrorMsg(final String errorMsg) {
                this.loginResult.errorMsg = errorMsg;
                return this;
            }

            public LoginResult build() {
                return loginResult;
            }
        }
    }

    public interface ILoginResultListener {
        void onLoginTaskResult(LoginResult loginResult);
    }

}
