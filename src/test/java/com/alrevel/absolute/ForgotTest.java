/*
 * Drives the password-reset screen against the running WebService twice, once with an address it
 * knows and once with one it does not, and checks the alert text that each reply produces.
 */
package com.alrevel.absolute;

import static com.alrevel.absolute.Screens.*;
import static org.junit.Assert.*;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ForgotTest extends WithWebService {

    @Test
    public void knownAndUnknownEmails() throws Exception {
        Forgot forgot = open(Forgot.class, new Intent());
        type(forgot, R.id.email, "pat@example.com");
        click(forgot, R.id.btnSubmit);
        assertEquals("Your password has been sent to your e-mail address.", alert());

        // A fresh screen is opened for the second address instead of reusing the first one.
        forgot = open(Forgot.class, new Intent());
        type(forgot, R.id.email, "nobody@example.com");
        click(forgot, R.id.btnSubmit);
        assertEquals("That e-mail address was not found.", alert());
    }
}
