/*
 * Checks the payment-reminder chain. A boot broadcast to PollReceiver sets a repeating alarm, the
 * alarm's intent schedules a job with ScheduledService.JOB_ID, and the service's work posts a
 * notification for each bill due soon. Sign-in runs before the work, because the work reads the
 * bills of the signed-in account. Each notification opens MakePayment for its policy.
 */
package com.alrevel.absolute;

import static com.alrevel.absolute.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest extends WithWebService {

    @Test
    public void bootSetsTheAlarmWhoseWorkPostsTheBillDueSoon() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        new PollReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        // 86400000 ms is 24 × 60 × 60 × 1000, so the alarm repeats once a day.
        assertEquals(86400000, alarm.getIntervalMs());

        // The alarm's saved intent is delivered to PollReceiver by hand, and that delivery
        // schedules the job.
        new PollReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
        assertEquals(ScheduledService.JOB_ID, ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().get(0).getId());

        signIn("pat@example.com", "secret1");
        // onHandleWork is called directly, so the job's work runs at once instead of waiting for
        // the scheduler.
        Robolectric.buildService(ScheduledService.class).create().get().onHandleWork(new Intent());

        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Payment Due Soon", shadowOf(posted.get(0)).getContentTitle().toString());
        assertEquals("125.50 due " + dueIn(3), shadowOf(posted.get(0)).getContentText().toString());
        Intent pay = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(MakePayment.class.getName(), pay.getComponent().getClassName());
        assertEquals("AZA-101-100200", pay.getStringExtra("polnum"));
    }

    /**
     * Builds one policy record of the service reply, with company, amount and SurePay fixed and
     * only the number and date varying.
     */
    private static String due(String polnum, String date) {
        return "{\"policy_number\":\"" + polnum + "\",\"company\":\"1\",\"next_payment_date\":\"" + date
                + "\",\"next_payment_amount\":\"10.00\",\"surepay\":\"N\"}";
    }

    @Test
    public void eachPolicyDueSoonGetsItsOwnReminderAndAnUnreadableDateNone() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        signIn("pat@example.com", "secret1");
        // P1's date does not follow the dueIn format, while P2 and P4 fall due within days.
        replyWith("{\"message\":null,\"policies\":{\"policy\":[" + due(P1, "20 Dec 2026") + "," + due(P2, dueIn(2)) + ","
                + due(P4, dueIn(4)) + "]}}");
        Robolectric.buildService(ScheduledService.class).create().get().onHandleWork(new Intent());

        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Only the two readable dates give notifications, posted in the order of the reply.
        assertEquals(2, posted.size());
        assertEquals(P2, shadowOf(posted.get(0).contentIntent).getSavedIntent().getStringExtra("polnum"));
        assertEquals(P4, shadowOf(posted.get(1).contentIntent).getSavedIntent().getStringExtra("polnum"));
    }
}
