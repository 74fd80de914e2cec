/*
 * Schedules a repeating wakeup alarm that broadcasts back to this same receiver, and hands each
 * firing to ScheduledService as queued background work. A broadcast that carries an action is not
 * an alarm firing, so it re-arms the alarm instead.
 */
package com.alrevel.absolute;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public class PollReceiver extends BroadcastReceiver {

    /**
     * 86,400,000 ms is 24 hours between firings.
     */
    private static final int PERIOD = 86400000;
    private static final int INITIAL_DELAY = 5000;

    @Override
    public void onReceive(Context ctxt, Intent i) {
        // The alarm's intent is explicit and has no action, so a null action means the alarm
        // fired.
        if (i.getAction() == null) {
            ScheduledService.enqueueWork(ctxt, new Intent(ctxt, ScheduledService.class));
        }
        else {
            scheduleAlarms(ctxt);
        }
    }

    static void scheduleAlarms(Context ctxt) {
        AlarmManager mgr = (AlarmManager) ctxt.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(ctxt, PollReceiver.class);
        // Request code 0 and no flags give a matching PendingIntent on every call, so setRepeating
        // replaces the earlier alarm instead of adding another.
        PendingIntent pi = PendingIntent.getBroadcast(ctxt, 0, i, 0);

        mgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime()+INITIAL_DELAY,
                PERIOD,
                pi);
    }
}
