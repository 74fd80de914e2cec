/*
 * Covers registering with a policy number and last name, then creating an account that signs in
 * with that policy. It also covers the field checks that stop account creation and adding a policy
 * to an account already signed in. enterPolicy fills the same three-part number for both the
 * registration and add-policy screens.
 */
package com.alrevel.absolute;

import static com.alrevel.absolute.Screens.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.WebService;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest extends WithWebService {

    /** Fills the policy number AZB-101-400500 and the last name, and sends them. */
    private static void enterPolicy(Activity screen, String lastName) throws Exception {
        // The middle spinner must offer exactly three entries; the first spinner is set to index 1
        // and the middle one to index 0.
        Spinner agentnums = screen.findViewById(R.id.polnum2);
        assertEquals(3, agentnums.getCount());
        ((Spinner) screen.findViewById(R.id.polnum1)).setSelection(1);
        agentnums.setSelection(0);
        type(screen, R.id.polnum3, "400500");
        type(screen, R.id.lname, lastName);
        // settle() lets the selections and typed text take effect before the button is pressed.
        settle();
        click(screen, R.id.btnRegister);
    }

    @Test
    public void registrationCreatesAnAccountThatSignsIn() throws Exception {
        enterPolicy(open(Registration.class, new Intent()), "Lee");
        Intent create = next(CreateAccount.class);
        // The policy that was found goes to CreateAccount as the "policy" extra.
        assertEquals(P4, create.getStringExtra("policy"));

        CreateAccount account = open(CreateAccount.class, create);
        type(account, R.id.email, "dana@example.com");
        type(account, R.id.password, "pine77");
        type(account, R.id.password2, "pine77");
        click(account, R.id.btnCreate);

        // After account creation the menu opens with the new account and lists P4.
        MainMenu main = open(MainMenu.class, next(MainMenu.class));
        assertTrue(rows(main).contains("Manage Auto Policy|" + P4));
    }

    @Test
    public void wrongLastNameShowsTheMessage() throws Exception {
        enterPolicy(open(Registration.class, new Intent()), "Smith");
        assertEquals("We could not find a policy with that number and last name.", alert());
    }

    @Test
    public void badEmailOrUnequalPasswordsSendNothing() throws Exception {
        // CreateAccount is opened directly with P4 so that only its own checks are tested.
        CreateAccount account = open(CreateAccount.class, new Intent().putExtra("policy", P4));
        type(account, R.id.email, "dana@");
        type(account, R.id.password, "pine77");
        type(account, R.id.password2, "pine78");
        click(account, R.id.btnCreate);

        assertEquals("Invalid email address", String.valueOf(((EditText) account.findViewById(R.id.email)).getError()));
        assertEquals("Does not match password", String.valueOf(((EditText) account.findViewById(R.id.password2)).getError()));
        // Two accounts remain in WebService's data, so nothing was created.
        assertEquals(2, WebService.data().optJSONArray("accounts").length());
    }

    @Test
    public void addPolicyAddsItToTheSignedInAccount() throws Exception {
        // The password of the account at index 1 is changed before signing in with it.
        WebService.data().optJSONArray("accounts").optJSONObject(1).put("password", "secret+2");
        // Before the add, this account has exactly one row starting with "Manage".
        assertEquals(1, rows(signIn("chris@example.com", "secret+2")).stream().filter(r -> r.startsWith("Manage")).count());
        enterPolicy(open(AddPolicy.class, new Intent()), "Lee");

        Intent menu = next(MainMenu.class);
        // Adding a policy returns to the menu with the same credentials, and P4 then sits at row
        // index 2.
        assertArrayEquals(new String[] {"chris@example.com", "secret+2"}, menu.getStringArrayExtra("credentials"));
        MainMenu main = open(MainMenu.class, menu);
        assertEquals("Manage Auto Policy|" + P4, rows(main).get(2));
    }
}
