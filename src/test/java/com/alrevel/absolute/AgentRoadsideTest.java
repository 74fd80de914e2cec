/*
 * Tests for the ContactAgent and Roadside screens against the test web service. The agent screen's
 * fields come from the signed-in policy, and its web view loads a maps place URL built from the
 * agent's address. Both web views grant geolocation to the map's origin but deny it to another
 * site. The roadside call button starts a dial intent only when the SIM is ready.
 */
package com.alrevel.absolute;

import static com.alrevel.absolute.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AgentRoadsideTest extends WithWebService {

    @Test
    public void contactAgentShowsTheSignedInPolicysAgent() throws Exception {
        // ContactAgent is opened with an empty intent, so its data comes from what sign-in stored;
        // signing in first is required.
        signIn("pat@example.com", "secret1");
        ContactAgent agent = open(ContactAgent.class, new Intent());
        assertEquals("Harbor Insurance Agency", text(agent, R.id.textViewAgentName));
        assertEquals("120 Main St", text(agent, R.id.textViewAgentAddress));
        assertEquals("Springfield, IL 62701", text(agent, R.id.textViewAgentCSZ));
        assertEquals("555-010-0142", text(agent, R.id.textViewAgentPF));
        assertEquals("harbor-agency.example", text(agent, R.id.textViewAgentURL));
        // The place URL joins street, city, state and zip with "+" and leaves spaces in the street
        // unencoded.
        assertEquals("https://www.google.com/maps/place/120 Main St+Springfield+IL+62701",
                shadowOf((WebView) agent.findViewById(R.id.mapview)).getLastLoadedUrl());
        assertLocationOnlyForTheMap((WebView) agent.findViewById(R.id.mapview));
    }

    /** The map's page may have the location; a site that a link in it leads to may not. */
    private static void assertLocationOnlyForTheMap(WebView map) {
        // Invokes the chrome client's geolocation prompt for two origins and records each grant
        // from the callback. Passing requires that the map origin be allowed and the other site
        // denied.
        Map<String, Boolean> allowed = new HashMap<>();
        for (String origin : new String[] {"https://www.google.com/", "https://harbor-agency.example/"}) {
            // The callback's origin and allow flag go into the map; the retain flag is ignored.
            shadowOf(map).getWebChromeClient().onGeolocationPermissionsShowPrompt(origin, (o, allow, retain) -> allowed.put(o, allow));
        }
        assertEquals(Boolean.TRUE, allowed.get("https://www.google.com/"));
        assertEquals(Boolean.FALSE, allowed.get("https://harbor-agency.example/"));
    }

    @Test
    public void roadsideLoadsItsMapAndDialsOnlyWithASim() throws Exception {
        Roadside roadside = open(Roadside.class, new Intent());
        assertEquals("https://maps.google.com", shadowOf((WebView) roadside.findViewById(R.id.mapview)).getLastLoadedUrl());
        assertLocationOnlyForTheMap(roadside.findViewById(R.id.mapview));
        TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);

        // With no SIM the click must start nothing, so the next started activity is null.
        shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        click(roadside, R.id.call);
        assertNull(shadowOf(roadside).getNextStartedActivity());

        shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_READY);
        click(roadside, R.id.call);
        Intent dial = shadowOf(roadside).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // ACTION_DIAL opens the dialer with the number filled in rather than placing the call
        // itself.
        assertEquals("tel:555-010-0199", dial.getDataString());
    }
}
