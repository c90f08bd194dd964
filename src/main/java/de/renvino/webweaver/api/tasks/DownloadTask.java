/*
 * Downloads the resource at the intent's EXTRA_SERVER_URL into the file named by EXTRA_TARGET_PATH
 * on a background thread, resuming from the length of any file already there, and returns that
 * same intent with EXTRA_RESULT set to OK or ERROR. doInBackground does all the network and file
 * work. onPostExecute then passes the intent to the RequestInterface on the main thread.
 */
package de.renvino.webweaver.api.tasks;

import android.content.Intent;
import android.os.AsyncTask;

import de.renvino.webweaver.R;
import de.renvino.webweaver.WebWeaverApplication;
import de.renvino.webweaver.api.RequestInterface;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTask extends AsyncTask<Intent, Double, Intent> {
    /**
     * Receives the finished intent; when null, the result is simply dropped.
     */
    private RequestInterface requestInterface;

    public DownloadTask(RequestInterface requestInterface) {
        this.requestInterface = requestInterface;
    }

    @Override
    protected Intent doInBackground(Intent... intents) {
        // Only the first intent is used, and that same object is filled in and returned as the
        // result.
        Intent intent = intents[0];

        String target = intent.getStringExtra("EXTRA_TARGET_PATH");
        try {
            HttpURLConnection connection =
                    (HttpURLConnection) new URL(intent.getStringExtra("EXTRA_SERVER_URL")).openConnection();
            long size = 0;
            File file = new File(target);
            // Creates any missing parent directories before the file is opened for writing.
            new File(file.getParent()).mkdirs();
            // Resume a partial download by requesting only the missing bytes
            if (file.exists()) {
                size = file.length();
                // For example, an existing 4096-byte file asks for bytes=4096-, meaning offset
                // 4096 through the end.
                connection.setRequestProperty("Range", "bytes=" + size + "-");
            }

            connection.setRequestProperty(
                    "User-Agent",
                    "de.renvino.webweavervhscloud/2.2.3(53) "
                            + WebWeaverApplication.getContext().getString(R.string.app_name) + " Android"
            );
            connection.setDoInput(true);

            // Opening the input stream sends the request; an HTTP error status makes it throw an
            // IOException, which is reported as ERROR.
            BufferedInputStream in = new BufferedInputStream(connection.getInputStream());
            FileOutputStream fileOutputStream;
            // Size zero (no file, or an empty one) writes a fresh file, and so does a server that
            // ignored the range and sent the whole file instead of 206; otherwise new bytes are
            // appended after the existing ones.
            if (size == 0 || connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                fileOutputStream = new FileOutputStream(target);
            } else {
                fileOutputStream = new FileOutputStream(target, true);
            }
            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream, 1024);
            byte[] data = new byte[1024];

            int numberOfBytes;
            // Copies up to 1024 bytes per read until read returns -1 at the end of the stream.
            while ((numberOfBytes = in.read(data, 0, 1024)) >= 0) {
                bufferedOutputStream.write(data, 0, numberOfBytes);
            }

            // Closing the buffered stream flushes its last partial buffer into the file.
            bufferedOutputStream.close();
            in.close();
            intent.putExtra("EXTRA_RESULT", "OK");
        } catch (IOException e) {
            intent.putExtra("EXTRA_RESULT", "ERROR");
            e.printStackTrace();
        }

        return intent;
    }

    @Override
    protected void onPostExecute(Intent intent) {
        // Without a listener the task still runs; the result just goes nowhere.
        if (requestInterface != null) {
            requestInterface.requestFinished(intent);
        }
    }

}
