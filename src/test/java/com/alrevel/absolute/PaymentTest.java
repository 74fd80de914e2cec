/*
 * Pays P1's bill through the per-policy menu and checks the amounts that come back. It also checks
 * that an invalid card records no payment, and it checks the card field's network detection for
 * sample numbers. pay() runs the whole round trip: it starts the payment screen for a result,
 * fills and submits it, confirms the dialog, and hands the result intent back to ManagePolicy,
 * whose rows are then read.
 */
package com.alrevel.absolute;

import static com.alrevel.absolute.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.garnovia.customviews.creditcardedittext.CcnTypeEnum;
import com.garnovia.customviews.creditcardedittext.CreditCardEditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;


@RunWith(RobolectricTestRunner.class)
public class PaymentTest extends WithWebService {

    /**
     * Signs in and opens ManagePolicy from the intent that P1's row started.
     */
    private static ManagePolicy manageP1() throws Exception {
        clickRow(signIn("pat@example.com", "secret1"), "Manage Auto Policy|" + P1);
        return open(ManagePolicy.class, next(ManagePolicy.class));
    }

    /** Pays from ManagePolicy's option and hands the result back to it; returns the result. */
    private static Intent pay(ManagePolicy manage, String amount) throws Exception {
        clickRow(manage, "Make a Payment|");
        // The request intent is kept because receiveResult must be given the same intent that
        // started the payment.
        Intent request = shadowOf(manage).getNextStartedActivityForResult().intent;
        MakePayment payment = open(MakePayment.class, request);
        type(payment, R.id.cardNumber, "4111 1111 1111 1111");
        type(payment, R.id.expiration, "12/29");
        type(payment, R.id.amount, amount);
        click(payment, R.id.btnPay);
        assertEquals("Your payment has been received.", alert());
        // Pressing the dialog's positive button is what finishes the payment screen with its
        // result.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();

        assertTrue(payment.isFinishing());
        // The same result code is passed back to ManagePolicy at the next step.
        assertEquals(123, shadowOf(payment).getResultCode());
        Intent result = shadowOf(payment).getResultIntent();
        shadowOf(manage).receiveResult(request, 123, result);
        return result;
    }

    @Test
    public void paymentLowersTheBillAndPayingItAllRemovesTheOption() throws Exception {
        ManagePolicy manage = manageP1();
        // A bill of 125.50 less a payment of 100.00 leaves 25.50, and the due date stays dueIn(3).
        Intent partial = pay(manage, "100.00");
        assertEquals("25.50", partial.getStringExtra("next_payment_amount"));
        assertEquals(dueIn(3), partial.getStringExtra("next_payment_date"));
        assertEquals("Make a Payment|25.50 due " + dueIn(3), rows(manage).get(0));
        // A new payment screen shows and prefills the reduced amount, so the service kept the
        // partial payment.
        MakePayment again = open(MakePayment.class, P1);
        assertEquals("Amount due: 25.50", text(again, R.id.textViewAmountDue));
        assertEquals("25.50", text(again, R.id.amount));

        // Paying the remaining 25.50 replaces the date with "No payment due" and removes the
        // payment option from the top row.
        Intent rest = pay(manage, "25.50");
        assertEquals("No payment due", rest.getStringExtra("next_payment_date"));
        assertFalse(rows(manage).get(0).startsWith("Make a Payment"));

        // A fresh sign-in reads the paid-up state back from the service.
        clickRow(signIn("pat@example.com", "secret1"), "Manage Auto Policy|" + P1);
        assertEquals("No payment due", next(ManagePolicy.class).getStringExtra("next_payment_date"));
    }

    @Test
    public void payBillShowsTheAmountDueAndRefusesAnInvalidCard() throws Exception {
        signIn("pat@example.com", "secret1");
        MakePayment payment = open(MakePayment.class, P1);
        assertEquals("Amount due: 125.50", text(payment, R.id.textViewAmountDue));
        assertEquals("125.50", text(payment, R.id.amount));

        type(payment, R.id.cardNumber, "1234 5678 9012 3456");
        click(payment, R.id.btnPay);
        // The card is rejected on the field, and P1's record gets no "payments" entry.
        assertEquals("Invalid card number", String.valueOf(((EditText) payment.findViewById(R.id.cardNumber)).getError()));
        assertFalse(policy(P1).has("payments"));
    }

    @Test
    public void cardNumberNamesEachNetwork() {
        // validate() reads the field's current text, so a single view is reused for every sample.
        CreditCardEditText card = new CreditCardEditText(RuntimeEnvironment.getApplication());
        // Spaces and dashes within a number are accepted, while a 12-digit number, an unknown
        // first digit and an empty field are all INVALID.
        Object[][] numbers = {{"4111 1111 1111 1111", CcnTypeEnum.VISA}, {"5555-5555-5555-4444", CcnTypeEnum.MASTERCARD},
                {"2223003122003222", CcnTypeEnum.MASTERCARD}, {"6011111111111117", CcnTypeEnum.DISCOVER},
                {"3530111333300000", CcnTypeEnum.JAPANESE_CREDIT_BUREAU}, {"378282246310005", CcnTypeEnum.AMERICAN_EXPRESS},
                {"6200000000000005", CcnTypeEnum.CHINA_UNIONPAY}, {"6759649826438453", CcnTypeEnum.MAESTRO},
                {"411111111111", CcnTypeEnum.INVALID}, {"9111111111111111", CcnTypeEnum.INVALID}, {"", CcnTypeEnum.INVALID}};
        for (Object[] number : numbers) {
            card.setText((String) number[0]);
            // The number is the assertion message, so a failure names the sample.
            assertEquals((String) number[0], number[1], card.validate());
        }
    }
}
