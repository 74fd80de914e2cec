/*
 * Checks the paperless-billing screen for two policies. Enrolling takes the typed address and
 * leaves the policy pending and the box locked. Unenrolling an active policy marks it inactive. A
 * failed read of the policy makes the checkbox report a failed request. Results are read back from
 * WebService's own policy record.
 */
package com.alrevel.absolute;

import static com.alrevel.absolute.Screens.*;
import static org.junit.Assert.*;

import android.widget.CheckBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.WebService;


@RunWith(RobolectricTestRunner.class)
public class PaperlessBillingTest extends WithWebService {

    /**
     * The screen fills its email field from the stored username, so the username is saved before
     * each test.
     */
    @Before
    public void signedInUser() {
        Utils.saveToPrefs(RuntimeEnvironment.getApplication(), Utils.PREFS_LOGIN_USERNAME_KEY, "pat@example.com");
    }

    /**
     * Reads ebilling_status straight from WebService's data, not from the screen.
     */
    private static String status(String polnum) {
        return policy(polnum).optString("ebilling_status");
    }

    @Test
    public void enrollingMakesThePolicyPending() throws Exception {
        PaperlessBilling paperless = open(PaperlessBilling.class, P1);
        assertEquals("pat@example.com", text(paperless, R.id.editTextEmail));
        assertFalse(((CheckBox) paperless.findViewById(R.id.checkBoxEbilling)).isChecked());

        // Clicking the box is what sends the enrolment, using the address typed just before.
        type(paperless, R.id.editTextEmail, "pat.jones@example.com");
        click(paperless, R.id.checkBoxEbilling);
        assertEquals("Your policy has been enrolled in paperless billing. Please check your email to confirm.", alert());
        assertEquals("Pending", status(P1));

        // Reopened while pending, the box is checked, disabled and relabelled, and the field holds
        // the address that was sent.
        PaperlessBilling again = open(PaperlessBilling.class, P1);
        CheckBox box = again.findViewById(R.id.checkBoxEbilling);
        assertEquals("Pending confirmation", box.getText().toString());
        assertTrue(box.isChecked());
        assertFalse(box.isEnabled());
        assertEquals("pat.jones@example.com", text(again, R.id.editTextEmail));
    }

    @Test
    public void checkingTheBoxWhenThePolicyCouldNotBeReadSaysTheRequestFailed() throws Exception {
        // Stopping the service before opening means the policy is never read, so checking the box
        // gives the failure alert.
        WebService.stop();
        PaperlessBilling paperless = open(PaperlessBilling.class, P1);
        click(paperless, R.id.checkBoxEbilling);
        assertEquals("There was a problem submitting ebilling information. Please try again or contact your agent.", alert());
    }

    @Test
    public void unenrollingAnActivePolicy() throws Exception {
        // P2 starts enrolled, so the box is checked and the email field is locked.
        PaperlessBilling paperless = open(PaperlessBilling.class, P2);
        assertTrue(((CheckBox) paperless.findViewById(R.id.checkBoxEbilling)).isChecked());
        assertFalse(paperless.findViewById(R.id.editTextEmail).isEnabled());

        click(paperless, R.id.checkBoxEbilling);
        assertEquals("Your policy is no longer enrolled in paperless billing.", alert());
        assertEquals("Inactive", status(P2));
    }
}
