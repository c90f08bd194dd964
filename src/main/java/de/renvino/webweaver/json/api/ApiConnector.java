/*
 * Sends HTTP requests to one server shared by all instances and hands each response body back on
 * the main thread. The static SERVER_URL holds only protocol and host, taken from the stored login
 * URL on first construction or set directly by init. startGetRequest and startPostRequest each
 * launch a LoadJsonTask whose background step opens the connection, writes any body and reads the
 * reply; onPostExecute then calls finishedRequest, which is empty here, so subclasses override it
 * and read action and responseCode to interpret the result.
 */
package de.renvino.webweaver.json.api;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import de.renvino.webweaver.utility.LoginStore;
import de.renvino.webweaver.utility.Utility;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiConnector {

    protected Context mContext;
    /**
     * Status of the latest response on this instance, written on the background thread; left
     * unchanged when a request fails before a status arrives.
     */
    protected int responseCode;

    /**
     * Static, so every connector uses the same server; null until a constructor parses the stored
     * URL or init is called.
     */
    protected static String SERVER_URL;

    public ApiConnector(Context context) {
        mContext = context;
        // Later constructors keep whatever value is already set.
        if (SERVER_URL == null) {
            // Protokoll und Hostnamen der gespeicherten URL extrahieren
            String url = LoginStore.getUrlHostRequest();
            try {
                URL _url = new URL(url);
                String protocol = _url.getProtocol();
                String host = _url.getHost();

                // Port, path and query of the stored URL are dropped, so request paths are
                // resolved from the host root.
                SERVER_URL = protocol + "://" + host;
            } catch (MalformedURLException e) {
                // SERVER_URL stays null here; the next construction tries again, and requests
                // meanwhile end with a null result.
                e.printStackTrace();
            }

        }
    }

    /**
     * Sets the current server
     *
     * @param server String
     */
    public static void init(String server) {
        // Replaces any derived value as given, without reducing it to protocol and host.
        SERVER_URL = server;
    }

    public void authenticate(String username, String password) {
        JSONObject data = new JSONObject();
        try {
            data.put("username", username);
            data.put("password", password);
            data.put("deviceString", Build.MANUFACTURER + " " + Build.DEVICE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The reply reaches finishedRequest, which must be overridden to see it.
        startPostRequest("/authenticate/", data.toString());
    }

    /**
     * Führt einen Request ausgehend vom config zugehörigen Server durch.
     *
     * @param page Seite, die angesteuert werden soll
     * @param body Request-Body
     */
    protected void startPostRequest(String page, String body) {
        LoadJsonTask loadJson = new LoadJsonTask();
        // The third parameter makes doInBackground write body as the request body.
        loadJson.execute(page, "POST", body);
    }

    /**
     * Führt einen Request ausgehend vom config zugehörigen Server durch.
     *
     * @param page Seite, die angesteuert werden soll
     */
    protected void startGetRequest(String page) {
        LoadJsonTask loadJson = new LoadJsonTask();
        loadJson.execute(page, "GET");
    }

    /**
     * hol die aktuelle Action
     *
     * @return die Action
     */
    protected int action;

    /**
     * action is read when a result arrives, so with overlapping requests on one instance it
     * reflects the one started last.
     */
    public int getAction() {
        return action;
    }

    /**
     * Wird mit dem Ergebnis des Requests aufgerufen
     *
     * @param result Ergebnis des Requests
     */
    protected void finishedRequest(String result) {

    }

    protected class LoadJsonTask extends AsyncTask<String, Double, String> {

        @Override
        protected String doInBackground(String... params) {
            HttpURLConnection conn = null;

            try {
                // A null SERVER_URL makes this throw MalformedURLException, so the task returns
                // null.
                URL serverURL = new URL(SERVER_URL);

                // params[0] is resolved against SERVER_URL; as that has no path, both a
                // leading-slash page and a relative one land directly under the host.
                URL url = new URL(serverURL, params[0]);
                Log.i("ApiConnector", "Request: " + url.toString());
                conn = (HttpURLConnection) url.openConnection();
                // Connecting and each wait for data are bounded, at 15 s.
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setRequestMethod(params[1]);
                if (params[1].equals("POST"))
                    conn.setRequestProperty("Content-Type", "application/json");

                // Only startPostRequest passes a third parameter, so GET requests never open an
                // output stream.
                if (params.length > 2) {
                    conn.setDoOutput(true);
                    String outString = params[2];
                    // Der Body kann Zugangsdaten enthalten, daher nur die Länge loggen
                    Log.i("Request:", "body length " + outString.length());
                    OutputStream out = conn.getOutputStream();

                    // The body goes out in 1024-byte chunks, publishing the fraction already sent
                    // before each; e.g. 2500 bytes are written as 1024, 1024 and 452 with progress
                    // 0, 0.4096 and 0.8192, then 1.0.
                    byte[] outBytes = outString.getBytes("UTF-8");
                    double bufferSize = 1024;
                    for (int i = 0; i < outBytes.length; i += bufferSize) {
                        publishProgress((double) i / outBytes.length);
                        if (((double) outBytes.length - i) >= bufferSize)
                            out.write(outBytes, i, (int) bufferSize);
                        else
                            out.write(outBytes, i,
                                    outBytes.length - i);
                    }
                    publishProgress(1.0);

                    out.close();
                    out.flush();
                }

                StringBuilder response = new StringBuilder();

                // Blocks for the status line; waiting past the 15 s read timeout throws and yields
                // null.
                responseCode = conn.getResponseCode();
                Log.i("Response-Code", String.valueOf(responseCode));

                // Both branches return plain text, so callers tell success from an error body only
                // through responseCode.
                if (responseCode < 400) {
                    // Ausgabe vom Server lesen
                    Utility.appendLines(conn.getInputStream(), response);
                    Log.i("returned result", ":" + response.toString());
                    return response.toString();
                } else {
                    // Dann muss es einen Fehler geben
                    Utility.appendLines(conn.getErrorStream(), response);
                    Log.i("returned error", ":" + response.toString());
                    return response.toString();
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (SSLHandshakeException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }

            // Reached only after a caught exception; finishedRequest then receives null.
            return null;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(String result) {
            // AsyncTask calls this on the main thread, so overrides of finishedRequest run there.
            finishedRequest(result);
        }
    }

}
