/*
 * Covers the sign-in screen from the launch intent onward: typed credentials passed on to the
 * menu, empty fields refused, stored credentials skipping the form, logout clearing them, and the
 * version dialog.
 */
package com.alrevel.absolute;

import static com.alrevel.absolute.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends WithWebService {

    /**
     * Asserts that the manifest's launch activity is Login, so each test starts on the same screen
     * a user would.
     */
    private Login openLogin() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(Login.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(Login.class, launcher).setup().get();
    }

    @Test
    public void typedCredentialsReachMainMenu() throws Exception {
        Login login = openLogin();
        type(login, R.id.email, "pat@example.com");
        type(login, R.id.password, "secret1");
        click(login, R.id.btnLogin);

        // The credentials travel as a two-element string array extra, with the address first and
        // the password second.
        Intent menu = next(MainMenu.class);
        assertArrayEquals(new String[] {"pat@example.com", "secret1"}, menu.getStringArrayExtra("credentials"));
        MainMenu main = open(MainMenu.class, menu);
        // Opening the menu is what stores the username in preferences, so this is checked only
        // after MainMenu opens.
        assertEquals("pat@example.com", Utils.getFromPrefs(main, Utils.PREFS_LOGIN_USERNAME_KEY));
    }

    @Test
    public void emptyFieldsSendNothing() throws Exception {
        Login login = openLogin();
        click(login, R.id.btnLogin);

        assertEquals("Required", String.valueOf(((EditText) login.findViewById(R.id.email)).getError()));
        assertEquals("Required", String.valueOf(((EditText) login.findViewById(R.id.password)).getError()));
        // With both fields showing "Required", no activity may start.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void storedCredentialsSkipTheForm() {
        // Both preferences are written before Login opens, so on creation it goes straight to the
        // menu with these values.
        Utils.saveToPrefs(RuntimeEnvironment.getApplication(), Utils.PREFS_LOGIN_USERNAME_KEY, "pat@example.com");
        Utils.saveToPrefs(RuntimeEnvironment.getApplication(), Utils.PREFS_LOGIN_PASSWORD_KEY, "secret1");
        openLogin();

        assertArrayEquals(new String[] {"pat@example.com", "secret1"}, next(MainMenu.class).getStringArrayExtra("credentials"));
    }

    @Test
    public void logoutClearsStoredCredentialsAndReturnsToLogin() throws Exception {
        MainMenu main = signIn("pat@example.com", "secret1");
        assertEquals("secret1", Utils.getFromPrefs(main, Utils.PREFS_LOGIN_PASSWORD_KEY));

        shadowOf(main).clickMenuItem(R.id.action_logout);

        Intent login = next(Login.class);
        // FLAG_ACTIVITY_CLEAR_TOP is checked because the Login intent should drop the screens
        // above it.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // After logout both keys read back as the literal string "NULL".
        assertEquals("NULL", Utils.getFromPrefs(main, Utils.PREFS_LOGIN_USERNAME_KEY));
        assertEquals("NULL", Utils.getFromPrefs(main, Utils.PREFS_LOGIN_PASSWORD_KEY));
        assertTrue(main.isFinishing());
    }

    @Test
    public void appVersionShowsTheManifestVersion() {
        Login login = openLogin();
        shadowOf(login).clickMenuItem(R.id.action_version);
        // The expected text embeds the app's version name.
        assertEquals("App Version: 1.2.8", alert());
    }
}
