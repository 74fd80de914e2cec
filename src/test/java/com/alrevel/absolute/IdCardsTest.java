/*
 * Checks that the ID-card screen builds one text view per vehicle under R.id.cards. It also checks
 * what happens when WebService is stopped: policies already shown still show their cards, a policy
 * never loaded fails with the json_exception alert and the screen finishing, and after logout even
 * a previously shown policy fails the same way.
 */
package com.alrevel.absolute;

import static com.alrevel.absolute.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.WebService;

@RunWith(RobolectricTestRunner.class)
public class IdCardsTest extends WithWebService {

    private static void assertTwoCards(IdCards screen) {
        ViewGroup cards = screen.findViewById(R.id.cards);
        assertEquals(2, cards.getChildCount());
        String[] first = ((TextView) cards.getChildAt(0)).getText().toString().split("\n");
        assertEquals(P1, first[0]);
        assertEquals("Pat Jones", first[1]);
        assertEquals("Springfield, IL 62704", first[3]);
        // The validity line is built from dueIn offsets, so the expected dates move with the day
        // the test runs.
        assertEquals("Effective " + dueIn(-60) + " to " + dueIn(122), first[4]);
        assertEquals("2019 Honda Civic", first[5]);
        assertEquals("Agent: Harbor Insurance Agency 555-010-0142", first[7]);
        assertTrue(((TextView) cards.getChildAt(1)).getText().toString().contains("2015 Ford F-150\nVIN 1FTEW1EF5FFA00202"));
    }

    @Test
    public void oneCardPerVehicleAndEachPolicysSavedCardsWhenTheServiceIsDownUntilLogout() throws Exception {
        assertTwoCards(open(IdCards.class, P1));
        assertEquals(3, ((ViewGroup) open(IdCards.class, P2).findViewById(R.id.cards)).getChildCount());
        MainMenu main = signIn("pat@example.com", "secret1");
        // Stopping the service after one sign-in means the next open of P1 can only be served from
        // what the app kept earlier.
        WebService.stop();
        assertTwoCards(open(IdCards.class, P1));
        // P4 was never opened while the service ran, so nothing is kept for it, and the screen
        // alerts and closes.
        IdCards unsaved = open(IdCards.class, P4);
        assertEquals(unsaved.getString(R.string.json_exception), alert());
        assertTrue(unsaved.isFinishing());

        shadowOf(main).clickMenuItem(R.id.action_logout);
        IdCards loggedOut = open(IdCards.class, P1);
        assertEquals(loggedOut.getString(R.string.json_exception), alert());
        assertTrue(loggedOut.isFinishing());
    }

    @Test
    public void unknownPolicyShowsTheMessage() throws Exception {
        IdCards screen = open(IdCards.class, "AZA-999-000000");
        assertEquals("We could not find that policy.", alert());
        assertTrue(screen.isFinishing());
    }
}
