/*
 * Performs a blocking HTTP GET with OkHttp, passing the call through Firebase Performance
 * monitoring, and returns the reply as a string. Failures come back as descriptive text rather
 * than exceptions, so callers must inspect the content.
 */
package com.alrevel.absolute;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class GetWsData {


    private static final String TAG = "getWsData";

    public String readJSONFeed(String wsUrl) throws UnsupportedEncodingException {
    	String result = null;
    	try {
    		Request request = new Request.Builder()
    				.url(wsUrl)
    				.build();		
    		
			// A new client is created for each call, so no connection pool is shared between
			// requests.
			OkHttpClient client = new OkHttpClient();
			Call call = client.newCall(request);
			Response response = FirebasePerfOkHttpClient.execute(call);

			// For a non-2xx status, the body is not read. The result is the status message plus
			// the response description.
			if (!response.isSuccessful()) {
				result = response.message() + " " + response.toString();
				response.close();
				
			} else {
				result = response.body().string();
			}
		} catch (Exception e) {
			// Any exception becomes its toString text. DriversVehicles screens for "Exception" in
			// this text before falling back to cached data.
			result = e.toString();
		}

    	return result;
    }

    /**
     * Declares IOException, but readJSONFeed catches every exception and returns it as text.
     */
    public String getUrl(String wsUrl) throws IOException {

        return readJSONFeed(wsUrl);
    }
}
