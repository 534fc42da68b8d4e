/*
 * Wraps HttpURLConnection for form-style POST exchanges with one base URL. The expected order is
 * sendRequest, then readResponse, then disconnect. sendRequest opens a fresh connection with
 * 30-second timeouts and writes the body as UTF-8, and readResponse reads from that same
 * connection; the connection field carries state between these calls. uploadFile works on its own:
 * it streams a file to the base URL plus a query string over a separate connection and returns the
 * reply text, or an empty string on error.
 */
package app.network;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import app.download.FileLogger;

public class HttpConnection {
    protected URL url;

    /**
     * Null until openConnection succeeds, and null again after disconnect. readResponse
     * dereferences it without a check, so calling it before a successful send throws
     * NullPointerException.
     */
    protected HttpURLConnection connection;
    

    public static class HttpException extends Exception {
        public HttpException(String message) {
            super(message);
        }
    }

    private static final String TAG = "f";

    public HttpConnection(String urlString) throws MalformedURLException {
        this.url = new URL(urlString);
    }

    /**
     * Can be called any number of times; nulling the field turns later calls into no-ops apart
     * from the log line.
     */
    public void disconnect() {
        FileLogger.debug(TAG, "Closing http connection to " + url);
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }

    /**
     * Each call replaces any earlier connection object without disconnecting it. If
     * url.openConnection or setRequestMethod throws (ProtocolException is an IOException), this
     * returns false and leaves the field null.
     */
    public boolean openConnection() {
        FileLogger.debug(TAG, "Opening http connection to " + url);
        boolean result = false;
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            // Output must be enabled before getOutputStream can be used to write the request body.
            connection.setDoOutput(true);
            result = true;
        } catch (IOException e) {
            FileLogger.error(TAG, "Error opening http connection to server: " + e.toString());
            connection = null;
        }
        return result;
    }

    /**
     * Lines are joined without separators, so a reply of "a\nb" comes back as "ab". For a status
     * of 400 or above, getInputStream throws IOException to the caller.
     */
    public String readResponse() throws IOException {
        String line;
        StringBuilder result = new StringBuilder();

        InputStream inputStream = connection.getInputStream();
        // Get the response
        BufferedReader rd = new BufferedReader(new InputStreamReader(inputStream));
        while ((line = rd.readLine()) != null) {
            result.append(line);
        }
        rd.close();
        String resultString = result.toString();
        FileLogger.debug(TAG, "Received " + resultString.length() + " characters");
        return resultString;
    }

    public void sendRequest(String post_data) throws IOException {
        FileLogger.debug(TAG, "Sending " + (post_data == null ? 0 : post_data.length()) + " characters");
        // When opening fails, this returns without throwing and without writing anything, and
        // connection stays null.
        if (!openConnection()) {
            FileLogger.error(TAG, "Failed to send: connection not opened");
            return;
        }
        OutputStream outputStream = connection.getOutputStream();
        BufferedWriter bwriter = new BufferedWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));

        // post_data must be non-null here; the null check above only guards the log message.
        bwriter.write(post_data);
        bwriter.flush();
        // Closing the writer finishes the request body; the reply is read separately by
        // readResponse.
        bwriter.close();
        outputStream.close();
    }

    /**
     * query is appended after a '?', so the base URL must not already carry a query. Only a
     * MalformedURLException from building the URL propagates. Every I/O or other failure is logged
     * and returned as an empty string, which looks the same as an empty reply.
     */
    public String uploadFile(String query, File sourceFile, String fileName) throws MalformedURLException {
        StringBuilder result = new StringBuilder();
        URL cbUrl = new URL(url.toString() + "?" + query);
        HttpURLConnection fconnection = null;
        BufferedInputStream httpIn = null;
        try {
            FileLogger.info(TAG, "Uploading file " + sourceFile.getAbsolutePath() + " (" + sourceFile.length() +" bytes)");

            fconnection = (HttpURLConnection) cbUrl.openConnection();
            fconnection.setConnectTimeout(30000);
            fconnection.setReadTimeout(30000);
            fconnection.setRequestMethod("POST");
            fconnection.setDoInput(true);
            fconnection.setDoOutput(true);
            // Chunked mode with 10 * 1024 * 1024 = 10,485,760-byte chunks streams the body without
            // first computing a Content-Length.
            fconnection.setChunkedStreamingMode(10 * 1024 * 1024);
            httpIn = new BufferedInputStream(new FileInputStream(sourceFile));
            BufferedOutputStream httpOut = new BufferedOutputStream(fconnection.getOutputStream(), 10 * 1024 * 1024);
            byte[] b = new byte[10 * 1024 * 1024];
            // Copies in reads of up to 10 MiB while available() reports remaining bytes; each
            // write uses the byte count that read returned.
            while (httpIn.available() > 0) {
                httpOut.write(b, 0, httpIn.read(b));
            }
            // httpIn is closed again in finally, and a second close of a closed buffered stream
            // has no further effect.
            httpIn.close();
            httpOut.flush();
            httpOut.close();
            String line;
            InputStream inputStream = fconnection.getInputStream();
            // Get the response
            BufferedReader rd = new BufferedReader(new InputStreamReader(inputStream));
            while ((line = rd.readLine()) != null) {
                result.append(line);
            }
            rd.close();
        } catch (IOException e) {
            FileLogger.error(TAG, "Error sending file to server: " + e.toString() + " fileName: " + fileName);
            return "";
        } catch (Exception e) {
            FileLogger.error(TAG, "General exeption in sendFile : " + e.toString() + " fileName: " + fileName);
            return "";
        } finally {
            // Releases the file handle when an exception skips the close inside the try.
            if (httpIn != null) {
                try {
                    httpIn.close();
                } catch (IOException ignored) {
                }
            }
            if (fconnection != null) {
                fconnection.disconnect();
            }
        }
        return result.toString();
    }

}
