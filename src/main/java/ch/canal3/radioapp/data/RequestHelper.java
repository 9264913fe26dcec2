/*
 * Builds the Volley request for the flavor's news JSON array and logs failed requests. Headers
 * naming the application ID and version are added when Volley asks getHeaders at send time. The
 * request gets one attempt with a 15-second timeout.
 */
package ch.canal3.radioapp.data;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import ch.canal3.radioapp.BuildConfig;
import ch.canal3.radioapp.Environment;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestHelper {

    private static final String NEWS_URL = "canal3_news.json";

    public static void errorHandler(Context context, VolleyError error) {
        // Only writes a debug log line with the error's message; the user is shown nothing.
        Log.d(RequestHelper.class.getCanonicalName(), "errorHelper: " + error.getMessage());
    }

    public static JsonArrayRequest getNewsRequest(Context context, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        String url = Environment.getNewsUrl();
        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, url, new JSONArray(), listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                addDefaultHeaders(headers);
                return headers;
            }
        };
        // The timeout is 15000 ms and the retry count is 0, so a slow or failed fetch ends after a
        // single attempt. The backoff multiplier has no effect when there are no retries.
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        return request;
    }

    public static void messageHandler(Context context, JSONObject data) {
    }

    public static Uri getPushDetailUriForType(Context context, String type) {
        return null;
    }

    private static void addDefaultHeaders(Map<String, String> headers) {
        // With the BuildConfig values shown, these headers are "ch.canal3.app.de;Android" and
        // "2.4(15)".
        headers.put("User-agent", BuildConfig.APPLICATION_ID + ";Android");
        headers.put("X-App-Version", BuildConfig.VERSION_NAME + "(" + BuildConfig.VERSION_CODE + ")");
    }
}
