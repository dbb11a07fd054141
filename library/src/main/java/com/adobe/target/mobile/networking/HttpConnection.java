/*
 * Wraps one HttpURLConnection for a URL so a caller can set the method, headers and timeouts and
 * then call send, which connects and writes the body. The method stored by setMethod controls two
 * things: whether output is enabled, and whether send writes the body with a fixed length.
 * setMethod must therefore run before send, or the body is never written. send logs timeouts and
 * I/O failures instead of throwing them, and always returns the connection, so the caller learns
 * the outcome from its own reads.
 */
package com.adobe.target.mobile.networking;

import android.util.Log;

import com.adobe.target.mobile.networking.TargetTypes.HttpMethod;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

class HttpConnection {
    private static final String LOG_TAG = HttpConnection.class.getSimpleName();

    private HttpURLConnection connection;
    private HttpMethod method;

    HttpConnection(URL url) throws IOException {
        connection = (HttpURLConnection) url.openConnection();
        // For https, wraps the platform factory so every socket it creates is limited to TLSv1.2.
        if (connection instanceof HttpsURLConnection) {
            HttpsURLConnection https = (HttpsURLConnection) connection;
            https.setSSLSocketFactory(new TlsSocketFactory(https.getSSLSocketFactory()));
        }
    }

    /**
     * A null method is ignored. If the connection rejects the method, the exception is logged, and
     * neither the output mode nor the stored method changes.
     */
    void setMethod(HttpMethod httpMethod) {
        if (httpMethod != null) {
            try {
                connection.setRequestMethod(httpMethod.name());
                // POST and PUT enable output so that send can call getOutputStream. GET and DELETE
                // turn it off, which also covers a connection reused with a different method.
                if (httpMethod == HttpMethod.POST || httpMethod == HttpMethod.PUT) {
                    connection.setDoOutput(true);
                } else {
                    connection.setDoOutput(false);
                }
                this.method = httpMethod;
            } catch (IllegalArgumentException | ProtocolException ex) {
                Log.e(LOG_TAG, httpMethod+" not supported!", ex);
            }
        }
    }

    /**
     * setRequestProperty replaces any value already set under the same key, so a later call wins.
     * TargetClient relies on this to lay per-request headers over its defaults. A null map is a
     * no-op.
     */
    void setHeaders(Map<String, String> headers) {
        if (headers == null) return;

        for (Map.Entry<String, String> header : headers.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
    }

    /**
     * HttpURLConnection takes the value in milliseconds, and 0 means wait indefinitely; the same
     * holds for the read timeout below.
     */
    void setConnectTimeout(int connectTimeout) {
        connection.setConnectTimeout(connectTimeout);
    }

    void setReadTimeout(int readTimeout) {
        connection.setReadTimeout(readTimeout);
    }

    /**
     * Sends data to the previously defined URL with the given method
     * @param body body to be sent to server
     * @return An HttpURLConnection instance.
     */
    HttpURLConnection send(byte[] body) {
        // if method is POST or PUT set content length
        if (body != null && (method == HttpMethod.POST || method == HttpMethod.PUT)) {
            // Fixed-length mode has to be set before connect. It sends a Content-Length equal to
            // the array size, for example 120 for a 120-byte payload, and the bytes written later
            // must match it exactly.
            connection.setFixedLengthStreamingMode(body.length);
        }
        //connect
        try {
            connection.connect();
            // write output
            if (body != null && (method == HttpMethod.POST || method == HttpMethod.PUT)) {
                // Closing the stream through try-with-resources completes the request body before
                // the connection is returned for reading.
                try (OutputStream os = new BufferedOutputStream(connection.getOutputStream())) {
                    os.write(body);
                    os.flush();
                }
            }
        } catch (SocketTimeoutException socketTimeoutException) {
            // Both failures are only logged, and the code falls through to return the same
            // connection either way.
            Log.w(LOG_TAG, "Target request timed out, applying offers based on set TimeoutAction");
        } catch (IOException ioException) {
            Log.e(LOG_TAG, "Connection failure: " + ioException.getMessage());
        }

        return connection;
    }
}
