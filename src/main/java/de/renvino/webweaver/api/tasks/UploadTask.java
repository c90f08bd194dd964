/*
 * Uploads a local file or a content-URI resource with HTTP PUT on a background thread and returns
 * the caller's intent with EXTRA_RESULT set from the server's status. The source is opened from
 * EXTRA_TARGET_PATH, and its size chooses fixed-length or chunked streaming. Bytes are copied in
 * 1024-byte reads, with progress published and cancellation checked after each read. onPostExecute
 * then hands the intent to the RequestInterface, if any, and onProgressUpdate ignores the progress
 * values.
 */
package de.renvino.webweaver.api.tasks;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import de.renvino.webweaver.R;
import de.renvino.webweaver.WebWeaverApplication;
import de.renvino.webweaver.api.RequestInterface;
import de.renvino.webweaver.utility.UploadHelper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UploadTask extends AsyncTask<Intent, Double, Intent> {
    private RequestInterface requestInterface;

    public UploadTask(RequestInterface requestInterface) {
        this.requestInterface = requestInterface;
    }

    @Override
    protected Intent doInBackground(Intent... intents) {
        Intent intent = intents[0];
        // Stays null when neither the file nor the URI can be opened. Then no request is made, and
        // the intent comes back without EXTRA_RESULT.
        InputStream inputStream = null;
        try {
            String target = intent.getStringExtra("EXTRA_TARGET_PATH");
            String serverUrl = intent.getStringExtra("EXTRA_SERVER_URL");

            // The target is either a local file path or a content URI
            File file = new File(target);
            // A path that exists on disk takes precedence. Anything else is parsed as a URI, and a
            // failure to open it is only logged.
            if (file.exists()) {
                inputStream = new FileInputStream(file);
            } else {
                try {
                    inputStream = WebWeaverApplication.getContext().getContentResolver().openInputStream(Uri.parse(target));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }

            if (inputStream != null) {
                HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(serverUrl).openConnection();
                httpURLConnection.setRequestMethod("PUT");
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setRequestProperty(
                        "User-Agent",
                        "de.renvino.webweavervhscloud/2.2.3(53) "
                                + WebWeaverApplication.getContext().getString(R.string.app_name) + " Android"
                );

                // The file's size, or the size the content resolver reports for the URI, becomes
                // the fixed Content-Length, so the body is streamed instead of held in memory; a
                // stream's available() counts only what it can give without blocking. A size the
                // resolver does not know (-1) is sent in chunks.
                long length = UploadHelper.getFileSize(WebWeaverApplication.getContext(), file, Uri.parse(target));
                if (length < 0) {
                    // A chunk length of 0 lets the connection use its default chunk size.
                    httpURLConnection.setChunkedStreamingMode(0);
                } else {
                    httpURLConnection.setFixedLengthStreamingMode(length);
                }
                httpURLConnection.setUseCaches(false);

                BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(httpURLConnection.getOutputStream());
                byte[] bytes = new byte[1024];
                int count;
                int totalBytes = 0;

                // Stops when read returns -1 at the end of the source.
                while ((count = inputStream.read(bytes)) > 0) {
                    totalBytes += count;
                    // When every read fills the buffer, a 3000-byte file reports 1024/3000 ≈ 0.34,
                    // 2048/3000 ≈ 0.68, then 1.0.
                    publishProgress((double) totalBytes / length);
                    bufferedOutputStream.write(bytes, 0, count);
                    // Flushing after every read hands each chunk to the connection before the
                    // cancellation check, so the progress just published matches what was sent.
                    bufferedOutputStream.flush();

                    // On cancel, the connection is dropped mid-body and the loop stops. The status
                    // is never read, so EXTRA_RESULT stays unset, and AsyncTask calls onCancelled
                    // instead of onPostExecute, so the listener is not told.
                    if (isCancelled()) {
                        httpURLConnection.disconnect();
                        break;
                    }
                }

                // The source is closed whether the loop finished or was cancelled.
                inputStream.close();

                if (!isCancelled()) {
                    bufferedOutputStream.close();
                    // Reading the status waits for the server's reply; only a 2xx answer is OK.
                    intent.putExtra("EXTRA_RESULT", httpURLConnection.getResponseCode() / 100 == 2 ? "OK" : "ERROR");
                    httpURLConnection.disconnect();
                }
            }
        } catch (IOException e) {
            // Any I/O failure, from opening the local file to reading the status, ends as ERROR.
            intent.putExtra("EXTRA_RESULT", "ERROR");
            e.printStackTrace();
        }
        return intent;
    }

    @Override
    protected void onPostExecute(Intent intent) {
        if (requestInterface != null) {
            requestInterface.requestFinished(intent);
        }
    }

    @Override
    protected void onProgressUpdate(Double... progress) {

    }
}
