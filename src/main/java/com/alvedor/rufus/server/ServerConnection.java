package com.alvedor.rufus.server;

import com.alvedor.rufus.common.Log;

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

public class ServerConnection {
    protected URL url;
    protected HttpURLConnection http;

    private static final String TAG = ServerConnection.class.getSimpleName();

    public ServerConnection(String urlstr) throws MalformedURLException {
        url = new URL(urlstr);
    }

    public boolean open() {
        Log.d(TAG, "Opening http connection to " + url);
        try {
            http = (HttpURLConnection) url.openConnection();
            http.setConnectTimeout(30000);
            http.setReadTimeout(30000);
            http.setRequestMethod("POST");
            http.setDoInput(true);
            http.setDoOutput(true);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Error opening http connection to server: " + e.toString());
            http = null;
            return false;
        }
    }

    public void close() {
        Log.d(TAG, "Closing http connection to " + url);
        if (http != null) {
            http.disconnect();
            http = null;
        }
    }

    public void send(String data) throws IOException {
        Log.d(TAG, "Sending " + (data != null ? data.length() : 0) + " characters");
        if (!open()) {
            Log.e(TAG, "Failed to send: connection not opened");
            return;
        }
        OutputStream os = http.getOutputStream();
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
        writer.write(data);
        writer.flush();
        writer.close();
        os.close();
    }

    public String sendFile(String data, File file, String fileName) throws IOException {

        String urlBaseString = url.toString() + "?" + data;
        URL urlGet = new URL(urlBaseString);

        HttpURLConnection http = null;
        BufferedInputStream fileInputStream = null;
        try {
            int bufferSize = 10 * 1024 * 1024;

            Log.i(TAG, "Uploading file " + file.getAbsolutePath() + " (" + file.length() + " bytes)");
            http = (HttpURLConnection) urlGet.openConnection();
            http.setConnectTimeout(30000);
            http.setReadTimeout(30000);
            http.setRequestMethod("POST");
            http.setDoInput(true);
            http.setDoOutput(true);

            // set chunk streaming mode
            http.setChunkedStreamingMode(bufferSize);

            fileInputStream = new BufferedInputStream(new FileInputStream(file));
            BufferedOutputStream os = new BufferedOutputStream(http.getOutputStream(), bufferSize);

            byte[] buff = new byte[bufferSize];
            int numBytes = 0;


            while (fileInputStream.available() > 0) {
                numBytes = fileInputStream.read(buff);
                os.write(buff, 0, numBytes);
            }

            os.flush();
            os.close();


            StringBuilder sb = new StringBuilder();
            InputStream is = http.getInputStream();
            BufferedReader readBuffer = new BufferedReader(new InputStreamReader(is));

            String inputLine;
            while ((inputLine = readBuffer.readLine()) != null) {
                sb.append(inputLine);
            }
            readBuffer.close();

            return sb.toString();
        } catch (IOException e) {
                Log.e(TAG,"Error sending file to server: " + e.toString() + " fileName: " + fileName);
        } catch (Exception e2) {
            Log.e(TAG,"General exeption in sendFile : " + e2.toString() + " fileName: " + fileName);
            return "";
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
        return "";
    }

    public String receive() throws IOException {
        final StringBuilder sb = new StringBuilder();
        InputStream is = http.getInputStream();

        BufferedReader readBuffer = new BufferedReader(new InputStreamReader(is));

        String inputLine;
        while ((inputLine = readBuffer.readLine()) != null) {
            sb.append(inputLine);
        }
        readBuffer.close();
        Log.d(TAG, "Received " + sb.length() + " characters");
        return sb.toString();
    }

    public static class ServerErrorException extends Exception {
        public ServerErrorException(final String errorMessage) {
            super(errorMessage);
        }
    }
}
