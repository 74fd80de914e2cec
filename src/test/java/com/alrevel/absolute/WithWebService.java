package com.alrevel.absolute;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;

import standin.WebService;

/** Each test starts with the web-service stand-in fresh from its data file. */
abstract class WithWebService {
    static final String P1 = "AZA-101-100200";
    static final String P2 = "AZB-102-200300";
    static final String P4 = "AZB-101-400500";

    @Before
    public void startService() throws Exception {
        WebService.start();
    }

    /** A policy of the stand-in, as the requests have left it. */
    static JSONObject policy(String polnum) {
        return WebService.data().optJSONObject("policies").optJSONObject(polnum);
    }

    @After
    public void stopService() {
        WebService.stop();
    }
}
