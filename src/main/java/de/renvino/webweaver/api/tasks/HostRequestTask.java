/*
 * Posts a form-encoded login value to a server on a background thread and returns the caller's
 * intent with the HTTP status, the response body and an OK or ERROR result. The login comes from
 * EXTRA_STRING_VAR and the URL from EXTRA_SERVER_URL. The body is written in 1024-byte slices,
 * with progress published before each slice. The status then decides whether the error stream or
 * the normal stream is read into EXTRA_RESPONSE. onPostExecute hands the intent to the
 * RequestInterface on the main thread, if one was given.
 */
package de.renvino.webweaver.api.tasks;

import android.content.ContentValues;
import android.content.Intent;
import android.os.AsyncTask;

import de.renvino.webweaver.R;
import de.renvino.webweaver.WebWeaverApplication;
import de.renvino.webweaver.api.RequestInterface;
import de.renvino.webweaver.utility.Utility;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HostRequestTask extends AsyncTask<Intent, Double, Intent> {
    private RequestInterface requestInterface;

    public HostRequestTask(RequestInterface requestInterface) {
        this.requestInterface = requestInterface;
    }

    @Override
    protected Intent doInBackground(Intent... intents) {
        Intent intent = intents[0];
        // Declared outside the try so the finally block can disconnect it even when a later step
        // throws.
        HttpURLConnection urlConnection = null;

        try {
            String serverUrl = intent.getStringExtra("EXTRA_SERVER_URL");
            String login = intent.getStringExtra("EXTRA_STRING_VAR");

            URL url = new URL(serverUrl);

            int bufferSize = 1024;

            urlConnection = (HttpURLConnection) url.openConnection();
            // Connecting fails with an IOException after 15 seconds; no read timeout is set here,
            // so waiting for the reply is not bounded by this task.
            urlConnection.setConnectTimeout(15000);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            urlConnection.setRequestProperty(
                    "User-Agent",
                    "de.renvino.webweavervhscloud/2.2.3(53) "
                            + WebWeaverApplication.getContext().getString(R.string.app_name) + " Android"
            );

            ContentValues contentValues = new ContentValues();
            contentValues.put("login", login);
            // The body holds a single login entry, encoded by the utility helper.
            String request = Utility.getParamsFromContentValues(contentValues);

            urlConnection.setDoOutput(true);
            OutputStream outputStream = urlConnection.getOutputStream();

            byte[] rawRequest = request.getBytes("UTF-8");
            int currentOffset = 0;
            int bytesLeft = 0;
            while (currentOffset < rawRequest.length) {
                // Progress is the share already written before each slice. For a 2500-byte body
                // this publishes 0, 1024/2500 = 0.41 and 2048/2500 = 0.82, then 1.0 after the
                // loop.
                publishProgress((double) currentOffset / rawRequest.length);
                bytesLeft = rawRequest.length - currentOffset;
                // Writes a full 1024-byte slice, or only the remaining bytes for the last one.
                // Advancing by bufferSize past the end then ends the loop.
                if (bytesLeft >= bufferSize) {
                    outputStream.write(rawRequest, currentOffset, bufferSize);
                } else {
                    outputStream.write(rawRequest, currentOffset, rawRequest.length - currentOffset);
                }

                currentOffset += bufferSize;
            }
            // An empty body skips the loop entirely, so then this is the only progress value
            // published.
            publishProgress(1d);
            outputStream.close();
            outputStream.flush();

            StringBuilder response = new StringBuilder();

            // Reading the status waits for the server's reply. Codes of 400 and above count as
            // ERROR, and their body is read from the error stream, because getInputStream throws
            // for them.
            int responseCode = urlConnection.getResponseCode();
            if (responseCode >= 400) {
                Utility.appendLines(urlConnection.getErrorStream(), response);
                intent.putExtra("EXTRA_RESULT", "ERROR");
            } else {
                Utility.appendLines(urlConnection.getInputStream(), response);
                intent.putExtra("EXTRA_RESULT", "OK");
            }
            // Set on both branches. After an IOException the intent carries only
            // EXTRA_RESULT=ERROR, with no code or response.
            intent.putExtra("EXTRA_RESPONSE_CODE", responseCode);

            intent.putExtra("EXTRA_RESPONSE", response.toString());
        } catch (IOException e) {
            intent.putExtra("EXTRA_RESULT", "ERROR");
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                // Runs on success and failure alike, releasing the connection once the reply has
                // been read or the request has failed.
                urlConnection.disconnect();
            }
        }

        return intent;
    }

    @Override
    protected void onPostExecute(Intent intent) {
        if (requestInterface != null) {
            requestInterface.requestFinished(intent);
        }
    }
}
