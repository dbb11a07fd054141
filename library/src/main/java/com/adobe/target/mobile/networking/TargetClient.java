/*
 * Sends Target delivery requests on one background thread and passes each parsed response to a
 * listener. sendRequest queues a task that builds the URL from DeliveryParameters, configures an
 * HttpConnection, sends the payload, parses the JSON reply with Gson into a TargetResponse and
 * hands it to the listener. Because the executor has a single thread, requests run one at a time
 * in the order they were submitted. readResponse always produces a TargetResponse, using response
 * code -1 when no status could be read, so failures reach the listener as data rather than as
 * exceptions.
 */
package com.adobe.target.mobile.networking;

import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.adobe.target.mobile.util.AppUtils;
import com.adobe.target.mobile.util.ContextDataKeys;
import com.adobe.target.mobile.util.DeviceUtils;
import com.adobe.target.mobile.networking.model.DeliveryParameters;
import com.adobe.target.mobile.networking.model.TargetResponse;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TargetClient {
    public static final String TAG = TargetClient.class.getSimpleName();

    private Gson gson = new Gson();
    /**
     * Created eagerly when the class loads; the private constructor makes getInstance the only way
     * to reach it.
     */
    private static TargetClient instance = new TargetClient();
    /**
     * Built on the first getUserAgent call and reused after that, so later changes to the values
     * it is made from are not picked up.
     */
    private static String userAgent;

    /**
     * The single worker thread serializes requests and is the thread that runs every listener
     * callback.
     */
    ExecutorService executor = Executors.newSingleThreadExecutor();

    public static TargetClient getInstance() {
        return instance;
    }

    private TargetClient() { }

    /**
     * Sends a request
     * @param listener A mobile listener that handles a {@link TargetResponse}
     * @param parameters An instance of {@link DeliveryParameters}
     */
    public void sendRequest(final DeliveryParameters parameters, final ResponseListener listener) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = openConnection(parameters);
                TargetResponse targetResponse = readResponse(connection);

                if (listener != null) {
                    // Called on the executor thread, not the caller's. The stale action is
                    // APPLY_STALE whatever the response code was.
                    listener.onResult(targetResponse, ContextDataKeys.StaleAction.APPLY_STALE);
                }
            }
        };

        // Any exception thrown inside the task, including one from the listener, is held in the
        // returned Future, which is discarded here.
        executor.submit(runnable);
    }

    /**
     * Open a connection to Target.
     * @param parameters An instance of {@link DeliveryParameters}
     * @return {@link HttpURLConnection}
     */
    private HttpURLConnection openConnection(DeliveryParameters parameters) {
        // Stays null if any step before send throws, for example a malformed URL or a null payload
        // failing at getBytes. readResponse then falls back to an empty response with code -1.
        HttpURLConnection httpURLConnection = null;

        try {
            URL url = new URL(buildUrl(parameters));
            Log.d(TAG, "Target request: " + url.toString() + "\n\rPayload-->"+parameters.getPayload());
            HttpConnection connection = new HttpConnection(url);

            //Add parameters
            connection.setMethod(parameters.getHttpMethod());

            //Set default headers then merge what's in DeliveryParameters headers
            connection.setHeaders(getDefaultHeaders());
            // Applied after the defaults, so a header with the same name here, such as
            // Content-Type from DeliveryParameters, overrides the default value.
            connection.setHeaders(parameters.getHeaders());
            connection.setConnectTimeout(parameters.getConnectTimeout());
            connection.setReadTimeout(parameters.getReadTimeout());
            // The payload string is encoded with the platform default charset, which is UTF-8 on
            // Android.
            httpURLConnection = connection.send(parameters.getPayload().getBytes());
        } catch (Exception ex) {
            Log.e(TAG, "Connection failed: " + ex.getMessage());
        }

        return httpURLConnection;
    }

    /**
     * Creates a URL from the available parameters: host, basePath, subPath and query params
     * @param parameters An instance of {@link DeliveryParameters}
     * @return A string containing a URI.
     */
    private String buildUrl(DeliveryParameters parameters) {
        Uri.Builder uri = new Uri.Builder();

        // The scheme comes from the enum constant names "https" or "http". The host is used as the
        // authority exactly as given.
        uri.scheme(parameters.isSecure() ? TargetTypes.ParameterName.https.name() : TargetTypes.ParameterName.http.name()).authority(parameters.getHost());

        // appendPath encodes each segment, so a base path of "rest/v1rc1/delivery/" becomes one
        // segment with its slashes encoded as %2F. The replace at the end of the method turns them
        // back into slashes.
        if (parameters.getBasePath() != null && !parameters.getBasePath().isEmpty()) {
            uri.appendPath(parameters.getBasePath());
        }

        if (parameters.getSubPath() != null && !parameters.getSubPath().isEmpty()) {
            uri.appendPath(parameters.getSubPath());
        }

        // A null map adds no query string. Entries are appended in the map's own iteration order.
        if (parameters.getQueryParams() != null) {
            for (Map.Entry<String, String> queryParam : parameters.getQueryParams().entrySet()) {
                uri.appendQueryParameter(queryParam.getKey(), queryParam.getValue());
            }
        }

        return uri.build().toString().replace("%2F", "/").replace("%3A", ":");
    }

    private TargetResponse readResponse(HttpURLConnection connection) {
        TargetResponse targetResponse = null;
        // Stays -1 when getResponseCode throws, which includes the NullPointerException raised
        // when openConnection returned null.
        int responseCode = -1;

        try {
            responseCode = connection.getResponseCode();

            // doInput defaults to true, so parsing normally runs. For error statuses
            // getInputStream throws, and the response code already read is kept.
            if (connection.getDoInput()) {
                //Read and parse json response
                targetResponse = parseResponse(connection);
            }
        } catch (Exception ex) {
            Log.w(TAG, "Error retrieving Target response: " + ex.getMessage());
        } finally {
            // Reached when parsing failed or Gson returned null, which happens for an empty body.
            // For example, a 404 gives an empty TargetResponse with code 404.
            if (targetResponse == null) {
                targetResponse = new TargetResponse();
            }
            targetResponse.setResponseCode(responseCode);

            if (connection != null) {
                // Releases the connection only after the body has been fully read.
                connection.disconnect();
            }
        }

        return targetResponse;
    }

    /**
     * Parses text ({@link String}) into a {@link TargetResponse}
     * @param connection A {@link HttpURLConnection}
     * @return an instance of TargetResponse
     */
    private TargetResponse parseResponse(HttpURLConnection connection) throws IOException {
        TargetResponse targetResponse;
        StringBuilder stringBuilder = new StringBuilder();

        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream())))
        {
            String inputLine;
            while ((inputLine = bufferedReader.readLine()) != null) {
                // readLine strips line terminators, so each line gets a newline back. Line breaks
                // inside a JSON document are ignorable whitespace, so this does not affect
                // parsing.
                stringBuilder.append(inputLine).append('\n');
            }
        }

        Log.d(TAG, "Target response: " + stringBuilder.toString());
        // Malformed JSON makes Gson throw JsonSyntaxException, which readResponse catches and
        // logs.
        targetResponse = gson.fromJson(stringBuilder.toString(), TargetResponse.class);

        return targetResponse;
    }

    /**
     * Returns the user agent used for target requests
     */
    public static String getUserAgent() {
        // Produces a string of the shape "Mozilla/5.0 (Linux; U; Android <os>; <language>; <model>
        // Build/<build id>)".
        if (userAgent == null) {
            userAgent = "Mozilla/5.0 (Linux; U; Android "
                    + AppUtils.osVersion
                    + "; "
                    + AppUtils.language
                    + "; "
                    + DeviceUtils.model
                    + " Build/"
                    + Build.ID
                    + ")";
        }

        return userAgent;
    }

    /**
     * Returns default headers.
     * @return a map whose key signifies the header name and the value the property value.
     */
    private Map<String, String> getDefaultHeaders() {
        Map<String, String> headers = new HashMap<>();
        // The language is read again on every call, unlike the cached user agent.
        headers.put("Accept-Language", AppUtils.language);
        headers.put("User-Agent", getUserAgent());

        return headers;
    }
}
