/*
 * Exercises the main menu and the per-policy menu against WebService. Rows are compared as
 * "title|detail" strings, and clickRow is given only the start of a row's text. Clicks are checked
 * through the intent each one starts, read with next(...), and that intent is often opened as the
 * next screen. The tests also cover the cached policy list when the service is stopped and the
 * paperless-billing prompt shown after sign-in.
 */
package com.alrevel.absolute;

import static com.alrevel.absolute.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.WebService;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest extends WithWebService {

    @Test
    public void signInListsTheBillAndEachPolicy() throws Exception {
        MainMenu main = signIn("pat@example.com", "secret1");
        // With two auto policies the menu has six rows, and only the bill row and the policy rows
        // carry details.
        assertEquals(Arrays.asList("Pay Bill|125.50 Due " + dueIn(3), "Manage Auto Policy|" + P1, "Manage Auto Policy|" + P2,
                "Roadside Assistance|", "Contact My Agent|", "Add Another Policy|"), rows(main));
        // The first policy listed is stored as the current policy number.
        assertEquals(P1, Utils.getFromPrefs(main, Utils.PREFS_POLNUM_KEY));
    }

    @Test
    public void aPolicyThatIsNotAutoGetsNoRow() throws Exception {
        // Changing P1's company in the service data removes both its policy row and the Pay Bill
        // row, leaving four rows.
        policy(P1).put("company", "4");
        assertEquals(Arrays.asList("Manage Auto Policy|" + P2, "Roadside Assistance|", "Contact My Agent|", "Add Another Policy|"),
                rows(signIn("pat@example.com", "secret1")));
    }

    @Test
    public void wrongPasswordShowsTheServiceMessage() throws Exception {
        signIn("pat@example.com", "wrong");
        assertEquals("The e-mail address or password is incorrect.", alert());
    }

    @Test
    public void serviceDownShowsTheCachedPolicies() throws Exception {
        // The first sign-in runs while the service is up; the second, after the stop, must still
        // list P2 in row index 2.
        signIn("pat@example.com", "secret1");
        WebService.stop();
        MainMenu main = signIn("pat@example.com", "secret1");
        assertEquals("Manage Auto Policy|" + P2, rows(main).get(2));
    }

    /** The e-billing prompt's buttons: Yes, Later, No. */
    private static Button promptButton(int index) {
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        ViewGroup content = (ViewGroup) ((ViewGroup) prompt.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Would you like to switch to paperless billing?", ((TextView) content.getChildAt(0)).getText().toString());
        return (Button) content.getChildAt(index + 1);
    }

    @Test
    public void ebillingPromptOpensPaperlessBillingAndNoStopsIt() throws Exception {
        // The first prompt's Yes opens paperless billing for P1.
        signIn("pat@example.com", "secret1");
        promptButton(0).performClick();
        assertEquals(P1, next(PaperlessBilling.class).getStringExtra("polnum"));

        // The second sign-in uses No, and the third shows a ProgressDialog as the latest dialog,
        // so the prompt is not shown again.
        signIn("pat@example.com", "secret1");
        Button no = promptButton(2);
        assertEquals("No", no.getText().toString());
        no.performClick();

        signIn("pat@example.com", "secret1");
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    @Test
    public void eachRowOpensItsScreen() throws Exception {
        MainMenu main = signIn("pat@example.com", "secret1");
        // Row clicks reuse one menu, and each next(...) reads the intent that the click just
        // started.
        clickRow(main, "Pay Bill|");
        assertEquals(P1, next(MakePayment.class).getStringExtra("polnum"));
        clickRow(main, "Manage Auto Policy|" + P2);
        Intent manage = next(ManagePolicy.class);
        assertEquals(P2, manage.getStringExtra("polnum"));
        // The policy row passes its SurePay flag and next payment amount and date to ManagePolicy
        // as string extras.
        assertEquals("Y", manage.getStringExtra("surepay"));
        assertEquals("89.00", manage.getStringExtra("next_payment_amount"));
        assertEquals(dueIn(5), manage.getStringExtra("next_payment_date"));
        clickRow(main, "Roadside Assistance|");
        next(Roadside.class);
        clickRow(main, "Contact My Agent|");
        next(ContactAgent.class);
        clickRow(main, "Add Another Policy|");
        next(AddPolicy.class);
    }

    @Test
    public void managePolicyOptionsFollowThePolicy() throws Exception {
        MainMenu main = signIn("pat@example.com", "secret1");
        clickRow(main, "Manage Auto Policy|" + P2);
        ManagePolicy surepay = open(ManagePolicy.class, next(ManagePolicy.class));
        // For a SurePay policy the first option shows the draft amount and date in place of Make a
        // Payment.
        assertEquals(Arrays.asList("SurePay|89.00 will be drafted on " + dueIn(5), "ID Cards|", "Deductibles & Coverages|",
                "Drivers & Vehicles|", "In Case of an Accident|", "Submit a Claim|", "Paperless Billing|"), rows(surepay));
        clickRow(surepay, "SurePay|");
        assertEquals("SurePay", ShadowToast.getTextOfLatestToast());

        // This account's single policy is cancelled: its title gains " - Cancelled", the payment
        // row shows 0.00 and "No payment due", and ID Cards is left out.
        MainMenu chris = signIn("chris@example.com", "secret2");
        clickRow(chris, "Manage Auto Policy|");
        ManagePolicy cancelled = open(ManagePolicy.class, next(ManagePolicy.class));
        assertEquals("AZA-103-300400 - Cancelled", cancelled.getActionBar().getTitle().toString());
        assertEquals("Make a Payment|0.00 due No payment due", rows(cancelled).get(0));
        assertFalse(rows(cancelled).contains("ID Cards|"));

        // Built by hand from extras, with polstatus "1" and company "4", the screen leaves out
        // Submit a Claim.
        ManagePolicy other = open(ManagePolicy.class, new Intent(cancelled, ManagePolicy.class).putExtra("polnum", P1)
                .putExtra("polstatus", "1").putExtra("company", "4").putExtra("surepay", "N"));
        assertFalse(rows(other).contains("Submit a Claim|"));
    }

    @Test
    public void eachManagePolicyOptionOpensItsScreen() throws Exception {
        MainMenu main = signIn("pat@example.com", "secret1");
        clickRow(main, "Manage Auto Policy|" + P1);
        ManagePolicy manage = open(ManagePolicy.class, next(ManagePolicy.class));
        // Each entry pairs an option's row text with the screen it should start, and the loop
        // checks that every one passes P1.
        Object[][] options = {{"Make a Payment|125.50 due " + dueIn(3), MakePayment.class}, {"ID Cards|", IdCards.class},
                {"Deductibles & Coverages|", DedCov.class}, {"Drivers & Vehicles|", DriversVehicles.class},
                {"In Case of an Accident|", InCaseOfAnAccident.class}, {"Submit a Claim|", AutoClaim.class},
                {"Paperless Billing|", PaperlessBilling.class}};
        for (Object[] option : options) {
            clickRow(manage, (String) option[0]);
            assertEquals(P1, next((Class<?>) option[1]).getStringExtra("polnum"));
        }
    }
}
