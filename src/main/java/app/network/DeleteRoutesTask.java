/*
 * Runs a route deletion on a background thread. doInBackground takes four strings in order (URL,
 * session, user id, route id) and posts them as a form-encoded deleteRoutes action through
 * HttpConnection. The server's reply goes to the callback wrapped in a RouteDeleteRequest.
 * Failures are only logged and never reach the callback, and the finally block disconnects the
 * connection whenever one was created.
 */
package app.network;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.MalformedURLException;

import app.download.FileLogger;

public class DeleteRoutesTask extends AsyncTask<String, Boolean, String> {

    public interface DeleteRoutesCallback {
        void onResult(RouteDeleteRequest request);
    }

    /**
     * Instances come only from Builder, because the constructor is private. Builder mutates the
     * single instance it created and build() returns that same object, so a setter called after
     * build() still changes the returned request.
     */
    public static class RouteDeleteRequest {

        private String message;
        private boolean success;
        private int routeId;
        private int userId;

        private RouteDeleteRequest() {
        }

        public static class Builder {
            private final RouteDeleteRequest request;

            public Builder() {
                request = new RouteDeleteRequest();
            }

            public RouteDeleteRequest build() {
                return request;
            }

            public Builder setSuccess(boolean success) {
                request.success = success;
                return this;
            }

            public Builder setMessage(String message) {
                request.message = message;
                return this;
            }

            public Builder setRouteId(int routeId) {
                request.routeId = routeId;
                return this;
            }

            public Builder setUserId(int userId) {
                request.userId = userId;
                return this;
            }
        }
    }

    /**
     * These are filled from the doInBackground arguments and are read only within that same call.
     */
    private final DeleteRoutesCallback callback;
    private String url;
    private String session;
    private int userId;
    private int routeId;

    /**
     * Kept as a field so the finally block can disconnect it; it stays null if the HttpConnection
     * constructor throws.
     */
    private HttpConnection connection = null;
    private static final String TAG = DeleteRoutesTask.class.getSimpleName();

    public DeleteRoutesTask(DeleteRoutesCallback callback) {
        this.callback = callback;
    }

    @Override
    protected String doInBackground(String... args) {
        // With fewer than four arguments nothing is sent and the callback is never called. A
        // non-numeric id makes parseInt throw NumberFormatException, which the catch blocks below
        // do not handle.
        if (args.length > 3) {
            url = args[0];
            session = args[1];
            userId = Integer.parseInt(args[2]);
            routeId = Integer.parseInt(args[3]);
            try {
                connection = new HttpConnection(url);
                // Only a query string is built here. getEncodedQuery yields e.g.
                // action=deleteRoutes&session=…&userId=7&routeIds%5B%5D=12, with the brackets
                // percent-encoded, and that string becomes the POST body.
                final Uri.Builder uriBuilder = new Uri.Builder()
                        .appendQueryParameter("action", "deleteRoutes")
                        .appendQueryParameter("session", session)
                        .appendQueryParameter("userId", Integer.toString(userId))
                        .appendQueryParameter("routeIds[]", Integer.toString(routeId));
                connection.sendRequest(uriBuilder.build().getEncodedQuery());
                final String response = connection.readResponse();
                if (callback != null) {
                    final RouteDeleteRequest.Builder builder = new RouteDeleteRequest.Builder();
                    // An empty reply body counts as success; any text the server returns marks the
                    // request as failed and is passed on as the message.
                    builder.setUserId(userId).setRouteId(routeId)
                            .setSuccess(response.isEmpty())
                            .setMessage(response);
                    // The callback is invoked inside doInBackground rather than onPostExecute, so
                    // it runs on the background thread.
                    callback.onResult(builder.build());
                }
                FileLogger.debug(TAG, "DeleteRoutesTask: " + response);
            } catch (MalformedURLException e) {
                FileLogger.error(TAG, "Error with URL opening http connection to server.", e);
            } catch (IOException e) {
                FileLogger.error(TAG, "Error with server communication.", e);
            } finally {
                try {
                    //closing communication procedure
                    if (connection != null) {
                        connection.disconnect();
                    }
                } catch (Exception e) {
                    FileLogger.error(TAG, "Error while closing server connection.", e);
                }
            }
        }
        // The task result is always null; callers learn the outcome only through the callback.
        return null;
    }
}
