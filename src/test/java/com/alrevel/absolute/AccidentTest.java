/*
 * Robolectric tests for the InCaseOfAnAccident screen. They check that its steps carry links whose
 * targets, resolved through the manifest, open ImageUpload and AutoClaim for the same policy. They
 * also check that its menu composes feedback mail, shows the app version, and logs out by clearing
 * the saved username and returning to Login.
 */
package com.alrevel.absolute;

import static com.alrevel.absolute.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccidentTest {
    private static final String P1 = WithWebService.P1;

    /**
     * Returns the first URLSpan in the line's text; the text must be Spanned and hold at least one
     * link, otherwise the cast or the [0] index throws.
     */
    private static URLSpan link(InCaseOfAnAccident screen, int line) {
        CharSequence text = ((TextView) screen.findViewById(line)).getText();
        return ((Spanned) text).getSpans(0, text.length(), URLSpan.class)[0];
    }

    @Test
    public void stepsLinkToPhotosAndTheClaim() throws Exception {
        InCaseOfAnAccident screen = open(InCaseOfAnAccident.class, P1);
        assertEquals("2.\tTake photos of the accident scene and the vehicles involved.", text(screen, R.id.line2));
        assertEquals("uig://ImageUpload?polnum=" + P1, link(screen, R.id.line2).getURL());

        // Clicking the span fires its view intent. Resolving that intent through the package
        // manager checks the manifest's intent filter, not just the class name inside the link.
        link(screen, R.id.line6).onClick(screen.findViewById(R.id.line6));
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals("uig://AutoClaim?polnum=" + P1, view.getDataString());
        assertEquals(AutoClaim.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo.name);
    }

    @Test
    public void menuSendsFeedbackShowsTheVersionAndLogsOut() throws Exception {
        Utils.saveToPrefs(RuntimeEnvironment.getApplication(), Utils.PREFS_LOGIN_USERNAME_KEY, "pat@example.com");
        InCaseOfAnAccident screen = open(InCaseOfAnAccident.class, P1);

        shadowOf(screen).clickMenuItem(R.id.action_sendFeedback);
        // The feedback item starts a chooser, so the actual mail intent is unwrapped from its
        // EXTRA_INTENT.
        Intent mail = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getDataString().startsWith("mailto:feedback%40insurer.example?subject=Feedback"));
        assertTrue(Uri.decode(mail.getDataString()).contains("(Currently in InCaseOfAnAccident"));

        shadowOf(screen).clickMenuItem(R.id.action_version);
        assertEquals("App Version: 1.2.8", alert());

        shadowOf(screen).clickMenuItem(R.id.action_logout);
        // After logout the stored username reads back as "NULL", the value getFromPrefs gives for
        // a missing entry.
        assertEquals("NULL", Utils.getFromPrefs(screen, Utils.PREFS_LOGIN_USERNAME_KEY));
        next(Login.class);
    }
}
