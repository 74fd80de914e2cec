/*
 * Sends a JSON object's entries as a URL-encoded form in a blocking POST and returns the response
 * body as text. postUrl stores the object in a field and then calls readJSONFeed, which reads that
 * field, so the two calls must run in that order. Failures also come back as strings: a
 * non-success status yields the status message plus the response description, and any exception
 * yields its toString.
 */
package com.alrevel.absolute;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostWsData {

    private static final String TAG = "PostWsData";
    private JSONObject jsonObj;

    // Posts the fields of jsonObj as a form to the URL
    public String readJSONFeed(String URL) throws UnsupportedEncodingException, JSONException {
        String result;
        try {
            FormBody.Builder builder = new FormBody.Builder();

            JSONArray array = jsonObj.names();
            // Each key becomes one form field, so {"a":"1","b":"2"} posts a=1&b=2. For an empty
            // object names() is null, but the loop never reads it because length() is 0.
            for (int i = 0; i < jsonObj.length(); i++) {
                builder.add(array.getString(i), jsonObj.getString(array.getString(i)));
            }

            FormBody body = builder.build();

            Request request = new Request.Builder().url(URL).post(body).build();

            OkHttpClient client = new OkHttpClient();
            // Runs the call synchronously on the calling thread while recording performance data,
            // so it must not run on the main thread.
            Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));
            if (!response.isSuccessful()) {
                result = response.message() + " " + response.toString();
                response.close();
            }
            else {
                // string() reads the whole body and closes it.
                result = response.body().string();
            }
        }
        catch (Exception e) {
            result = e.toString();
        }

        return result;
    }

    public String postUrl(String URL, JSONObject jObj)throws IOException, JSONException {
        jsonObj = jObj;
        return readJSONFeed(URL);
    }

}
