package com.alvedor.rufus.server;

import android.net.Uri;
import android.os.AsyncTask;

import com.alvedor.rufus.common.Log;

import java.io.IOException;
import java.net.MalformedURLException;

public class DeleteRoutesTask extends AsyncTask<String, Boolean, String> {

    private static final String TAG = DeleteRoutesTask.class.getSimpleName();
    private String callbackURL;
    private String session;
    private int userId;
    private int routeId;
    private ServerConnection server = null;
    private final IDeleteRoutesResultListener routesResultListener;

    public DeleteRoutesTask(IDeleteRoutesResultListener routesResultListener) {
        this.routesResultListener = routesResultListener;
    }

    @Override
    protected String doInBackground(String... params) {
        if (params.length > 3) {
            callbackURL = params[0];
            session = params[1];
            userId = Integer.parseInt(params[2]);
            routeId = Integer.parseInt(params[3]);
            try {
                server = new ServerConnection(callbackURL);
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("action", "deleteRoutes")
                        .appendQueryParameter("session", session)
                        .appendQueryParameter("userId", Integer.toString(userId))
                        .appendQueryParameter("routeIds[]", Integer.toString(routeId));

                server.send(builder.build().getEncodedQuery());
                final String result = server.receive();
                if (routesResultListener != null) {
                    DeleteRoutesResult.Builder deleteRoutesResultBuilder = new DeleteRoutesResult.Builder();
                    deleteRoutesResultBuilder.withUserId(userId)
                            .withRouteId(routeId)
                            .withDeleteSuccess(result.isEmpty())
                            .withErrorMsg(result);
                    routesResultListener.onDeleteRoutesTaskResult(deleteRoutesResultBuilder.build());
                }

                Log.d(TAG, "DeleteRoutesTask: " + result);
            } catch (MalformedURLException e) {
                Log.e(TAG, "Error with URL opening http connection to server.", e);
                notifyDeleteFailure("Error with URL opening http connection to server.");
            } catch (IOException e) {
                Log.e(TAG, "Error with server communication.", e);
                notifyDeleteFailure("Error with server communication.");
            }  finally {
                try {
                    if (server != null) {
                        server.close();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error while closing server connection.", e);
                }
            }
        }

        return null;
    }

    private void notifyDeleteFailure(String errorMsg) {
        if (routesResultListener != null) {
            routesResultListener.onDeleteRoutesTaskResult(new DeleteRoutesResult.Builder()
                    .withUserId(userId)
                    .withRouteId(routeId)
                    .withDeleteSuccess(false)
                    .withErrorMsg(errorMsg)
                    .build());
        }
    }

    /*---------- Result class for delete routes ------------ */

    public static class DeleteRoutesResult {
        private int userId;
        private int routeId;
        private boolean wasDeleteSuccessful;
        private String errorMsg;

        private DeleteRoutesResult() {
        }

        public int getUserId() {
            return userId;
        }

        public int getRouteId() {
            return routeId;
        }

        public boolean isWasDeleteSuccessful() {
            return wasDeleteSuccessful;
        }

        public String getErrorMsg() { return errorMsg; }

        public static class Builder {
            private final DeleteRoutesResult deleteRoutesResult;

            public Builder() {
                deleteRoutesResult = new DeleteRoutesResult();
            }

            public Builder withUserId(int userId) {
                this.deleteRoutesResult.userId = userId;
                return this;
            }

            public Builder withRouteId(int routeId) {
                this.deleteRoutesResult.routeId = routeId;
                return this;
            }

            public Builder withDeleteSuccess(boolean deleteSuccess) {
                this.deleteRoutesResult.wasDeleteSuccessful = deleteSuccess;
                return this;
            }

            public Builder withErrorMsg(final String errorMsg) {
                this.deleteRoutesResult.errorMsg = errorMsg;
                return this;
            }

            public DeleteRoutesResult build() {
                return deleteRoutesResult;
            }
        }
    }

    public interface IDeleteRoutesResultListener {
        void onDeleteRoutesTaskResult(DeleteRoutesResult deleteRoutesResult);
    }
}
