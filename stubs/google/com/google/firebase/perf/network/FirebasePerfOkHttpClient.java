// Stand-in for Google's Firebase Performance Monitoring, a hosted service that can't be had here.
// It measures nothing: it only runs the call through okhttp.
package com.google.firebase.perf.network;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

public class FirebasePerfOkHttpClient {

    public static Response execute(Call call) throws IOException {
        return call.execute();
    }
}
