/*
 * Posts the JSON text from EXTRA_REQUEST to EXTRA_SERVER_URL on a background thread and stores the
 * HTTP status and response body in the caller's intent. onPostExecute hands that intent to the
 * RequestInterface, if any. The body is sent in 1024-byte slices, with progress published before
 * each one, and the status picks the error stream or the normal stream for the reply. When
 * DebugHelper is active, each request and its response text are recorded there after the
 * connection is closed.
 */
package de.renvino.webweaver.api.tasks;

import android.content.Intent;
import android.os.AsyncTask;

import de.renvino.webweaver.R;
import de.renvino.webweaver.WebWeaverApplication;
import de.renvino.webweaver.api.RequestInterface;
import de.renvino.webweaver.utility.DebugHelper;
import de.renvino.webweaver.utility.Utility;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class JsonApiTask extends AsyncTask<Intent, Double, Intent> {
    private RequestInterface requestInterface;

    public JsonApiTask(RequestInterface requestInterface) {
        this.requestInterface = requestInterface;
    }

    @Override
    protected Intent doInBackground(Intent... intents) {
        Intent intent = intents[0];
        HttpURLConnection urlConnection = null;
        // Declared before the try so the debug log below can read whatever reply text was
        // collected, even after a failure.
        StringBuilder response = new StringBuilder();
        // Read before the try for the same reason; the text is sent unchanged, encoded as UTF-8.
        String request = intent.getStringExtra("EXTRA_REQUEST");

        try {
            String serverUrl = intent.getStringExtra("EXTRA_SERVER_URL");
            URL url = new URL(serverUrl);

            int bufferSize = 1024;

            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(15000);
            urlConnection.setRequestMethod("POST");
            urlConnection.addRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty(
                    "User-Agent",
                    "de.renvino.webweavervhscloud/2.2.3(53) "
                            + WebWeaverApplication.getContext().getString(R.string.app_name) + " Android"
            );

            urlConnection.setDoOutput(true);
            OutputStream outStream = urlConnection.getOutputStream();

            byte[] rawRequest = request.getBytes("UTF-8");
            int currentOffset = 0;
            int bytesLeft;
            int responseCode;

            // For a 1500-byte body, slices of 1024 and 476 bytes are written, with progress 0 and
            // 1024/1500 ≈ 0.68 published before them.
            while (currentOffset < rawRequest.length) {
                publishProgress((double) currentOffset / rawRequest.length);
                bytesLeft = rawRequest.length - currentOffset;
                if (bytesLeft >= bufferSize) {
                    outStream.write(rawRequest, currentOffset, bufferSize);
                } else {
                    outStream.write(rawRequest, currentOffset, rawRequest.length - currentOffset);
                }
                currentOffset += bufferSize;
            }
            // Also the only progress value published when the body is empty.
            publishProgress(1d);

            outStream.close();
            outStream.flush();

            // Blocks until the server replies. Codes of 400 and above take the error stream,
            // because getInputStream throws for them.
            responseCode = urlConnection.getResponseCode();

            // EXTRA_RESULT is set only here and in the catch block; a reply below 400 leaves it
            // unset.
            if (responseCode >= 400) {
                intent.putExtra("EXTRA_RESULT", "ERROR");
                Utility.appendLines(urlConnection.getErrorStream(), response);
            } else {
                Utility.appendLines(urlConnection.getInputStream(), response);
            }

            intent.putExtra("EXTRA_RESPONSE_CODE", responseCode);
            intent.putExtra("EXTRA_RESPONSE", response.toString());
        } catch (IOException e) {
            intent.putExtra("EXTRA_RESULT", "ERROR");
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        // Runs after the finally block, so the log receives the request and whatever response text
        // was read. That text is empty if the exchange failed before any reply arrived.
        if (DebugHelper.isActive) {
            DebugHelper.getInstance().addRequest(request, response.toString());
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
