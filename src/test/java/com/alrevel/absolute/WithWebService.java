package com.alrevel.absolute;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;

import standin.WebService;

/** Each test starts with the web-service stand-in fresh from its data file. */
abstract class WithWebService {
    static final String P1 = "AZA-101-100200";
    static final String P2 = "AZB-102-200300";
    static final String P4 = "AZB-101-400500";

    /** A drivers-and-vehicles reply whose lists hold one entry each, sent as arrays. */
    static final String ONE_EACH_AS_LISTS = "{\"message\":null,"
            + "\"vehicles\":{\"vehicle_names\":[{\"year\":\"2019\",\"make\":\"Honda\",\"model\":\"Civic\",\"vin\":\"VIN1\"}]},"
            + "\"drivers\":{\"driver_names\":[{\"firstname\":\"Pat\",\"lastname\":\"Jones\",\"dlstate\":\"IL\",\"dlnumber\":\"D1\"}]},"
            + "\"under_age\":{\"driver_names\":[{\"firstname\":\"Kim\",\"lastname\":\"Jones\"}]},"
            + "\"excluded_drivers\":{\"driver_names\":[{\"firstname\":\"Lee\",\"lastname\":\"Jones\"}]}}";

    private static HttpServer canned;

    @Before
    public void startService() throws Exception {
        WebService.start();
    }

    /** A policy of the stand-in, as the requests have left it. */
    static JSONObject policy(String polnum) {
        return WebService.data().optJSONObject("policies").optJSONObject(polnum);
    }

    /** In the stand-in's place, answers every request with the given reply until the test ends. */
    static void replyWith(String reply) throws IOException {
        WebService.stop();
        canned = HttpServer.create(new InetSocketAddress("localhost", WebService.PORT), 0);
        canned.createContext("/", exchange -> {
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        canned.start();
    }

    @After
    public void stopService() {
        WebService.stop();
        if (canned != null) canned.stop(0);
        canned = null;
    }
}
