/*
 * Tests for DedCov, VehDedCov and DriversVehicles against the test web service. They check
 * coverage amounts and vehicle rows, and opening a vehicle's detail screen by clicking its row.
 * They check how each vehicle's roadside data sets the membership text or hides the motor-club
 * section, and the fallback to a saved reply when the service is stopped. Driver groups that are
 * empty show a "None" row, and single entries sent as lists still appear. They also check that a
 * rotation during loading fills only the new screen, and that an unknown policy shows the
 * service's message and closes.
 */
package com.alrevel.absolute;

import static com.alrevel.absolute.Screens.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.WebService;

@RunWith(RobolectricTestRunner.class)
public class CoverageTest extends WithWebService {

    /** Each row of a list of VehicleView, DriverView or VehicleViewCov, as "content|content2". */
    private static List<String> lines(View screen, int id) {
        ViewGroup list = screen.findViewById(id);
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView content = list.getChildAt(i).findViewById(R.id.content);
            TextView content2 = list.getChildAt(i).findViewById(R.id.content2);
            // content2 is appended after "|" only when the row has it and it is visible, so
            // single-line rows come out as just their content text.
            lines.add(content.getText() + (content2 != null && content2.getVisibility() == View.VISIBLE ? "|" + content2.getText() : ""));
        }
        return lines;
    }

    private VehDedCov openVehicle(DedCov dedCov, int row) throws Exception {
        ViewGroup vehicles = dedCov.findViewById(R.id.vehicles);
        // Clicking the row starts VehDedCov; next() returns that started intent and open()
        // launches it, so the screen gets exactly the extras the row set.
        vehicles.getChildAt(row).findViewById(R.id.content).performClick();
        return open(VehDedCov.class, next(VehDedCov.class));
    }

    @Test
    public void dedCovShowsCoveragesAndOpensEachVehicle() throws Exception {
        DedCov dedCov = open(DedCov.class, P1);
        assertEquals("100,000/300,000", text(dedCov, R.id.textViewBi));
        assertEquals("50,000", text(dedCov, R.id.textViewPd));
        assertEquals("10,000", text(dedCov, R.id.textViewADB));
        assertEquals(Arrays.asList("\t2019 Honda Civic", "\t2015 Ford F-150"), lines(dedCov.getWindow().getDecorView(), R.id.vehicles));

        VehDedCov truck = openVehicle(dedCov, 1);
        assertEquals("\t2015 Ford F-150", text(truck, R.id.veh));
        assertEquals("1,000 deductible", text(truck, R.id.textViewColl));
        assertEquals("500 deductible", text(truck, R.id.textViewComp));
        assertEquals("Airbags", text(truck, R.id.textViewSe));
        // The membership number is the policy number plus a suffix that differs by vehicle: "-B"
        // for this second row, "-P" for the first row in the next test.
        assertEquals("Membership #: " + P1 + "-B", text(truck, R.id.textViewMembership));
    }

    @Test
    public void roadsideCodeChoosesTheMembership() throws Exception {
        VehDedCov codeD = openVehicle(open(DedCov.class, P1), 0);
        assertEquals("Membership #: " + P1 + "-P", text(codeD, R.id.textViewMembership));

        VehDedCov codeN = openVehicle(open(DedCov.class, P2), 2);
        assertEquals("Not covered", text(codeN, R.id.textViewTow));
        // For the third vehicle of the second policy, towing reads "Not covered" and the
        // motor-club container gets no child views.
        assertEquals(0, ((ViewGroup) codeN.findViewById(R.id.motorclub)).getChildCount());
    }

    @Test
    public void dedCovShowsTheSavedReplyWhenTheServiceIsDown() throws Exception {
        // The first open lets the screen save the reply; after the service stops, the second open
        // shows the same figures from that saved copy.
        open(DedCov.class, P1);
        WebService.stop();
        DedCov dedCov = open(DedCov.class, P1);
        assertEquals("5,000", text(dedCov, R.id.textViewMed));
        assertEquals(2, ((ViewGroup) dedCov.findViewById(R.id.vehicles)).getChildCount());
    }

    @Test
    public void driversVehiclesListsEveryKindOfDriver() throws Exception {
        View screen = open(DriversVehicles.class, P1).getWindow().getDecorView();
        // Vehicle rows pair the name with a tab-indented VIN and driver rows with the tab-indented
        // licence; underage and excluded rows carry only a name.
        assertEquals(Arrays.asList("2019 Honda Civic|\t2HGFC2F59KH500101", "2015 Ford F-150|\t1FTEW1EF5FFA00202"), lines(screen, R.id.vehicles));
        assertEquals(Arrays.asList("Pat Jones|\tIL J520-1234-5678", "Sam Jones|\tIL J520-8765-4321"), lines(screen, R.id.drivers));
        assertEquals(Arrays.asList("Kim Jones"), lines(screen, R.id.underage));
        assertEquals(Arrays.asList("Lee Jones"), lines(screen, R.id.excluded));
    }

    @Test
    public void driversVehiclesShowsNoneWhereAPolicyHasNone() throws Exception {
        View screen = open(DriversVehicles.class, P2).getWindow().getDecorView();
        assertEquals(3, lines(screen, R.id.vehicles).size());
        assertEquals(Arrays.asList("Pat Jones|\tIL J520-1234-5678"), lines(screen, R.id.drivers));
        // A group with no members still gets one row reading "None" rather than no rows.
        assertEquals(Arrays.asList("None"), lines(screen, R.id.underage));
        assertEquals(Arrays.asList("None"), lines(screen, R.id.excluded));
    }

    @Test
    public void driversVehiclesShowsOneOfEachSentAsLists() throws Exception {
        replyWith(ONE_EACH_AS_LISTS);
        View screen = open(DriversVehicles.class, P1).getWindow().getDecorView();
        assertEquals(Arrays.asList("2019 Honda Civic|\tVIN1"), lines(screen, R.id.vehicles));
        assertEquals(Arrays.asList("Pat Jones|\tIL D1"), lines(screen, R.id.drivers));
        assertEquals(Arrays.asList("Kim Jones"), lines(screen, R.id.underage));
        assertEquals(Arrays.asList("Lee Jones"), lines(screen, R.id.excluded));
    }

    @Test
    public void rotatingWhileTheCoveragesLoadFillsOnlyTheNewScreen() throws Exception {
        // The paused executor holds the background work so the activity can be recreated before it
        // completes. runAll then idleMainLooper deliver the result afterwards.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        ActivityController<VehDedCov> screen = Robolectric.buildActivity(VehDedCov.class, new Intent()
                .putExtra("polnum", P1).putExtra("vin", "1FTEW1EF5FFA00202").putExtra("veh", "\t2015 Ford F-150")).setup();
        VehDedCov rotated = screen.get();
        screen.recreate();
        background.runAll();
        ShadowLooper.idleMainLooper();
        // findViewById finds no veh view on the first instance, so its layout was never set: the
        // late result filled only the recreated screen.
        assertNull(rotated.findViewById(R.id.veh));
        assertEquals("1,000 deductible", text(screen.get(), R.id.textViewColl));
    }

    @Test
    public void unknownPolicyShowsTheServiceMessage() throws Exception {
        // A policy number the service does not know yields the service's message in an alert, and
        // the screen finishes.
        DedCov dedCov = open(DedCov.class, "AZA-999-000000");
        assertEquals("We could not find that policy.", alert());
        assertTrue(dedCov.isFinishing());
    }
}
