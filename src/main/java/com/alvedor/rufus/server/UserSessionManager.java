/*
 * Handles all traffic between the app and its backend over HTTP POST: login, syncing training data
 * both ways, deleting routes, and syncing the user profile and settings. Each task is an
 * AsyncTask. Its doInBackground builds URL-encoded queries, sends them through a ServerConnection,
 * parses the JSON replies with org.json and writes the results into the User model, while the
 * UI-thread callbacks report to listeners. LoginTask gets a session, a callback URL and a key from
 * a connect endpoint, then hands the session and callback URL to its listener. The sync tasks take
 * a callback URL and a session as their first two parameters. Static two-way maps translate app
 * enums to server codes, and one shared date format serializes timestamps in both directions.
 */
package com.alvedor.rufus.server;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;

import com.alvedor.rufus.RufusRegistry;
import com.alvedor.rufus.common.Log;
import com.alvedor.rufus.common.TwoWayHashmap;
import com.alvedor.rufus.environment.Address;
import com.alvedor.rufus.environment.PlotParameters;
import com.alvedor.rufus.environment.System;
import com.alvedor.rufus.environment.TrainingPlan;
import com.alvedor.rufus.environment.TrainingRoute;
import com.alvedor.rufus.environment.TrainingRun;
import com.alvedor.rufus.environment.TrainingUnit;
import com.alvedor.rufus.environment.User;
import com.alvedor.rufus.environment.UserLoginCache;
import com.alvedor.rufus.environment.UserPerformance;
import com.alvedor.rufus.environment.UserPerformanceHistory;
import com.alvedor.rufus.environment.UserPreferences;
import com.alvedor.rufus.sensor.biosensor.BioSensorService;
import com.alvedor.rufus.usersession.WaypointRoute;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserSessionManager {
	
	private static final String TAG = UserSessionManager.class.getSimpleName();
	
	/**
	 * Sent as the "version" parameter of the connect request, so the server can tell which request
	 * format this client speaks.
	 */
	private static final int CLIENT_API_VERSION = 2;
	
	/**
	 * Shared pattern for timestamps exchanged with the server: run start and end, lastModified
	 * values, and the uploaded date of birth. Parsing and formatting use the device's default time
	 * zone.
	 */
	private static final SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/*                           ===	Two-way translation maps between app and server values ===                */
						private static final TwoWayHashmap<User.Gender, String> GENDER_MAP = new TwoWayHashmap<User.Gender, String>();
						private static final TwoWayHashmap<UserPreferences.Language, String> LANGUAGE_MAP = new TwoWayHashmap<UserPreferences.Language, String>();
						private static final TwoWayHashmap<UserPreferences.DateFormat, Integer> DATE_FORMAT_MAP = new TwoWayHashmap<UserPreferences.DateFormat, Integer>();
						private static final TwoWayHashmap<UserPreferences.TimeFormat, Integer> TIME_FORMAT_MAP = new TwoWayHashmap<UserPreferences.TimeFormat, Integer>();
						private static final TwoWayHashmap<UserPreferences.Units, Integer> UNITS_MAP = new TwoWayHashmap<UserPreferences.Units, Integer>();
						private static final TwoWayHashmap<UserPreferences.SpeedDisplayMode, Integer> SPEED_DISPLAY_MODE_MAP = new TwoWayHashmap<UserPreferences.SpeedDisplayMode, Integer>();
						private static final TwoWayHashmap<BioSensorService.ConnectionType, Integer> BIOSENSOR_CONNECTION_TYPE_MAP = new TwoWayHashmap<BioSensorService.ConnectionType, Integer>();
						private static final TwoWayHashmap<UserPreferences.HeartRateControlResponseTime, Integer> HEART_RATE_CONTROL_REPONSE_TIME_MAP = new TwoWayHashmap<UserPreferences.HeartRateControlResponseTime, Integer>();
						private static final TwoWayHashmap<UserPreferences.RemoteControlResponseTime, Integer> REMOTE_CONTROL_RESPONSE_TIME_MAP = new TwoWayHashmap<UserPreferences.RemoteControlResponseTime, Integer>();
	
											static {
												// Each app enum constant is paired with the code the
												// server uses for it. sendUserProfile and
												// sendUserSettings translate forward from enum to
												// code, and updateUserSettings translates backward
												// from code to enum. A constant with no pair here
												// therefore has no server code.
												GENDER_MAP.add(User.Gender.MALE, "male");
												GENDER_MAP.add(User.Gender.FEMALE, "female");
												
												LANGUAGE_MAP.add(UserPreferences.Language.ENGLISH, "en");
												LANGUAGE_MAP.add(UserPreferences.Language.GERMAN, "ge");
												
												DATE_FORMAT_MAP.add(UserPreferences.DateFormat.MMDDYYYY, 1);
												DATE_FORMAT_MAP.add(UserPreferences.DateFormat.DDMMYYYY, 2);
												
												TIME_FORMAT_MAP.add(UserPreferences.TimeFormat.H24, 1);
												TIME_FORMAT_MAP.add(UserPreferences.TimeFormat.H12, 2);
												
												UNITS_MAP.add(UserPreferences.Units.METRIC, 1);
												UNITS_MAP.add(UserPreferences.Units.IMPERIAL, 2);
												
												SPEED_DISPLAY_MODE_MAP.add(UserPreferences.SpeedDisplayMode.PACE, 1);
												SPEED_DISPLAY_MODE_MAP.add(UserPreferences.SpeedDisplayMode.VELOCITY, 2);
												
												BIOSENSOR_CONNECTION_TYPE_MAP.add(BioSensorService.ConnectionType.ANT, 1);
												BIOSENSOR_CONNECTION_TYPE_MAP.add(BioSensorService.ConnectionType.BT_SMART, 2);
												
												// The two response-time settings use three levels,
												// coded 1 to 3 from FAST to SLOW, while the other
												// integer settings use only 1 and 2.
												HEART_RATE_CONTROL_REPONSE_TIME_MAP.add(UserPreferences.HeartRateControlResponseTime.FAST, 1);
												HEART_RATE_CONTROL_REPONSE_TIME_MAP.add(UserPreferences.HeartRateControlResponseTime.MODERATE, 2);
												HEART_RATE_CONTROL_REPONSE_TIME_MAP.add(UserPreferences.HeartRateControlResponseTime.SLOW, 3);
												
												REMOTE_CONTROL_RESPONSE_TIME_MAP.add(UserPreferences.RemoteControlResponseTime.FAST, 1);
												REMOTE_CONTROL_RESPONSE_TIME_MAP.add(UserPreferences.RemoteControlResponseTime.MODERATE, 2);
												REMOTE_CONTROL_RESPONSE_TIME_MAP.add(UserPreferences.RemoteControlResponseTime.SLOW, 3);
											}

	/**
	 * Use this to check if the device is connected to a network before using ServerConnection and other network-dependent methods of UserSessionManager.
	 * @return true if the device has a network connection or is connecting
	 */
	public static boolean isOnline() {
		// Reads connectivity through the application context held by RufusRegistry, so that
		// registry must be set up before any login or sync runs.
		ConnectivityManager connectivityMgr = (ConnectivityManager) RufusRegistry.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityMgr.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active. A network that is still
        // connecting also counts as online, so a request made right after this check can still
        // fail with an IOException; LoginTask handles that case by falling back to the offline
        // cache.
        return (networkInfo != null && networkInfo.isConnectedOrConnecting());
	}
	
	/**
	 * Exception for errors reported by the server
	 */
	public static class ServerErrorException extends Exception {
		/**
		 * Carries the server's own "error" text. The upload helpers throw it when a reply has
		 * "result" not true, and the per-step catch blocks in the sync tasks log it.
		 */
		public ServerErrorException(String errorMessage) {
			super(errorMessage);
		}
	}

	/**
	 * Communicates directly with the server via http requests/responses.
	 */
	public static class ServerConnection {
		
		/**
		 * Holds the connection created by the latest open(). send() fills it and receive() reads
		 * from it, so receive must follow a send on the same instance, and close() releases only
		 * this latest one.
		 */
		protected HttpURLConnection	http;
		protected URL				url;
		
		/**
		 * Only parses the URL; no network traffic happens until send or sendFile. A malformed URL
		 * throws here, which is why the tasks catch MalformedURLException around the constructor.
		 */
		ServerConnection(String callbackURL) throws MalformedURLException {
			url = new URL(callbackURL);
		}
		
		/**
		 * Creates a fresh HttpURLConnection on every call; openConnection does not contact the
		 * server yet, so failures here are rare and most network errors surface later in send or
		 * receive.
		 */
		public boolean open() {
			Log.d(TAG, "Opening http connection to " + url);
			boolean success;
			try {
				http = (HttpURLConnection) url.openConnection();
				// Both the connect and read waits give up after 30000 ms, which is 30 seconds. A
				// stalled server then raises an IOException instead of blocking the background
				// thread.
				http.setConnectTimeout(30000);
				http.setReadTimeout(30000);
				http.setRequestMethod("POST");
				http.setDoInput(true);
				http.setDoOutput(true);
				success = true;
			} catch (IOException e) {
				Log.e(TAG, "Error opening http connection to server: " + e.toString());
				// Clearing the field on failure keeps close() from disconnecting an object whose
				// setup failed.
				http = null;
				success = false;
			}
			return success;
		}
		
		public void close() {
			Log.d(TAG, "Closing http connection to " + url);
			// Safe to call repeatedly: the null check plus the reset makes a second close a no-op,
			// which the tasks rely on when they close in finally blocks.
			if (http != null) {
				http.disconnect();
				http = null;
			}
		}

		/**
		 * Each request opens its own connection, so one ServerConnection can carry many
		 * send/receive pairs in sequence, as the sync tasks do with a single instance.
		 */
		private void send(String data) throws IOException {
			Log.d(TAG, "Sending request to " + url);
			if (!open()) {
				Log.e(TAG, "Failed to send: connection not opened");
			} else { 
				// The POST body is the URL-encoded query string, written as UTF-8. Closing the
				// writer completes the request body before receive() asks for the response.
				OutputStream os = http.getOutputStream();
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
				writer.write(data);
				writer.flush();
				writer.close();
				os.close();
			}
		}

		/**
		 * Reads the whole response body of the connection opened by the preceding send(). Reading
		 * the input stream is what actually performs the request, so HTTP-level errors surface
		 * here as IOException.
		 */
		private String receive() throws IOException {
			String response = "";
			InputStream is;
			is = http.getInputStream();
			BufferedReader readBuffer = new BufferedReader(new InputStreamReader(is));
	        String inputLine;
	        while ((inputLine = readBuffer.readLine()) != null) {
	             // readLine strips line terminators, so a multi-line reply is joined into one
	             // line. JSON values stay valid because JSON does not need line breaks between
	             // tokens.
	             response += inputLine;
	        }
	        readBuffer.close();
	        Log.d(TAG, "Received " + response.length() + " characters");
	        return response;
		}
		
		/**
		 * Uploads one file as the raw request body. The metadata goes into the URL query because
		 * the body is taken by the file. This uses a local connection and never touches the shared
		 * http field, so it does not disturb send/receive state.
		 */
		private String sendFile(String query, File file, String fileName) throws IOException {
			String uri = url.toString();
			// Example: a base URL u with query "action=addActivityFile&..." becomes
			// "u?action=addActivityFile&...".
			URL urlGet = new URL(uri + "?" + query);
			HttpURLConnection http = null;
			BufferedInputStream fileInputStream = null;
			try {
				Log.i(TAG, "Uploading file " + file.getAbsolutePath() + " (" + file.length() + " bytes)");
				// 10485760 is 10 × 1024 × 1024, so both the chunk size and the copy buffer are 10
				// MiB.
				int buffSize = 10485760;
				http = (HttpURLConnection) urlGet.openConnection();
				http.setConnectTimeout(30000);
				http.setReadTimeout(30000);
				http.setRequestMethod("POST");
				http.setDoInput(true);
				http.setDoOutput(true);
				// Chunked streaming sends data as it is written instead of buffering the whole
				// body to compute a Content-Length first.
				http.setChunkedStreamingMode(buffSize);
				fileInputStream = new BufferedInputStream(new FileInputStream(file));
				BufferedOutputStream os = new BufferedOutputStream(http.getOutputStream(), buffSize);
				byte[] buff = new byte[buffSize];
				int numBytes;
				while (fileInputStream.available() > 0) {
					numBytes = fileInputStream.read(buff);
					os.write(buff, 0, numBytes);
				}
				os.flush();
				os.close();
				
				// Get the response
				String content = "";
				InputStream is;
				is = http.getInputStream();
				BufferedReader readBuffer = new BufferedReader(new InputStreamReader(is));
				String inputLine;
				while ((inputLine = readBuffer.readLine()) != null) {
					content += inputLine;
				}
				readBuffer.close();
				return content;
				
			} catch (IOException e) {
				// Every failure is only logged here and execution falls through to return an empty
				// string; no exception leaves this method.
				Log.e(TAG, "Error sending file to server: " + e.toString() + " fileName: " + fileName);
			} catch (Exception e) {
				Log.e(TAG, "General exeption in sendFile : " + e.toString() + " fileName: " + fileName);
			} finally {
				if (fileInputStream != null) {
					try {
						fileInputStream.close();
					} catch (IOException e) {
						Log.e(TAG, "Error closing file " + fileName + ": " + e.toString());
					}
				}
				if (http != null) {
					http.disconnect();
				}
			}
			// An empty reply makes the callers' new JSONObject("") throw JSONException, which is
			// how an upload failure reaches their error handling.
			return "";
		}
	}
	
	/**
	 * Communicates with the server in order to log into the application.
	 */
	public static class LoginTask extends AsyncTask<String, Void, String> {
	
		/**
		 * Filled from the connect reply and used only to encrypt the password for the login
		 * request.
		 */
		private String encryptionKey;
		private String mUserLogin;
		private String mPassword;
		/**
		 * Both fields are reset to empty at the start of doInBackground and filled only by a
		 * successful connect step. The listener then receives them, so guest and offline logins
		 * report empty values.
		 */
		private String session;
		private UserLoginResultListener resultListener;
		private String callbackURL;
		
		public LoginTask(UserLoginResultListener userLoginResultListener) {
			resultListener = userLoginResultListener;
		}
	
		/* (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected String doInBackground(String... params) {
			// Reset before the parameter check, so even a rejected call hands empty strings rather
			// than stale values to the listener.
			session = "";
			callbackURL = "";
			String jsonResult;
			String result;
			// Expects exactly two non-null parameters: login and password. Otherwise null is
			// returned, and onPostExecute reports failure with an empty error message.
			if ((params.length != 2) || (params[0] == null) || (params[1] == null)) {
				result = null;
			} else {
				mUserLogin = params[0];
				mPassword = params[1];
				
				Log.i(TAG, "Starting login process for " + mUserLogin);
				
				//=== GUEST LOGIN ===
				if (mUserLogin.equalsIgnoreCase("gast") || mUserLogin.equalsIgnoreCase("guest")) {
					// The guest result has no "error" key, so onPostExecute's default of 0
					// applies. Together with loggedin 1 and userid 0 this passes the success test
					// without contacting the server.
					jsonResult = "{\"loggedin\":1, \"userid\":0, \"sessionid\"=\"\", \"name\"=\"Gast\", \"callback\"=\"\"}";
				// === ONLINE LOGIN ===
				} else if (isOnline()) {
					// The online path may still fall back to the offline cache if the network
					// request throws an IOException.
					jsonResult = tryOnlineLogin();
				// === OFFLINE LOGIN ===
				} else {
					jsonResult = tryOfflineLogin();
				} 
				result = jsonResult;
			}
			return result;
		}

		/**
		 * Checks the login against the credentials cached by RufusRegistry's System and builds a
		 * reply shaped like the server's. The defaults (loggedin 0, error 1, userid -1) describe
		 * failure, and only a cached entry with a matching password and a real user id switches
		 * them to success.
		 */
		private String tryOfflineLogin() {
			Log.d(TAG, "Trying offline login");
			JSONObject jsonResult = new JSONObject();
			int loggedIn = 0;
			int error = 1;
			String errorText = null;
			int userId = -1;
			String nameOfUser = null;
			
			System system_ref = RufusRegistry.getInstance().getSystem();
			UserLoginCache userLoginCache = system_ref.getUserLoginCache();

			// Lookup is by the exact login string as typed; no case folding is done here.
			if (userLoginCache.containsKey(mUserLogin)) {
				UserLoginCache.CacheEntry cacheEntry = userLoginCache.get(mUserLogin);
				if (cacheEntry.getPassword().equals(mPassword)) {
					userId = cacheEntry.getUserId();
					nameOfUser = cacheEntry.getUserName();
					// A cached entry may lack an id, stored as -1. Such a user cannot log in
					// offline even with the right password.
					if (userId == -1){
						errorText = "User id not in cache. Try online login.";
					} else {
						loggedIn = 1;
						error = 0;
					}
				} else {
					errorText = "Login or password incorrect. Try online login.";
				}
			} else {
				errorText = "User not in cache. Try online login.";
			}
			// With org.json, putting a null value removes the key. A successful login therefore
			// has no "errortext" key, and a failed one has no "name" key.
			try {
				jsonResult.put("loggedin", loggedIn);
				jsonResult.put("error", error);
				jsonResult.put("userid", userId);
				jsonResult.put("errortext", errorText);
				jsonResult.put("name", nameOfUser);
			} catch (JSONException e) {
				Log.e(TAG, "JSON error!", e);
			}
			return jsonResult.toString();
		}

		/**
		 * Two-step handshake. A connect request to a fixed endpoint returns a session id, a
		 * callback URL and an encryption key. A login request to that callback then carries the
		 * encrypted password. The method returns the server's JSON reply, an empty string when the
		 * handshake is incomplete, or the offline result when the network fails.
		 */
		private String tryOnlineLogin() {
			Log.d(TAG, "Trying online login");
			String jsonResult;
			try {
				// === CONNECT ===
				ServerConnection connectServer = new ServerConnection("https://login.example/server/connect.php");
				// Identifies the client by API version, login and platform "android". No password
				// is sent at this stage.
				String query = new Uri.Builder()
							.appendQueryParameter("version", Integer.toString(CLIENT_API_VERSION))
							.appendQueryParameter("email", mUserLogin)
							.appendQueryParameter("mode", "android")
							.build()
							.getEncodedQuery();
				connectServer.send(query);
				String connectResult = connectServer.receive();
				connectServer.close();
				
				try {
					JSONObject reader = new JSONObject(connectResult);
					Log.d(TAG, "CONNECT RESULT received");
					
					// optString with an empty default means missing keys leave empty strings, and
					// the check before the login step catches those.
					session = reader.optString("sessionid", "");
					callbackURL = reader.optString("callback", "");
					encryptionKey = reader.optString("key", "");
				} catch (JSONException e) {
					Log.i(TAG, "Error parsing Json: " + e.toString());
					// An unparsable connect reply ends the attempt with "", which onPostExecute
					// turns into "Login failed: invalid server response".
					return "";
				}
				
				// === LOGIN ===
				if ((!session.isEmpty()) && (!callbackURL.isEmpty()) && (!encryptionKey.isEmpty())) {
					// The password is never sent in plain text; it goes as the comma-separated
					// ciphertext produced by encrypt.
					final String password = encrypt(mPassword, encryptionKey);
					ServerConnection loginServer = new ServerConnection(callbackURL);
					query = new Uri.Builder()
								.appendQueryParameter("action", "login")
								.appendQueryParameter("session", session)
								.appendQueryParameter("email", mUserLogin)
								.appendQueryParameter("pw", password)
								.appendQueryParameter("params", "")
								.build()
								.getEncodedQuery();
					loginServer.send(query);
					jsonResult = loginServer.receive();
					Log.d(TAG, "Login result received");
					loginServer.close();
				} else {
					// Reached when the connect reply lacked the session, callback or key.
					jsonResult = "";
				}
			} catch (MalformedURLException e) {
				// MalformedURLException is a subclass of IOException, so it has to be caught
				// first; otherwise a bad callback URL would be treated as a network failure and
				// fall back to offline login.
				jsonResult = "{\"error\":1, \"errortext\":\"Error on the url!\"}";
			} catch (IOException e) {
				Log.w(TAG, "Online login error.", e);
				// Network failure falls back to the cached credentials, so a user who logged in
				// online before can still log in without a connection.
				jsonResult = tryOfflineLogin();
				JSONObject reader;
				try {
					reader = new JSONObject(jsonResult);
					// Prefixes the offline error with the connection problem. When the offline
					// login succeeded there is no "errortext" key, so getString throws, the catch
					// below only prints the trace, and jsonResult keeps the successful offline
					// reply unchanged.
					String errorTxt = reader.getString("errortext");
					reader.put("errortext", "Could not connect to server. " + errorTxt);
					jsonResult = reader.toString();
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
			return jsonResult;
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the UI thread and turns the raw JSON string into the listener's arguments.
			// Null input and parse errors both end as a failed login.
			boolean loginoOK = false;
			int userId = 0;
			String errorMsg = "";
			String name = "";
			try {
				if (result != null) {
					JSONObject json = new JSONObject(result);
					// Name stays null when the reply has no "name" key, as in every failed offline
					// login.
					name = json.optString("name", null);
					int error = json.optInt("error", 0);
					userId = json.optInt("userid", 0);
					int loggedIn = json.optInt("loggedin", 0);
					errorMsg = json.optString("errortext", "");

					// All three conditions must hold. Guest: error absent (0), userid 0, loggedin
					// 1 gives true. A cache miss: error 1, userid -1, loggedin 0 gives false. A
					// userid of -1 alone is enough to fail.
					loginoOK = (error == 0) && (userId >= 0) && (loggedIn == 1);
					if (!loginoOK && errorMsg.equals("")) {
						// Generic message used only when the reply failed without giving its own
						// error text.
						errorMsg = "Invalid \n" + "password/username";
					}
				} else {
					Log.e(TAG, "empey result");
				}
			} catch (JSONException e) {
				Log.e(TAG, "Error parsing login result", e);
				errorMsg = "Login failed: invalid server response";
			}
			Log.d(TAG, "User login result: " + loginoOK);
			
			// session and callbackURL come from the fields set during doInBackground, so they are
			// filled only after a completed connect step.
			resultListener.onLoginTaskResult(name, session, userId, loginoOK, callbackURL, errorMsg);
		}
		
		/*****************************************************************************/
		/* AES Matters */
		/*****************************************************************************/
		
		public static String encrypt(String plainText, String key)
	    {
            // Encrypts with AES in CBC mode using the server-supplied key and a fixed 16-byte IV
            // taken from the string below. The ciphertext is rendered as comma-separated unsigned
            // decimal byte values, and an empty string is returned on any error.
            String encryptedText;
	        try {
	            String ivString = "rufusivwith16byt";
	            
	            IvParameterSpec iv = new IvParameterSpec(ivString.getBytes("UTF-8")); 

	            // PKCS5 padding always adds 1 to 16 bytes, so the ciphertext is the next multiple
	            // of 16 above the plaintext length: an 8-byte password gives 16 bytes, a 16-byte
	            // one gives 32.
	            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

	            // The key string's UTF-8 bytes are used directly as the AES key. AES accepts only
	            // 16, 24 or 32 bytes, so a key of any other length makes init throw and the method
	            // returns "".
	            SecretKeySpec keySpec = new SecretKeySpec(key.getBytes("UTF-8"), "AES");

	            cipher.init(Cipher.ENCRYPT_MODE, keySpec, iv);

	            // getBytes without a charset uses the platform default, which on Android is UTF-8.
	            byte[] encrypted = cipher.doFinal(plainText.getBytes());

	            encryptedText = "";
	            for (int i = 0; i < encrypted.length; i++) {
	            	// Masking with 0xff turns Java's signed bytes into 0 to 255. The bytes 0x0A
	            	// and 0xFD become "10,253", with no comma after the last value.
	            	encryptedText += Integer.toString(encrypted[i] & 0xff);
	            	if (i < encrypted.length-1) {
		            	encryptedText += ",";
	            	}
		        }
	        } catch (Exception e) {
                // Any cryptographic or encoding failure yields an empty string, which the login
                // request then sends as the password.
                encryptedText = "";
	        }

	        return encryptedText;
	    }
	}

	/**
	 * Receives the result of a LoginTask once it is completed.
	 */
	public interface UserLoginResultListener {
		/**
		 * Called once on the UI thread per finished LoginTask. loginoOK is the combined success
		 * test from onPostExecute, and errorMsg is empty on success.
		 */
		void onLoginTaskResult(String name, String session, int userId, boolean loginoOK, String callbackURL, String errorMsg);
	}

	/**
	 * Communicates with the server in order to synchronize additional User data.
	 * Instances need to be attached to an ISyncTaskListener in order to be useful.
	 * Information about the synchronization process will be given to the observers attached to this object.
	 */
	public static class AdditionalUserDataSyncTask extends AsyncTask<String, Integer, String> {
	
		/**
		 * Observers are notified in attach order from the UI-thread callbacks.
		 */
		private List<ISyncTaskListener> observers;
		/**
		 * One connection object reused by every sync step of a run; it is created in
		 * doInBackground and closed in its finally block.
		 */
		ServerConnection server;
		protected String callbackURL;
		protected String session;
		User user;
		
		/**
		 * Listener which objects attached to AdditionalUserDataSyncTask instances extend in order to receive status and progress updates.
		 */
		public static abstract class ISyncTaskListener {
			/**
			 * Default no-op implementations let a listener override only the callbacks it needs.
			 */
			public void onPreExecute() {}
			public void onProgressUpdate() {}
			public void onPostExecute(boolean wasSyncSuccessful) {}
			public void onCancelled() {}
		}
		
		/**
		 * Create a new instance. Needs to be attached to an ISyncTaskListener in order to be useful.
		 * @param user The {@link User} to which this instance belongs to
		 */
		public AdditionalUserDataSyncTask(User user) {
			this.user = user;
			server = null;
			observers = new ArrayList<ISyncTaskListener>();
		}
		
		/**
		 * Attach before execute(), or the observer misses onPreExecute.
		 */
		public void attach(ISyncTaskListener observer) {
			observers.add(observer);
		}
		
		public boolean detach(ISyncTaskListener observer) {
			return observers.remove(observer);
		}
	
		/* (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected String doInBackground(String... params) {
			// Returns null on success and an error description otherwise; onPostExecute uses
			// exactly that null test to decide success.
			String errorMessage;
			if (user == null) {
				errorMessage = "Invalid user: null";
			} else if (params.length < 2) {
				errorMessage = "Invalid length: " + params.length;
			} else if (!user.hasValidUserId()) {
				errorMessage = "Invalid user id: " + user.getUserId();
			} else {
				// Parameters are the callback URL and the session from the login, in that order.
				callbackURL = params[0];
				session = params[1];
				
				if (callbackURL == null) {
					errorMessage = "callbackURL null";
				} else if (session == null) {
					errorMessage = "session null";
				} else {
					Log.i(TAG, "Synchronizing additional user data with " + callbackURL);
					boolean wasSyncOK = true;
					try {
						// The constructor is the only call in this block that can throw
						// MalformedURLException; each sync step below has its own catch.
						server = new ServerConnection(callbackURL);
						try {
							// Each step is wrapped separately, so a failure in one is logged and
							// the later steps still run. Any failure sets wasSyncOK to false and
							// the whole sync is reported as failed.
							uploadAppLogsFolder();
						} catch (Exception e) {
							Log.e(TAG, "Failed to upload app logs folder", e);
							wasSyncOK = false;
						}
						try {
							syncTrainingRuns();
						} catch (Exception e) {
							Log.e(TAG, "Failed to sync training runs", e);
							wasSyncOK = false;
						}
						try {
							syncTrainingUnits();
						} catch (Exception e) {
							Log.e(TAG, "Failed to sync training units", e);
							wasSyncOK = false;
						}
						try {
							syncTrainingPlans();
						} catch (Exception e) {
							Log.e(TAG, "Failed to sync training plans", e);
							wasSyncOK = false;
						}
						try {
							downloadTrainingRoutes();
						} catch (Exception e) {
							Log.e(TAG, "Failed to download training runs", e);
							wasSyncOK = false;
						}
						try {
							downloadUserPerformanceData();
						} catch (Exception e) {
							Log.e(TAG, "Failed to download user performance data", e);
							wasSyncOK = false;
						}
						// A single failed step turns the result into a generic message; the
						// details are only in the logs above.
						errorMessage = wasSyncOK ? null : "At least one sync step failed";
					} catch (MalformedURLException e) {
						errorMessage = "Unable to open URL: " + e;
					} finally {
						try {
							// Closes the connection of the last send. sendFile connections
							// disconnect themselves, so nothing else stays open.
							if (server != null) {
								server.close();
							}
						} catch (Exception e) {
							Log.e(TAG, "Failed to close server connection", e);
						}
					}
				}
			}
			return errorMessage;
		}
		
		private Uri.Builder getPreparedUriBuilder() {
			// Every request carries the session plus the user id twice, once as "login" and once
			// as "userId"; callers append their own "action" and data parameters.
			return new Uri.Builder().appendQueryParameter("session", session)
									.appendQueryParameter("login", Integer.toString(user.getUserId()))
									.appendQueryParameter("userId", Integer.toString(user.getUserId()));		
		}
		
		/**
		 * Uploads the per-user application log files that the server lacks or holds with a
		 * different length. The server is first asked which files it already has, and each local
		 * file is compared against that list.
		 */
		private void uploadAppLogsFolder() throws IOException, JSONException {
			Log.d(TAG, "Uploading app logs folder");
			JSONArray uploadedFilesJson = new JSONArray();
			
			// The reply's "data" lists entries with "folder", "file" and "fileLength" for files
			// already stored on the server.
			Uri.Builder requestAppLogsFolderFilesBuilder = getPreparedUriBuilder().appendQueryParameter("action", "getApplicationFolderFiles");
			server.send(requestAppLogsFolderFilesBuilder.build().getEncodedQuery());
			String response = server.receive();
			JSONObject serverResponseJson = new JSONObject(response);
			// A reply with result false leaves the list empty, so every local log file gets
			// uploaded.
			if (serverResponseJson.getBoolean("result")) {
				uploadedFilesJson = serverResponseJson.getJSONArray("data");
			}
			
			// Flush log files before reading their lengths
			Log.flush();
			
			// Logs sit two levels deep: the logs directory holds folders, and each folder holds
			// files. listFiles returns null for a missing directory or a plain file, so those are
			// skipped.
			File appLogsDir = new File(System.SystemPaths.getUserApplicationLogsPath(user));
			File[] folders = appLogsDir.listFiles();
			if (folders != null) {
				for (int k = 0; k < folders.length; k++) {
					// Plain files at the top level return null here and are ignored; only files
					// inside sub-folders are uploaded.
					File[] files = folders[k].listFiles();
					if (files != null) {
						for (int f = 0; f < files.length; f++) {
							String folderName = folders[k].getName();
							File file = files[f];
							String fileName = file.getName();
							long fileLength = file.length();
							
							// Check if this file was already uploaded
							boolean wasUploaded = false;
							// A file counts as uploaded only if folder, name and length all match.
							// A local "a/log.txt" of 2048 bytes against a server entry of 1024
							// bytes is re-sent, so a log that grew since the last sync is
							// refreshed. A non-numeric fileLength makes parseLong throw and fails
							// this step.
							for (int i = 0; (i < uploadedFilesJson.length()) && !wasUploaded; i++) {
								JSONObject json = uploadedFilesJson.getJSONObject(i);
								long remoteFileLength = Long.parseLong(json.getString("fileLength"));
								if (folderName.equals(json.getString("folder")) && fileName.equals(json.getString("file")) && (remoteFileLength == fileLength)) {
									wasUploaded = true;
								}
							}
							if (!wasUploaded) {
								// overwrite=true lets a grown file replace the shorter copy on the
								// server.
								Uri.Builder builder = getPreparedUriBuilder().appendQueryParameter("action", "uploadApplicationFile")
																			 .appendQueryParameter("data[folder]", folderName)
																			 .appendQueryParameter("data[fileName]", fileName)
																			 .appendQueryParameter("data[fileLength]", Long.toString(fileLength))
																			 .appendQueryParameter("data[overwrite]", Boolean.toString(true));
								try {
									// The reply is not inspected; a failed upload only leaves the
									// file unmatched, so it is retried on the next sync.
									server.sendFile(builder.build().getEncodedQuery(), file, file.getName());
								} catch (IOException e) {
									Log.e(TAG, "Failed to upload file " + file, e);
								}
							}
						}
					}
				}
			}
		}
		
		/**
		 * Pulls first and pushes second on the same list. Runs that come from the server are
		 * merged before local changes are uploaded.
		 */
		private void syncTrainingRuns() throws JSONException, ParseException, IOException {
			Log.d(TAG, "Syncing training runs");
		
			List<TrainingRun> trainingRuns = user.getTrainingRuns();
			// Any exception in the pull propagates, so sendTrainingRuns is skipped for this sync
			// and the step counts as failed.
			updateTrainingRuns(trainingRuns);
			sendTrainingRuns(trainingRuns);
		}
		
		/**
		 * 
		 * @param trainingRunsLocal Reference to local list of training runs that will be updated
		 * @throws IOException
		 * @throws JSONException
		 * @throws ParseException
		 */
		private void updateTrainingRuns(List<TrainingRun> trainingRunsLocal) throws IOException, JSONException, ParseException {
			// Merges the server's activities into the user's local list. New runs are added, runs
			// already synced locally are replaced by the server copy, and runs with unsynced local
			// changes are kept as they are.
			Log.d(TAG, "Querying TrainingRuns from server");
			Uri.Builder builder = getPreparedUriBuilder().appendQueryParameter("action", "getActivities");
			server.send(builder.build().getEncodedQuery());
			
			String response = server.receive();
			JSONObject json = new JSONObject(response);
			if (json.getBoolean("result")) {
				// "data" is read as a string and parsed again, which works whether the server
				// sends an array or a string containing one. A reply without "result" throws
				// JSONException and fails the step.
				JSONArray trainingRunsJson = new JSONArray(json.getString("data"));
				Log.d(TAG, "Got " + trainingRunsJson.length() + " TrainingRuns");
				
				// Locks on the list itself so that other code synchronizing on the same list sees
				// a consistent state during the merge.
				synchronized (trainingRunsLocal) {
					for (int i = 0; i < trainingRunsJson.length(); i++) {
						// Store training run from server
						TrainingRun trainingRunServer = new TrainingRun(trainingRunsJson.getJSONObject(i));
						
						// Find matching local instance
						int j = trainingRunsLocal.indexOf(trainingRunServer);
						// indexOf compares with TrainingRun.equals, so what counts as the same run
						// is defined by that class.
						if (j == -1) {
							// If we did not find matching local instance, then server has updates
							Log.d(TAG, "Adding new TrainingRun with id " + trainingRunServer.getId());
							trainingRunsLocal.add(trainingRunServer);
						} else {
							TrainingRun trainingRunLocal = trainingRunsLocal.get(j);
							if (trainingRunLocal.isSynced()) {
								// Local instance is already synchronized, so server has updates
								Log.d(TAG, "Replacing TrainingRun with id " + trainingRunServer.getId());
								trainingRunsLocal.set(j, trainingRunServer);
							} else {
								// Local changes unsynchronized, ignore updates from server
								Log.w(TAG, "Got TrainingRun with id " + trainingRunServer.getId() + " from server, but we have unsynced local changes... ignoring server response");
							}
						}
					}
				}
			}
		}
		
		/**
		 * @param trainingRuns Reference to local list of training runs
		 */
		private void sendTrainingRuns(List<TrainingRun> trainingRuns) {
			// Uploads every finished run with pending work: run data, files or deleted state. The
			// network calls work on a snapshot and the list lock is held only for the copy and the
			// write-back.
			List<TrainingRun> trainingRunsCopy;
			synchronized (trainingRuns) {
				// The copy lets uploads run without holding the lock, so other threads are not
				// blocked during slow network calls.
				trainingRunsCopy = new ArrayList<TrainingRun>(trainingRuns);
			}
			
			List<TrainingRun> trainingRunsModified = new ArrayList<TrainingRun>();
			for (TrainingRun trainingRun : trainingRunsCopy) {
				if (trainingRun == null) {
					Log.w(TAG, "Skipping null TrainingRun");
					continue;
				}
				
				// A run still in progress is not uploaded; it is picked up by a later sync once it
				// is no longer active.
				if (trainingRun.isActive()) {
					Log.d(TAG, "Skipping active TrainingRun");
					
				} else {
					boolean wasModified = false;
					// The order matters: syncRun obtains the server id first, and syncFiles and
					// syncIsDeletedState both need a valid id, so a run new on this device can
					// finish all three in one pass.
					if (!trainingRun.isRunSynced()) {
						syncRun(trainingRun);
						wasModified = true;
					}
					if (!trainingRun.isAreFilesSynced()) {
						syncFiles(trainingRun);
						wasModified = true;
					}
					if (!trainingRun.isDeletedSynced()) {
						syncIsDeletedState(trainingRun);
						wasModified = true;
					}
					
					// wasModified marks that a step was attempted, not that it succeeded; each
					// step records its own outcome on the run object.
					if (wasModified) {
						trainingRunsModified.add(trainingRun);
					}
				}
			}
			
			// Writes each processed run back at the index where an equal run now sits. A run no
			// longer present is only logged.
			synchronized (trainingRuns) {
				Log.d(TAG, "Synced " + trainingRunsModified.size() + "/" + trainingRuns.size() + " TrainingRuns");
				for (TrainingRun r : trainingRunsModified) {
					int i = trainingRuns.indexOf(r);
					if (i != -1) {
						Log.d(TAG, "Replacing TrainingRun " + r.getId() + " with updated data");
						trainingRuns.set(i, r);
					} else {
						Log.w(TAG, "Unable to update data for TrainingRun " + r.getId());
					}
				}
			}
		}

		/**
		 * Reports a locally deleted run to the server. Runs without a valid id are skipped, runs
		 * that are not deleted are only flagged as synced, and deleted runs have their performance
		 * log file uploaded with the delete request.
		 */
		private void syncIsDeletedState(TrainingRun trainingRun) {
			if (!trainingRun.hasValidId()) {
				Log.d(TAG, "Skipped sync of deleted state for run with invalid ID");
			} else {
				if (!trainingRun.isDeleted()) {
					Log.d(TAG, "Requested to sync deleted state, but run " + trainingRun.getId() + " is not deleted");
					// Nothing to tell the server, so the flag is set without a request.
					trainingRun.setDeletedSynced(true);
					
				} else {
					String fileName = trainingRun.getFileName();
					// A missing name, an empty name or the literal text "null" all count as no
					// file name, and the run folder is searched for a performance log instead.
					if ((fileName == null) || fileName.isEmpty() || fileName.equalsIgnoreCase("null")) {
						Log.w(TAG, "TrainingRun " + trainingRun.getId() + " does not have a valid fileName while trying to sync deleted state");
						String pathToSession = System.SystemPaths.getUserSessionsPath(user) + "/" + trainingRun.getFolder();
						File session = new File(pathToSession);
						File[] performanceLogFiles = session.listFiles(new FilenameFilter() {
							@Override
							public boolean accept(File dir, String name) {
								return name.endsWith("training_performance_log.txt");
							}
						});
						// Exactly one matching file is required. None or several leave the run
						// unsynced, so the same search happens again on the next sync.
						if ((performanceLogFiles == null) || performanceLogFiles.length != 1) {
							Log.e(TAG, "Skipping TrainingRun: could not find performance log file in " + pathToSession);
							return;
						}
						fileName = performanceLogFiles[0].getName();
						Log.w(TAG, "Overwriting TrainingRun fileName with " + fileName);
						trainingRun.setFileName(fileName);
					}
					
					try {
						// Failures are logged here and not rethrown; the deleted state then stays
						// unsynced and is retried next time.
						tryMarkTrainingRunAsDeleted(trainingRun);
					} catch (Exception e) {
						Log.e(TAG, "Failed to mark TrainingRun " + trainingRun.getId() + " as deleted", e);
					}
				}
			}
		}
		
		/**
		 * Sends the delete marker together with the run's log file through sendFile. The
		 * deleted-synced flag is set only when the server answers with result true.
		 */
		private void tryMarkTrainingRunAsDeleted(TrainingRun trainingRun) throws IOException, JSONException, ServerErrorException {
			Log.d(TAG, "Marking TrainingRun " + trainingRun.getId() + " with " + trainingRun.getFolder() + "/" + trainingRun.getFileName() + " as deleted on server");
			String pathToSession = System.SystemPaths.getUserSessionsPath(user) + "/" + trainingRun.getFolder();
			// The file is resolved as sessions path, then run folder, then file name.
			File runFile = new File(pathToSession + "/" + trainingRun.getFileName());
			int size = (int) runFile.length();
			
			Uri.Builder builder = getPreparedUriBuilder().appendQueryParameter("action", "markActivityAsDeletedGui")
														 .appendQueryParameter("data[activityId]", Integer.toString(trainingRun.getId()))
														 .appendQueryParameter("data[deleted]", Integer.toString(trainingRun.isDeleted() ? 1 : 0))
														 .appendQueryParameter("data[folder]", trainingRun.getFolder())
														 .appendQueryParameter("data[fileName]", trainingRun.getFileName())
														 .appendQueryParameter("data[fileLength]", Integer.toString(size));
			
			// An upload failure returns "", which makes the JSON parse below throw instead of
			// reaching the success branch.
			String result = server.sendFile(builder.build().getEncodedQuery(), runFile, trainingRun.getFileName());
			
			// optBoolean defaults to false, so a reply without "result" counts as a server error.
			JSONObject reader = new JSONObject(result);
			boolean success = reader.optBoolean("result");
			if (!success) {
				throw new ServerErrorException(reader.optString("error", "Unknown error"));
			} else {
				trainingRun.setDeletedSynced(true);
			}
		}

		/**
		 * Stores the id the server assigns to the uploaded run. On any failure the run keeps its
		 * old id and the error is only logged.
		 */
		private void syncRun(TrainingRun trainingRun) {
			try {
				int id = tryUploadTrainingRun(trainingRun);
				trainingRun.setId(id);
			} catch (Exception e) {
				Log.e(TAG, "Failed to upload TrainingRun " + trainingRun.getId(), e);
			}
		}

		/**
		 * Sends one run's summary with action addActivity and returns the server's activity id. A
		 * reply with result false or no usable integer in "data" raises ServerErrorException with
		 * the server's error text.
		 */
		private int tryUploadTrainingRun(TrainingRun trainingRun) throws IOException, JSONException, ServerErrorException {
			Log.d(TAG, "Sending TrainingRun started @" + trainingRun.getTimeStart());
			
			// Start and end times use the shared pattern "yyyy-MM-dd HH:mm:ss". The run's current
			// id goes as userWorkoutId, and the deleted flag is sent as 1 or 0.
			Uri.Builder builder = getPreparedUriBuilder().appendQueryParameter("action", "addActivity")
														 .appendQueryParameter("data[userId]", Integer.toString(trainingRun.getUserId()))
														 .appendQueryParameter("data[userWorkoutId]", Integer.toString(trainingRun.getId()))
														 .appendQueryParameter("data[timeStart]", SDF.format(trainingRun.getTimeStart()))
														 .appendQueryParameter("data[timeEnd]", SDF.format(trainingRun.getTimeEnd()))
														 .appendQueryParameter("data[duration]", Double.toString(trainingRun.getEffectiveDuration()))
														 .appendQueryParameter("data[distance]", Double.toString(trainingRun.getDistance()))
														 .appendQueryParameter("data[folder]", trainingRun.getFolder())
														 .appendQueryParameter("data[deleted]", Integer.toString(trainingRun.isDeleted() ? 1 : 0))
														 .appendQueryParameter("data[elevationGain]", Integer.toString(trainingRun.getPositiveAltitude()))
														 .appendQueryParameter("data[avgPace]", Double.toString(trainingRun.getAvgPace()))
														 .appendQueryParameter("data[avgSpeed]", Double.toString(trainingRun.getAvgVelocity()))
														 .appendQueryParameter("data[maxSpeed]", Double.toString(trainingRun.getMaxVelocity()))
														 .appendQueryParameter("data[avgHeartRate]", Integer.toString(trainingRun.getHr()))
														 .appendQueryParameter("data[maxHeartRate]", Integer.toString(trainingRun.getMaxHR()))
														 .appendQueryParameter("data[consummedEnergy]", Double.toString(trainingRun.getCaloriesBurned()))
														 .appendQueryParameter("data[hrMonitorActive]", Integer.toString(trainingRun.getHrMonitorActive()))
														 .appendQueryParameter("data[heartbeatsPerKm]", Double.toString(trainingRun.getHrPerKm()))
														 .appendQueryParameter("data[controlMode]", trainingRun.getControlMode())
														 .appendQueryParameter("data[bestPace]", Double.toString(trainingRun.getBestPace()))
														 .appendQueryParameter("data[deviceSerialNumber]", trainingRun.getSerialNumber())
														 .appendQueryParameter("data[numberOfFiles]", Integer.toString(trainingRun.getNumFiles()));
			
			server.send(builder.build().getEncodedQuery());
	
			String response = server.receive();
			JSONObject reader = new JSONObject(response);
			boolean success = reader.optBoolean("result");
			// optInt falls back to -1 when "data" is missing or not numeric, and -1 is treated as
			// a failure just like result false.
			int id = reader.optInt("data", -1);
			if (!success || id == -1) {
				throw new ServerErrorException(reader.optString("error", "Unknown error"));
			} else {
				Log.d(TAG, "Successfully sent TrainingRun, got ID " + id);
				return id;
			}
		}
	
		private void syncFiles(TrainingRun trainingRun) {
			// Uploads every file in the run's session folder and sets files-synced only when all
			// of them succeed. After any failure, the next sync re-sends every file of that run,
			// not only the failed ones.
			if (trainingRun.getId() == -1) {
				Log.e(TAG, "Skipping file sync: invalid ID");
			} else {
				File trainingRunFolder = new File(System.SystemPaths.getUserSessionsPath(user) + "/" + trainingRun.getFolder());
				File[] files = trainingRunFolder.listFiles();
				if (files != null) {
					Log.d(TAG, "Synchronizing " + files.length + " TrainingRun files");
					boolean uploadOK = true;
					// One failed file does not stop the loop; the remaining files are still
					// attempted.
					for (int k = 0; k < files.length; k++) {
						File file = files[k];
						Log.d(TAG, "Uploading " + (k+1) + "/" + files.length + ": " + file);
						try {
							tryUploadTrainingRunFile(trainingRun, file, file.getName());
						} catch (Exception e) {
							Log.e(TAG, "Failed to upload " + file, e);
							uploadOK = false;
						}
					}
					// Marking the run only after a fully successful pass keeps a partly uploaded
					// run eligible for retry.
					if (uploadOK) {
						// If all files were uploaded
						Log.d(TAG, "Successfully sent all files for TrainingRun " + trainingRun.getId());
						trainingRun.setAreFilesSynced(true);
					} else {
						// Instance will check again next time synchronization process is started
						Log.e(TAG, "Failed to upload all files for TrainingRun " + trainingRun.getId());
					}
				} else {
					Log.w(TAG, "Could not find folder with files to synchronize for TrainingRun " + trainingRun.getId());
				}
			}
		}
		
		/**
		 * Uploads one run file with action addActivityFile and throws when the server does not
		 * confirm it.
		 */
		private void tryUploadTrainingRunFile(TrainingRun run, File file, String fileName) throws IOException, JSONException, ServerErrorException{
			Log.d(TAG, "Uploading TrainingRun file " + fileName + " belonging to Id " + run.getId());
			int size = (int) file.length();

			Uri.Builder builder = getPreparedUriBuilder().appendQueryParameter("action", "addActivityFile")
														 .appendQueryParameter("data[activityId]", Integer.toString(run.getId()))
														 .appendQueryParameter("data[deleted]", Integer.toString(run.isDeleted() ? 1 : 0))
														 .appendQueryParameter("data[folder]", run.getFolder())
														 .appendQueryParameter("data[fileName]", fileName)
														 .appendQueryParameter("data[fileLength]", Integer.toString(size));
			
			// An empty reply from a failed upload makes the JSONObject constructor throw
			// JSONException.
			String data = server.sendFile(builder.build().getEncodedQuery(), file, fileName);
			
			JSONObject reader = new JSONObject(data);
			boolean success = reader.optBoolean("result");
			if (!success) {
				throw new ServerErrorException(reader.optString("error", "Unknown error"));
			}
		}
	
		/**
		 * Replaces the user's training units with the server's list after making sure their
		 * program files are present and current. A null list means the server answered result
		 * false, and then the local units stay as they were.
		 */
		private void syncTrainingUnits() throws IOException, JSONException {
			Log.d(TAG, "Syncing TrainingUnits");
			List<TrainingUnit> trainingUnits = getTrainingUnits();
			if (trainingUnits != null) {
				updateTrainingPrograms(trainingUnits);
				// The whole list is replaced, so units removed on the server disappear locally
				// too.
				user.setTrainingUnits(trainingUnits);
			}
		}
		
		/**
		 * Returns null when the server reports result false, and otherwise a fresh list built from
		 * "data". Each unit's program file is downloaded right away when it is missing on disk.
		 */
		private List<TrainingUnit> getTrainingUnits() throws IOException, JSONException {
			Log.d(TAG, "Querying TrainingUnits from server");
			List<TrainingUnit> trainingUnits = null;
			Uri.Builder builder = getPreparedUriBuilder().appendQueryParameter("action", "getPlanWorkouts");
			server.send(builder.build().getEncodedQuery());
			
			String response = server.receive();
			JSONObject json = new JSONObject(response);
			if (json.getBoolean("result")) {
				// As with activities, "data" is read as a string and parsed again as a JSON array.
				JSONArray dataArray = new JSONArray(json.getString("data"));
				Log.d(TAG, "Got " + dataArray.length() + " TrainingUnits");
				trainingUnits = new ArrayList<TrainingUnit>();
				for (int i = 0; i < dataArray.length(); i++) {
					TrainingUnit trainingUnit = new TrainingUnit(dataArray.getJSONObject(i));
					// The program file path must be set before the exists() check below, which
					// reads it from the unit.
					setProgramFile(trainingUnit);
					
					// If program-file is missing, download it and link it to the trainingUnit
					if (!trainingUnit.getProgramFile().exists()) {
						Log.d(TAG, "Downloading missing training program for TrainingUnit " + trainingUnit.getId());
						downloadTrainingProgram(trainingUnit);
					}
					
					// Add final training-unit to list that will override previous one
					Log.d(TAG, "Adding TrainingUnit " + trainingUnit.getId() + " to list");
					trainingUnits.add(trainingUnit);
				}
			}
			return trainingUnits;
		}

		/**
		 * Replaces the user's training plans only when the server returns a list.
		 */
		private void syncTrainingPlans() throws IOException, JSONException {
			Log.d(TAG, "Syncing TrainingPlans");
			List<TrainingPlan> trainingPlans = getTrainingPlans();
			if (trainingPlans != null) {
				Log.d(TAG, "Got " + trainingPlans.size() + " TrainingPlans");
				user.setTrainingPlans(trainingPlans);
			}
		}
		
		private List<TrainingPlan> getTrainingPlans() throws IOException, JSONException {
			List<TrainingPlan> trainingPlans = null;
			Uri.Builder builder = getPreparedUriBuilder().appendQueryParameter("action", "getTrainingPlans");
			server.send(builder.build().getEncodedQuery());
			
			String response = server.receive();
			JSONObject json = new JSONObject(response);
			if (json.getBoolean("result")) {
				// Unlike the units, plans are read with getJSONArray, so here "data" must be an
				// actual JSON array.
				JSONArray trainingPlansJson = json.getJSONArray("data");
				trainingPlans = new ArrayList<TrainingPlan>(); 
				for (int i = 0; i < trainingPlansJson.length(); i++) {
					TrainingPlan trainingPlan = new TrainingPlan(trainingPlansJson.getJSONObject(i));
					trainingPlans.add(trainingPlan);
				}
			}
			return trainingPlans;
		}
		
		/**
		 * Asks the server, one request per unit, whether its plan changed after the unit's last
		 * modified date, and downloads the program again when it did. A unit whose program was
		 * just fetched by getTrainingUnits can thus be downloaded a second time.
		 */
		private void updateTrainingPrograms(List<TrainingUnit> trainingUnits) throws IOException, JSONException {
			Log.d(TAG, "Updating TrainingPrograms associated with TrainingUnits");
			for (TrainingUnit trainingUnit : trainingUnits) {
				Log.d(TAG, "Querying update status of TrainingProgram for TrainingUnit " + trainingUnit.getId() + " (" + trainingUnit.getName() + ")");
				// The server makes the decision; the client sends only the plan id and the unit's
				// lastModifiedDate string.
				Uri.Builder builder = getPreparedUriBuilder().appendQueryParameter("action", "canUpdateTrainingPlan")
															 .appendQueryParameter("planId", Integer.toString(trainingUnit.getPlanId()))
															 .appendQueryParameter("lastModifiedDate", trainingUnit.getLastModifiedDate());
				server.send(builder.build().getEncodedQuery());
				
				String response = server.receive();
				JSONObject json = new JSONObject(response);
				if (json.getBoolean("result")) {
					// getBoolean throws if "data" is missing or not a boolean, which aborts the
					// remaining units and fails this sync step.
					boolean varUpdate = json.getBoolean("data");
					if(varUpdate){
						Log.d(TAG, "Updating TrainingProgram of TrainingUnit " + trainingUnit.getPlanId());
						downloadTrainingProgram(trainingUnit);
					}else{
						Log.d(TAG, "TrainingProgram up to date");
					}
				}
			}
		}

		/**
		 * Replaces the user's performance history with the server's summary when the reply has
		 * result true; otherwise the old history is kept.
		 */
		private void downloadUserPerformanceData() throws IOException, JSONException {
			Log.d(TAG, "Downloading UserPerformanceData");
			Uri.Builder builder = getPreparedUriBuilder().appendQueryParameter("action", "getSummaryColumnData");
			server.send(builder.build().getEncodedQuery());
			
			String data = server.receive();
			JSONObject json = new JSONObject(data);
			if (json.getBoolean("result")) {
				Log.d(TAG, "Successfully received TrainingPerformanceData");
				JSONObject performanceData = json.getJSONObject("data");
				// Any missing period key throws during parsing, so the history is either replaced
				// as a whole or not at all.
				UserPerformanceHistory userPerformanceHistory = parseUserPerformanceData(performanceData);
				user.setUserPerformanceHistory(userPerformanceHistory);
			}
			
		}
		
		/**
		 * Each of the seven periods arrives as a JSON string that is parsed again into its own
		 * object. Key names must match the server's spelling exactly, including case.
		 */
		private UserPerformanceHistory parseUserPerformanceData(JSONObject json) throws JSONException {
			UserPerformanceHistory userPerformanceHistory = new UserPerformanceHistory();
			userPerformanceHistory.setLatestRun(new UserPerformance(new JSONObject(json.getString("lastWO"))));
			userPerformanceHistory.setThisWeekRun(new UserPerformance(new JSONObject(json.getString("thisWeek"))));
			userPerformanceHistory.setLastWeekRun(new UserPerformance(new JSONObject(json.getString("lastWeeK"))));
			userPerformanceHistory.setThisMonthRun(new UserPerformance(new JSONObject(json.getString("thisMonth"))));
			userPerformanceHistory.setLastMonthRun(new UserPerformance(new JSONObject(json.getString("lastMonth"))));
			userPerformanceHistory.setLastSixMonthsRun(new UserPerformance(new JSONObject(json.getString("last6Months"))));
			userPerformanceHistory.setTrend(new UserPerformance(new JSONObject(json.getString("trend"))));
			return userPerformanceHistory;
		}
		
		/**
		 * Fetches the route list, then each route's metadata and waypoints, and stores every route
		 * as a GPX file through WaypointRoute. Nothing is returned or attached to the user here.
		 */
		private void downloadTrainingRoutes() throws IOException, JSONException {
			Log.d(TAG, "Downloading training routes");
			Uri.Builder builder = getPreparedUriBuilder().appendQueryParameter("action", "getRoutes");
			server.send(builder.build().getEncodedQuery());
			
			// Defaulting to an empty array means a reply with result false simply downloads no
			// routes.
			String routes = "[]";
			String dataRoutes = server.receive();
			JSONObject jsonRoutes = new JSONObject(dataRoutes);
			if (jsonRoutes.getBoolean("result")) {
				routes = jsonRoutes.getString("data");
			}
			
			JSONArray jarray = new JSONArray(routes);
				
			for (int i=0; i<jarray.length(); i++) {
				// An entry without "id" is requested as route "0".
				String id = jarray.getJSONObject(i).optString("id", "0");
				
				Uri.Builder builder2 = getPreparedUriBuilder().appendQueryParameter("action", "getRoute")
															  .appendQueryParameter("routeId", id);
				server.send(builder2.build().getEncodedQuery());
				
				JSONObject jsonRoute = new JSONObject(server.receive());
				// A route whose reply has result false is skipped. A missing metadata key throws
				// instead, which abandons the remaining routes and fails this sync step.
				if (jsonRoute.getBoolean("result")) {
					JSONObject jsonRouteData = jsonRoute.getJSONObject("data");
					JSONObject jsonRouteMetaData = jsonRouteData.getJSONObject("routeMetadata");
					JSONArray jsonRouteWaypoints = jsonRouteData.getJSONArray("routeWaypoints");
					
					WaypointRoute route = new WaypointRoute();
					route.setID(jsonRouteMetaData.getInt("id"));
					route.setName(jsonRouteMetaData.getString("name"));
					route.setStart(jsonRouteMetaData.getString("start"));
					route.setEnd(jsonRouteMetaData.getString("end"));
					route.setLenth(jsonRouteMetaData.getDouble("length"));
					route.setMaxElevation(jsonRouteMetaData.getDouble("maxElevation"));
					route.setMinElevation(jsonRouteMetaData.getDouble("minElevation"));
					route.setElevationGain(jsonRouteMetaData.getDouble("elevationGain"));
					route.setMaxSlope(jsonRouteMetaData.getDouble("maxSlope"));
					route.setAverageSlope(jsonRouteMetaData.getDouble("averageSlope"));
					route.setRoutePrecision(jsonRouteMetaData.getInt("routePrecision"));
					route.setRouteStatus(jsonRouteMetaData.getInt("status"));
					for (int j=0; j<jsonRouteWaypoints.length(); j++) {
						JSONArray jsonWaypoint = jsonRouteWaypoints.getJSONArray(j);
						// Each waypoint is a JSON array whose first three numbers are passed to
						// addWaypoint in the same order; extra elements are ignored.
						route.addWaypoint(jsonWaypoint.getDouble(0), jsonWaypoint.getDouble(1), jsonWaypoint.getDouble(2));
					}
					// The file path is generated from the filled-in route before the GPX file is
					// written.
					route.generateFilepath();
					route.saveAsGPXFile();
				}
			}
		}
		
		@SuppressWarnings("unused")
		private List<TrainingRoute> getTrainingRoutes() throws JSONException, IOException {
			List<TrainingRoute> trainingRoutes = null;
			Uri.Builder builder = getPreparedUriBuilder().appendQueryParameter("action", "getRoutes");
			server.send(builder.build().getEncodedQuery());
			
			String response = server.receive();
			JSONObject json = new JSONObject(response);
			if (json.getBoolean("result")) {
				JSONArray jsonArray = new JSONArray(json.getString("data"));
				trainingRoutes = new ArrayList<TrainingRoute>();
				
				for (int i = 0; i<jsonArray.length(); i++) {
					String id = jsonArray.getJSONObject(i).getString("id");
					
					Uri.Builder builder2 = getPreparedUriBuilder().appendQueryParameter("action", "getRoute").appendQueryParameter("routeId", id);
					server.send(builder2.build().getEncodedQuery());
					
					String dataRoute = server.receive();
					JSONObject jsonRoute = new JSONObject(dataRoute);
					if (jsonRoute.getBoolean("result")) {
						TrainingRoute trainingRoute = new TrainingRoute(jsonRoute.getJSONObject("data"));
						trainingRoutes.add(trainingRoute);
					}
				}
			}
			return trainingRoutes;
		}
		
		/**
		 * Confines program downloads to the user's programs directory. Canonical paths resolve
		 * ".." segments and symbolic links before the prefix test.
		 */
		private boolean isInTrainingProgramsDir(File file) throws IOException {
			String baseDir = new File(System.SystemPaths.getUserTrainingProgramsPath(user)).getCanonicalPath();
			String target = file.getCanonicalPath();
			// The trailing separator keeps sibling directories out. With base "/base/programs",
			// "/base/programs2/x" fails the test because the prefix is "/base/programs/", and a
			// program name "../x" resolves to "/base/x" and fails as well.
			String prefix = baseDir.endsWith(File.separator) ? baseDir : baseDir + File.separator;
			return target.startsWith(prefix);
		}
		
		/**
		 * The path is built from the program name as the server sent it. downloadTrainingProgram
		 * checks it before writing anything.
		 */
		private void setProgramFile(TrainingUnit unit) {
			String fileName = System.SystemPaths.getUserTrainingProgramsPath(user) + "/" + unit.getProgramName();
			File file = new File(fileName);
			unit.setProgramFile(file);
		}
	
		/**
		 * Downloads a unit's program and writes it to the unit's program file. A null file, a path
		 * outside the programs directory or a parent that cannot be created only logs an error.
		 * The data arrives Base64-encoded inside the JSON reply.
		 */
		private void downloadTrainingProgram(TrainingUnit trainingUnit) throws IOException, JSONException {
			File programFile = trainingUnit.getProgramFile();
			if (programFile == null) {
				Log.e(TAG, "Failed to download TrainingProgram: no program file set");
			} else if (!isInTrainingProgramsDir(programFile)) {
				Log.e(TAG, "Failed to download TrainingProgram: program file outside of programs dir " + programFile);
			} else {
				File programDir = programFile.getParentFile();
				// mkdirs is tried only when the directory is missing. A false result then means
				// creation really failed.
				if (!programDir.exists() && !programDir.mkdirs()) {
					Log.e(TAG, "Failed to download TrainingProgram: could not create dir " + programDir);
				} else {
					Uri.Builder builder = getPreparedUriBuilder().appendQueryParameter("action", "downloadUserWorkoutExecutable")
																 .appendQueryParameter("data[userWorkoutId]", Integer.toString(trainingUnit.getId()))
																 .appendQueryParameter("data[trainingPlanId]", Integer.toString(trainingUnit.getPlanId()));
					String encodedQuery = builder.build().getEncodedQuery();
					server.send(encodedQuery);
					
					String data = server.receive();
					JSONObject json = new JSONObject(data);
					if (json.getBoolean("result")) {
						// Base64.decode throws IllegalArgumentException on malformed input. That
						// unchecked exception reaches the per-step catch in doInBackground.
						byte[] byteData = Base64.decode(json.getString("data"), Base64.DEFAULT);
						FileOutputStream out = new FileOutputStream(programFile);
						try {
							out.write(byteData);
							out.flush();
						} catch (IOException e) {
							// Deleting a partly written file means exists() is false on the next
							// sync, so getTrainingUnits downloads the program again.
							programFile.delete();
							throw e;
						} finally {
							// The stream is closed on both success and failure, after the
							// delete-and-rethrow above has run.
							out.close();
						}
						trainingUnit.setProgramFile(programFile);
					} else {
						String errorMsg = json.optString("error", "unknown error");
						Log.e(TAG, "Failed to download TrainingProgram: " + errorMsg);
					}
				}
			}
		}
		
		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground, so observers can show a busy state
			// first.
			super.onPreExecute();
			for (ISyncTaskListener observer : observers) {
				observer.onPreExecute();
			}
		}
		
		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The result is null only when every step succeeded, as built in doInBackground.
			boolean wasSyncSuccessful = (result == null);
			if (!wasSyncSuccessful) {
				Log.e(TAG, "Failed to sync additional user data: " + result);
			}
			for (ISyncTaskListener observer : observers) {
				observer.onPostExecute(wasSyncSuccessful);
			}
		}
	
		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onProgressUpdate(Progress[])
		 */
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			for (ISyncTaskListener observer : observers) {
				observer.onProgressUpdate();
			}
		}
	
		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onCancelled(java.lang.Object)
		 */
		@Override
		protected void onCancelled(String result) {
			// Android calls this instead of onPostExecute once the task is cancelled, so observers
			// then get onCancelled and never onPostExecute.
			super.onCancelled(result);
			for (ISyncTaskListener observer : observers) {
				// TODO: Do we ever want to call onPostExecute() here?
				observer.onCancelled();
			}
		}
	}
	
	/**
	 * Asks the server to delete one route for a user. The parameters are callback URL, session,
	 * user id and route id. The task returns null on every path and only logs the server's reply.
	 */
	public static class DeleteRoutesTask extends AsyncTask<String, Boolean, String> {
		
		ServerConnection server = null;
		protected String callbackURL;
		protected String session;
		protected int userid = 0;
		protected int routeid = 0;
		
		@Override
		protected String doInBackground(String... params) {
			// With fewer than four parameters nothing is sent. The user and route ids must be
			// decimal integers.
			if (params.length > 3) {
				callbackURL = params[0];
				session = params[1];
				userid = Integer.parseInt(params[2]);
				routeid = Integer.parseInt(params[3]);
				
				try {
                    try {
                        server = new ServerConnection(callbackURL);
                        // A single route id is sent under the array-style key "routeIds[]".
                        Uri.Builder builder = new Uri.Builder().appendQueryParameter("action", "deleteRoutes")
                                .appendQueryParameter("session", session)
                                .appendQueryParameter("userId", Integer.toString(userid))
                                .appendQueryParameter("routeIds[]", Integer.toString(routeid));
                        String query = builder.build().getEncodedQuery();
                        server.send(query);
                        // The reply is not checked; a rejected deletion shows up only in the log.
                        String result = server.receive();
                        Log.d(TAG, "DeleteRoutesTask: " + result);

                    } catch (MalformedURLException e) {
                        Log.e(TAG, "Error with URL opening http connection to server.", e);
                        return null;
                    } catch (IOException e) {
                        Log.e(TAG, "Error with server communication.", e);
                        return null;
                    }
				} finally {
					// The finally block closes the connection whether the request succeeded,
					// failed or returned early from a catch.
					try {
						if (server != null) {
							server.close();
						}
					} catch (Exception e) {
						Log.e(TAG, "Error while closing server connection.", e);
					}
				}
			}
			// Callers can't tell success from failure by the return value; it is null in every
			// case.
			return null;
		}
		
	}
	
	/**
	 * Communicates with the server in order to synchronize the user profile and settings (User preferences, address, etc.).
	 * Instances need to be attached to an IUserProfileSyncTaskListener in order to be useful.
	 * Information about the synchronization process will be given to the observers attached to this object.
	 */
	public static class UserProfileSyncTask extends AsyncTask<String, Boolean, String> {
		
		/**
		 * Values for the third execute parameter: 1 pushes the local profile and settings, 2 pulls
		 * the server's.
		 */
		public static final int UPLOAD = 1;
		public static final int DOWNLOAD = 2;
		
		private List<IUserProfileSyncTaskListener> observers;
		ServerConnection server;
		/**
		 * Kept in a field so getActionString can name the direction in the error log of
		 * onPostExecute.
		 */
		protected int action;
		protected String callbackURL;
		protected String session;
		User user;
		
		/**
		 * Listener which objects attached to UserProfileSyncTask instances extend in order to receive status and progress updates.
		 */
		public static abstract class IUserProfileSyncTaskListener {
			public void onPreExecute() {}
			public void onProgressUpdate() {}
			public void onPostExecute(boolean wasSyncSuccessful) {}
			public void onCancelled() {}
		}
		
		/**
		 * Create a new instance. Needs to be attached to an IUserProfileSyncTaskListener in order to be useful.
		 * @param user The {@link User} to which this instance belongs to
		 */
		public UserProfileSyncTask(User user) {
			this.user = user;
			server = null;
			action = 0;
			observers = new ArrayList<IUserProfileSyncTaskListener>();
		}
		
		/**
		 * Attach a Listener to be notified of the task's progress.
		 */
		public void attach(IUserProfileSyncTaskListener observer) {
			observers.add(observer);
		}
		
		/**
		 * Remove a listener that was previously attached to this task.
		 * @return true if the listener was attached
		 */
		public boolean detach(IUserProfileSyncTaskListener observer) {
			return observers.remove(observer);
		}
		
		/**
		 * Used only for log text; any value other than UPLOAD or DOWNLOAD shows as "UNKNOWN".
		 */
		private String getActionString() {
			String actionString;
			switch (action) {
			case UserProfileSyncTask.UPLOAD:
				actionString = "UPLOAD";
				break;
			case UserProfileSyncTask.DOWNLOAD:
				actionString = "DOWNLOAD";
				break;
			default:
				actionString = "UNKNOWN";
			}
			return actionString;
		}
		
		/* (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected String doInBackground(String... params) {
			String errorMessage;
			// Expects callback URL, session and action code, in that order.
			if (params.length < 3) {
				errorMessage = "Invalid number of parameters";
			} else {
				callbackURL = params[0];
				session = params[1];
				// The action is parsed before the user checks, so it is already set when
				// onPostExecute logs a failure.
				action = Integer.parseInt(params[2]);
				
				if (user == null) {
					errorMessage = "User is null";
				} else if (!user.hasValidUserId()) {
					errorMessage = "User has invalid Id";
				} else {
					try {
						server = new ServerConnection(callbackURL);
						// Profile first, then settings, in both directions. A rejected or missing
						// profile stops the task before the settings are touched.
						switch (action) {
						case UPLOAD:
							// Server rejections are turned into JSONException so they share the
							// catch below and its "Unable to parse JSON" message.
							if (sendUserProfile() == -1) {
								throw new JSONException("Server rejected user profile");
							}
							if (sendUserSettings() == -1) {
								throw new JSONException("Server rejected user settings");
							}
							break;
						case DOWNLOAD:
							// Null here means the server answered with result false.
							JSONObject profile = queryUserProfile();
							if (profile == null) {
								throw new JSONException("Server returned no user profile");
							}
							updateUserProfile(profile);
							JSONObject userSettings = queryUserSettings();
							if (userSettings == null) {
								throw new JSONException("Server returned no user settings");
							}
							updateUserSettings(userSettings);
							break;
						}
						// Reached only when the chosen branch finished without an exception; null
						// is the success signal for onPostExecute.
						errorMessage = null;
					} catch (MalformedURLException e) {
						errorMessage = "Unable to open URL: " + e;
					} catch (JSONException e) {
						errorMessage = "Unable to parse JSON: " + e;
					} catch (IOException e) {
						errorMessage = "Unable to receive profile: " + e;
					} catch (ParseException e) {
						errorMessage = "Unable to parse data: " + e;
					} catch (NumberFormatException e) {
						errorMessage = "Server returned invalid number format: " + e;
					} finally {
						// The connection is closed on every path, including after exceptions.
						try {
							if (server != null) {
								server.close();
							}
						} catch (Exception e) {
							Log.e(TAG, "Failed to close server connection", e);
						}
					}
				}
			}
			return errorMessage;
		}
		
		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			for (IUserProfileSyncTaskListener observer : observers) {
				observer.onPreExecute();
			}
		}
		
		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Null result means success, the same convention as in AdditionalUserDataSyncTask.
			boolean wasSyncSuccessful = (result == null);
			if (!wasSyncSuccessful) {
				Log.e(TAG, "Failed to " + getActionString() +" profile: " + result);
			}
			for (IUserProfileSyncTaskListener observer : observers) {
				observer.onPostExecute(wasSyncSuccessful);
			}
		}

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onProgressUpdate(Progress[])
		 */
		@Override
		protected void onProgressUpdate(Boolean... values) {
			super.onProgressUpdate(values);
			for (IUserProfileSyncTaskListener observer : observers) {
				observer.onProgressUpdate();
			}
		}

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onCancelled(java.lang.Object)
		 */
		@Override
		protected void onCancelled(String result) {
			super.onCancelled(result);
			for (IUserProfileSyncTaskListener observer : observers) {
				// TODO: Do we ever want to call onPostExecute() here?
				observer.onCancelled();
			}
		}
		
		/**
		 * Returns the profile object from the reply's "data", or null when result is false. "data"
		 * is read as a string and parsed again, so it can be either a nested object or a string
		 * holding one.
		 */
		private JSONObject queryUserProfile() throws IOException, JSONException {
			Log.d(TAG, "Querying user profile");
			JSONObject profileJson = null;
			Uri.Builder builder = new Uri.Builder().appendQueryParameter("action", "getUserProfile")
													 .appendQueryParameter("session", session)
													 .appendQueryParameter("login", Integer.toString(user.getUserId()))
													 .appendQueryParameter("userId", Integer.toString(user.getUserId()));
			server.send(builder.build().getEncodedQuery());
			String result = server.receive();
			Log.d(TAG, "Server returned user profile: " + result);
			JSONObject json = new JSONObject(result);
			boolean success = json.optBoolean("result", false);
			if (success) {
				profileJson = new JSONObject(json.getString("data"));
			} else {
				Log.e(TAG, "Failed to query user profile: server returned result false");
			}
			return profileJson;
		}
		
		/**
		 * Applies a downloaded profile only when the server copy is newer than the local one. The
		 * subscription flag is applied on every download regardless. The return value is always
		 * true.
		 */
		private boolean updateUserProfile(JSONObject profileData) throws JSONException, ParseException {
			Date modifiedDateApp = user.getLastModified();
			Log.d(TAG, "modifiedDateApp for user profile: " + modifiedDateApp);
			Date modifiedDateServer = SDF.parse(profileData.getString("lastModifiedDate"));
			Log.d(TAG, "modifiedDateServer for user profile:  " + modifiedDateServer);
			
			// The subscription flag is applied before the date check, so it follows the server
			// even when the rest of the profile is considered up to date.
			user.setHasTrainingPlanSubscription((Integer.parseInt(profileData.getString("trainingPlanSubscription")) == 1));
			
			// The server must be strictly newer: with app and server both at 10:00:00, after() is
			// false and nothing below is applied, so local edits made at the same second are kept.
			if (!modifiedDateServer.after(modifiedDateApp)) {
				Log.d(TAG, "Not updating profile with server values: is already up to date");
			} else {
				Log.d(TAG, "Updating user profile from server");
				// Date of birth uses a day-only pattern. parse(String) reads from the start and
				// ignores trailing text, so a value that also carries a time still yields that day
				// at midnight.
				SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd");  
				
				user.setEmail(profileData.getString("email"));
				user.setFirstName(profileData.getString("firstName"));
				user.setLastName(profileData.getString("lastName"));
				// The server's gender text is uppercased to match the enum name, so "female"
				// becomes FEMALE.
				user.setGender(User.Gender.valueOf(profileData.getString("gender").toUpperCase()));
				user.setDateOfBirth(inputFormat.parse(profileData.getString("dateOfB")));
				user.setMaxHRInBpm(Integer.parseInt(profileData.getString("maxHr")));
				user.setMinHRInBpm(Integer.parseInt(profileData.getString("restingHr")));
				user.setWeightInKg(Float.parseFloat(profileData.getString("weight")));
				user.setHeightInCm(Float.parseFloat(profileData.getString("height")));
				user.setAvgCadence(Float.parseFloat(profileData.getString("avgCadence")));
				user.setSkypeId(profileData.getString("skypeId"));
				user.setPhoneNum(profileData.getString("phoneNum"));
				user.setFitnessLevel(Integer.parseInt(profileData.getString("fitnessLevel")));
				user.setUserType(profileData.getString("userType"));
				
				user.setBodyMassIndex(Integer.parseInt(profileData.getString("bodyMassIndex")));
				
				Address invoiceAddress = new Address();
				invoiceAddress.setCompany(profileData.getString("companyInvoice"));
				invoiceAddress.setAddressLine1(profileData.getString("address1Invoice"));
				invoiceAddress.setAddressLine2(profileData.getString("address2Invoice"));
				invoiceAddress.setPostalCode(profileData.getString("postalCodeInvoice"));
				invoiceAddress.setCity(profileData.getString("cityInvoice"));
				invoiceAddress.setCountry(profileData.getString("countryInvoice"));
				invoiceAddress.setCountryId(profileData.getString("countryInvoiceId"));
				invoiceAddress.setState(profileData.getString("stateInvoice"));
				invoiceAddress.setStateId(profileData.getString("stateInvoiceId"));
				user.setInvoiceAddress(invoiceAddress);
				
				Address shippingAddress = new Address();
				shippingAddress.setCompany(profileData.getString("companyShipping"));
				shippingAddress.setAddressLine1(profileData.getString("address1Shipping"));
				shippingAddress.setAddressLine2(profileData.getString("address2Shipping"));
				shippingAddress.setPostalCode(profileData.getString("postalCodeShipping"));
				shippingAddress.setCity(profileData.getString("cityShipping"));
				shippingAddress.setCountry(profileData.getString("countryShipping"));
				shippingAddress.setCountryId(profileData.getString("countryShippingId"));
				shippingAddress.setState(profileData.getString("stateShipping"));
				shippingAddress.setStateId(profileData.getString("stateShippingId"));
				user.setShippingAddress(shippingAddress);
	
				// Adopting the server's timestamp makes a later download with the same server date
				// a no-op, and a later upload carries this date.
				user.setLastModified(modifiedDateServer);
			}
			return true;
		}
		
		/**
		 * Pushes the whole local profile with action setUserProfile. Returns the server's "id"
		 * when the reply's result is 1, and -1 otherwise, which doInBackground treats as a
		 * rejection.
		 */
		private int sendUserProfile() throws IOException, JSONException {
			boolean wasSuccess = true;
			Log.d(TAG, "Sending user profile for " + user.getUserId() + " to server");
			
			Uri.Builder builder = new Uri.Builder()
													 .appendQueryParameter("action", "setUserProfile")
													 .appendQueryParameter("session", session)
													 .appendQueryParameter("login", Integer.toString(user.getUserId()))
													 .appendQueryParameter("userId", Integer.toString(user.getUserId()))
													 .appendQueryParameter("data[id]", Integer.toString(user.getUserId()))
													 .appendQueryParameter("data[firstName]", user.getFirstName())
													 .appendQueryParameter("data[lastName]", user.getLastName())
													 .appendQueryParameter("data[gener]", GENDER_MAP.getForward(user.getGender()))
													 .appendQueryParameter("data[dateOfB]", SDF.format(user.getDateOfBirth()))
													 .appendQueryParameter("data[email]", user.getEmail())
													 .appendQueryParameter("data[maxHr]", Float.toString(user.getMaxHRInBpm()))
													 .appendQueryParameter("data[restingHr]", Float.toString(user.getMinHRInBpm()))
													 
													 .appendQueryParameter("data[bodyMassIndex]", Integer.toString(user.getBodyMassIndex()))
													 .appendQueryParameter("data[fitnessLevel]", Integer.toString(user.getFitnessLevel()))
													 
													 .appendQueryParameter("data[companyInvoice]", user.getInvoiceAddress().getCompany())
													 .appendQueryParameter("data[companyShipping]", user.getShippingAddress().getCompany())
													 .appendQueryParameter("data[address1Invoice]", user.getInvoiceAddress().getAddressLine1())
													 .appendQueryParameter("data[address2Invoice]", user.getInvoiceAddress().getAddressLine2())
													 .appendQueryParameter("data[postalCodeInvoice]", user.getInvoiceAddress().getPostalCode())
													 .appendQueryParameter("data[cityInvoice]", user.getInvoiceAddress().getCity())
													 .appendQueryParameter("data[countryInvoice]", user.getInvoiceAddress().getCountry())
													 .appendQueryParameter("data[countryInvoiceId]", user.getInvoiceAddress().getCountryId())
													 .appendQueryParameter("data[stateInvoice]", user.getInvoiceAddress().getState())
													 .appendQueryParameter("data[stateInvoiceId]", user.getInvoiceAddress().getStateId())
													 .appendQueryParameter("data[address1Shipping]", user.getShippingAddress().getAddressLine1())
													 .appendQueryParameter("data[address2Shipping]", user.getShippingAddress().getAddressLine2())
													 .appendQueryParameter("data[postalCodeShipping]", user.getShippingAddress().getPostalCode())
													 .appendQueryParameter("data[cityShipping]", user.getShippingAddress().getCity())
													 .appendQueryParameter("data[countryShipping]", user.getShippingAddress().getCountry())
													 .appendQueryParameter("data[countryShippingId]", user.getShippingAddress().getCountryId())
													 .appendQueryParameter("data[stateShipping]", user.getShippingAddress().getState())
													 .appendQueryParameter("data[stateShippingId]", user.getShippingAddress().getStateId())
													 
													 .appendQueryParameter("data[skypeId]", user.getSkypeId())
													 .appendQueryParameter("data[phoneNum]", user.getPhoneNum())
													 .appendQueryParameter("data[weight]", Float.toString(user.getWeightInKg()))
													 .appendQueryParameter("data[height]", Float.toString(user.getHeightInCm()))
													 .appendQueryParameter("data[avgCadence]", Float.toString(user.getAvgCadence()))
													 .appendQueryParameter("data[lastModifiedDate]", SDF.format(user.getLastModified()))
													 .appendQueryParameter("data[profileFromApp]", session);

			String encodedQuery = builder.build().getEncodedQuery();
			Log.d(TAG, "Sending user profile info");
			server.send(encodedQuery);
			
			String result = server.receive();
			JSONObject json = new JSONObject(result);
			// optInt accepts a number or a numeric string; a boolean true does not convert and
			// falls back to -1, so only a numeric 1 counts as success.
			wasSuccess = (json.optInt("result", -1) == 1);
				
			// Even an accepted reply returns -1 when it lacks "id", and the caller then treats the
			// upload as rejected.
			return wasSuccess ? json.optInt("id", -1) : -1;
		}

		/**
		 * Same pattern as queryUserProfile: "data" parsed from its string form, null when result
		 * is false.
		 */
		private JSONObject queryUserSettings() throws IOException, JSONException {
			Log.d(TAG, "Querying user settings");
			JSONObject userSettings = null;
			Uri.Builder builder = new Uri.Builder().appendQueryParameter("action", "getUserSettings")
													 .appendQueryParameter("session", session)
													 .appendQueryParameter("login", Integer.toString(user.getUserId()))
													 .appendQueryParameter("userId", Integer.toString(user.getUserId()));
			server.send(builder.build().getEncodedQuery());
			String result = server.receive();
			JSONObject json = new JSONObject(result);
			Log.d(TAG, "Server returned user settings: " + result);
			boolean success = json.optBoolean("result", false);
			if (success) {
				userSettings = new JSONObject(json.getString("data"));
			} else {
				Log.e(TAG, "Failed to query user settings: server returned result false");
			}
			return userSettings;
		}
		
		/**
		 * Applies downloaded settings only when the server's lastModifiedDate is strictly after
		 * the local preferences' date. Codes are translated back to enums through the static maps,
		 * and the plot ranges are rebuilt from the stored spans.
		 */
		private void updateUserSettings(JSONObject settingsData) throws JSONException, ParseException, NumberFormatException {
			UserPreferences userPreferences = user.getUserPreferences();
			Date modifiedDateApp = userPreferences.getLastModified();
			Log.d(TAG, "modifiedDateApp for user preferences: " + modifiedDateApp);
			Date modifiedDateServer = SDF.parse(settingsData.getString("lastModifiedDate"));
			Log.d(TAG, "modifiedDateServer for user preferences:  " + modifiedDateServer);
			
			// Equal timestamps keep the local settings, the same rule as for the profile.
			if (!modifiedDateServer.after(modifiedDateApp)) {
				Log.d(TAG, "Not modifying user settings: is already up to date");
			} else {
				Log.d(TAG, "Updating user preferences from server");
				
				// Each numeric or text code is mapped back to its app enum through the pairs set
				// up in the static block.
				userPreferences.setLanguage(LANGUAGE_MAP.getBackward(settingsData.getString("language")));
				userPreferences.setDateFormat(DATE_FORMAT_MAP.getBackward(settingsData.getInt("dateFormat")));
				userPreferences.setTimeFormat(TIME_FORMAT_MAP.getBackward(settingsData.getInt("timeFormat")));
				userPreferences.setUnits(UNITS_MAP.getBackward(settingsData.getInt("meassurmentSystem")));
				userPreferences.setPulseControlMinSpeed(Float.parseFloat(settingsData.getString("minVelocity")));
				userPreferences.setPulseControlMaxSpeed(Float.parseFloat(settingsData.getString("maxVelocity")));
				userPreferences.setSpeedDisplayMode(SPEED_DISPLAY_MODE_MAP.getBackward(settingsData.getInt("mode")));
				userPreferences.setBioSensorConnectionType(BIOSENSOR_CONNECTION_TYPE_MAP.getBackward(settingsData.getInt("hrType")));
				userPreferences.setHeartRateControlResponseTime(HEART_RATE_CONTROL_REPONSE_TIME_MAP.getBackward(settingsData.getInt("hrResponsivness")));
				userPreferences.setRemoteControlResponseTime(REMOTE_CONTROL_RESPONSE_TIME_MAP.getBackward(settingsData.getInt("remoteControlResponsivness")));
				userPreferences.setAutoConnectBioSensor((settingsData.getInt("hrAutoConnect") == 1));
				userPreferences.setGPSDataCollectionEnabled((settingsData.getInt("enableGPS") == 1));
				userPreferences.setRSSIMeasurementEnabled((settingsData.getInt("enableRSSI") == 1));
				
				PlotParameters plotParameters = new PlotParameters();
				// The minimum is always reset to 0 and the server value becomes the maximum,
				// because uploads send the span of the range rather than its two ends.
				plotParameters.setDistancePlotMinInKm(0);
				plotParameters.setDistancePlotMaxInKm(Double.parseDouble(settingsData.getString("plotDistance")));
				plotParameters.setTimePlotMinInMinutes(0);
				plotParameters.setTimePlotMaxInMinutes(Double.parseDouble(settingsData.getString("plotTime")));
				plotParameters.setHeartRatePlotMaxInBpm(Double.parseDouble(settingsData.getString("plotMaxHr")));
				plotParameters.setHeartRatePlotMinInBpm(Double.parseDouble(settingsData.getString("plotMinHr")));
				plotParameters.setSpeedPlotMaxInKmh(Double.parseDouble(settingsData.getString("plotMaxVelocity")));
				plotParameters.setSpeedPlotMinInKmh(Double.parseDouble(settingsData.getString("plotMinVelocity")));
				userPreferences.setPlotParameters(plotParameters);
				
				// Storing the server date makes the next download with an unchanged server date
				// skip the update.
				userPreferences.setLastModified(modifiedDateServer);
			}
		}
		
		/**
		 * Pushes the local preferences with action setUserSettings and returns the server's "id",
		 * or -1 when the reply is not a numeric result of 1.
		 */
		private int sendUserSettings() throws IOException, JSONException {
			Log.d(TAG, "Sending user settings for " + user.getUserId() + " to server");
			
			UserPreferences userPreferences = user.getUserPreferences();
			PlotParameters plotParameters = userPreferences.getPlotParameters();
			
			// Distance and time plots are sent as the size of the range, not its ends. A local
			// distance plot from 2 to 12 km is sent as 10.0, and downloading it back gives a range
			// of 0 to 10. Heart rate and speed are sent with both their minimum and maximum.
			Uri.Builder builder = new Uri.Builder().appendQueryParameter("action", "setUserSettings")
													 .appendQueryParameter("session", session)
													 .appendQueryParameter("login", Integer.toString(user.getUserId()))
													 .appendQueryParameter("userId", Integer.toString(user.getUserId()))
													 .appendQueryParameter("data[id]", Integer.toString(user.getUserId()))
													 
													 .appendQueryParameter("data[language]", LANGUAGE_MAP.getForward(userPreferences.getLanguage()))
													 .appendQueryParameter("data[dateFormat]", Integer.toString(DATE_FORMAT_MAP.getForward(userPreferences.getDateFormat())))
													 .appendQueryParameter("data[timeFormat]", Integer.toString(TIME_FORMAT_MAP.getForward(userPreferences.getTimeFormat())))
													 .appendQueryParameter("data[meassurmentSystem]", Integer.toString(UNITS_MAP.getForward(userPreferences.getUnits())))
													 .appendQueryParameter("data[maxVelocity]", Float.toString(userPreferences.getPulseControlMaxSpeed()))
													 .appendQueryParameter("data[minVelocity]", Float.toString(userPreferences.getPulseControlMinSpeed()))
													 .appendQueryParameter("data[mode]", Integer.toString(SPEED_DISPLAY_MODE_MAP.getForward(userPreferences.getSpeedDisplayMode())))
													 .appendQueryParameter("data[hrType]", Integer.toString(BIOSENSOR_CONNECTION_TYPE_MAP.getForward(userPreferences.getBioSensorConnectionType())))

													 .appendQueryParameter("data[hrResponsivness]", Integer.toString(HEART_RATE_CONTROL_REPONSE_TIME_MAP.getForward(userPreferences.getHeartRateControlResponseTime())))
													 .appendQueryParameter("data[remoteControlResponsivness]", Integer.toString(REMOTE_CONTROL_RESPONSE_TIME_MAP.getForward(userPreferences.getRemoteControlResponseTime())))

													 .appendQueryParameter("data[hrAutoConnect]", Integer.toString(userPreferences.isAutoConnectBioSensor() ? 1 : 0))
													 .appendQueryParameter("data[enableGPS]", Integer.toString(userPreferences.isGPSDataCollectionEnabled() ? 1 : 0))
													 .appendQueryParameter("data[enableRSSI]", Integer.toString(userPreferences.isRSSIMeasurementEnabled() ? 1 : 0))
													 
													 .appendQueryParameter("data[plotDistance]", Double.toString(Math.abs(plotParameters.getDistancePlotMaxInKm()-plotParameters.getDistancePlotMinInKm())))
													 .appendQueryParameter("data[plotTime]", Double.toString(Math.abs(plotParameters.getTimePlotMaxInMinutes()-plotParameters.getTimePlotMinInMinutes())))
													 .appendQueryParameter("data[plotMaxHr]", Double.toString(plotParameters.getHeartRatePlotMaxInBpm()))
													 .appendQueryParameter("data[plotMinHr]", Double.toString(plotParameters.getHeartRatePlotMinInBpm()))
													 .appendQueryParameter("data[plotMaxVelocity]", Double.toString(plotParameters.getSpeedPlotMaxInKmh()))
													 .appendQueryParameter("data[plotMinVelocity]", Double.toString(plotParameters.getSpeedPlotMinInKmh()))
													 
													 .appendQueryParameter("data[lastModifiedDate]", SDF.format(userPreferences.getLastModified()));

			String encodedQuery = builder.build().getEncodedQuery();
			Log.d(TAG, "Sending user settings");
			server.send(encodedQuery);
			
			String result = server.receive();
			JSONObject json = new JSONObject(result);
			// Same success rule as sendUserProfile: the result must convert to the integer 1, and
			// the id falls back to -1 when absent.
			boolean wasSuccess = (json.optInt("result", -1) == 1);
				
			return wasSuccess ? json.optInt("id", -1) : -1;
		}
	}
}
