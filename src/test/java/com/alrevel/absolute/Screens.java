/*
 * Test helper that drives app screens under Robolectric. It opens an activity, fires clicks or
 * list-item clicks, and then waits until background AsyncTasks and main-thread work have finished,
 * so the test sees the screen after its web replies arrive. Tests then read the screen's text
 * views, list rows, latest dialog and the last started activity. dueIn builds dates in the same
 * MM/dd/yyyy US format the screens show.
 */
package com.alrevel.absolute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Drives the app's screens as a user would: opens them, lets their web calls finish, reads them. */
final class Screens {

    /** Lets the queued AsyncTasks finish and their results reach the screen. */
    static void settle() throws InterruptedException {
        // Each round queues a marker on the serial executor. That executor runs tasks one at a
        // time in order, so the latch opens only after every task queued earlier has finished.
        // Idling the main looper then delivers their results. Three rounds catch tasks started by
        // those results, up to three steps deep.
        for (int i = 0; i < 3; i++) {
            CountDownLatch latch = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(latch::countDown);
            // The result of await is ignored, so a task that hangs delays the test by 20 seconds
            // rather than failing it here.
            latch.await(20, TimeUnit.SECONDS);
            ShadowLooper.idleMainLooper();
        }
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) throws InterruptedException {
        // setup() takes the activity through create, start and resume before the first settle.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        settle();
        return activity;
    }

    static <T extends Activity> T open(Class<T> screen, String polnum) throws InterruptedException {
        // Passes the policy number under the intent extra key "polnum".
        return open(screen, new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("polnum", polnum));
    }

    /**
     * The credentials extra is a two-element array with the e-mail first and the password second.
     */
    static MainMenu signIn(String email, String password) throws InterruptedException {
        return open(MainMenu.class, new Intent(RuntimeEnvironment.getApplication(), MainMenu.class)
                .putExtra("credentials", new String[] {email, password}));
    }

    /** The screen started last; it must be the given one. */
    static Intent next(Class<?> screen) {
        // Each call takes the intent off the application's queue of started activities, so a
        // second call checks the activity started after this one.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no screen was started", intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static String alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Gives null when no dialog has been shown; a dialog without a message gives the string
        // "null".
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    static String dueIn(int days) {
        Calendar cal = Calendar.getInstance();
        // Negative days go back in time, and Calendar rolls the month and year over as needed.
        cal.add(Calendar.DATE, days);
        return new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(cal.getTime());
    }

    static String text(Activity activity, int id) {
        // Fails with a ClassCastException if the view is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) throws InterruptedException {
        // The click listener runs at once; settle then lets the work it started finish.
        activity.findViewById(id).performClick();
        settle();
    }

    /** The rows of a list screen as its adapter makes them, each as "line1|line2". */
    static List<String> rows(ListActivity activity) {
        ListView list = activity.getListView();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Passing no view to reuse makes the adapter build a fresh row for each position.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.line1)).getText() + "|" + ((TextView) row.findViewById(R.id.line2)).getText());
        }
        return rows;
    }

    /** Clicks the first row that starts with the given "line1|line2" or "line1|". */
    static void clickRow(ListActivity activity, String row) throws InterruptedException {
        List<String> rows = rows(activity);
        for (int i = 0; i < rows.size(); i++) {
            // Matching by prefix lets "line1|" match a row whatever its second line; the first
            // match wins.
            if (rows.get(i).startsWith(row)) {
                // The list's item views are populated before the click so there is a row at
                // position i to act on.
                shadowOf(activity.getListView()).populateItems();
                shadowOf(activity.getListView()).performItemClick(i);
                settle();
                return;
            }
        }
        // The error lists every row so a failed test shows what the screen held.
        throw new AssertionError("no row " + row + " in " + rows);
    }
}
