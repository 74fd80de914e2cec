/*
 * Tests for AutoClaim and ImageUpload against the test web service, checking through policy() what
 * the service ended up storing. The claim form fills its spinners from the service reply,
 * including a reply that sends one vehicle and one driver as single-element lists. Submitting
 * stores the chosen texts, radio answers, date and time in the service's own formats. Links and
 * the claim menu open the right screen for the right policy, and photos reach the service only
 * after one has been taken.
 */
package com.alrevel.absolute;

import static com.alrevel.absolute.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.RadioButton;
import android.widget.Spinner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;


@RunWith(RobolectricTestRunner.class)
public class ClaimTest extends WithWebService {

    /** Opens what a uig:// link opens, as the system resolves it from the manifest. */
    private static Activity follow(String link) throws Exception {
        // Asks the package manager which activity's intent filter accepts the URI, then opens that
        // class with the same intent so its data, including the polnum query, reaches the screen.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        String screen = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo.name;
        return open(Class.forName(screen).asSubclass(Activity.class), view);
    }

    /**
     * Positions count from the adapter's first item, so position 2 picks the third entry.
     */
    private static void choose(Activity screen, int spinner, int position) {
        ((Spinner) screen.findViewById(spinner)).setSelection(position);
    }

    @Test
    public void claimIsSubmittedWithTheChoicesFromTheService() throws Exception {
        AutoClaim claim = open(AutoClaim.class, P1);
        Spinner vehicles = claim.findViewById(R.id.spinnerInsVeh);
        // The third entry is the truck, which the submission below must send as insuredVehicle.
        assertEquals(4, vehicles.getCount());
        assertEquals("2015 Ford F-150", vehicles.getItemAtPosition(2));

        type(claim, R.id.editTextPersonName, "Pat Jones");
        type(claim, R.id.editTextPhone, "555-010-0100");
        type(claim, R.id.editTextWhatHappened, "Rear-ended at a light");
        choose(claim, R.id.spinnerInsVeh, 2);
        choose(claim, R.id.spinnerDriver, 2);
        choose(claim, R.id.spinnerLocation, 2);
        ((RadioButton) claim.findViewById(R.id.radioButtonDrivNo)).setChecked(true);
        ((RadioButton) claim.findViewById(R.id.radioButtonPoliceYes)).setChecked(true);
        // DatePicker months count from zero, so month 11 is December: the button shows month 12
        // and the service stores the ISO form with month 12.
        click(claim, R.id.dateButton);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(2026, 11, 15);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // 17:05 is shown in the form as "5:05 PM" but sent to the service in 24-hour form, as the
        // tol assertion below checks.
        click(claim, R.id.timeButton);
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(17, 5);
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("12/15/2026", text(claim, R.id.dateButton));
        assertEquals("5:05 PM", text(claim, R.id.timeButton));
        click(claim, R.id.submit);

        assertEquals("Your claim information has been submitted and your adjuster will be assigned shortly.", alert());
        JSONObject kept = policy(P1).getJSONArray("claims").getJSONObject(0);
        assertEquals("2015 Ford F-150", kept.getString("insuredVehicle"));
        assertEquals("Sam Jones", kept.getString("insuredDriver"));
        assertEquals("Body shop", kept.getString("vehicleLocation"));
        assertEquals("No", kept.getString("vehicleDriveable"));
        assertEquals("Yes", kept.getString("policeCame"));
        assertEquals("Rear-ended at a light", kept.getString("description"));
        assertEquals("2026-12-15", kept.getString("dol"));
        assertEquals("17:05", kept.getString("tol"));
    }

    @Test
    public void oneVehicleAndDriverSentAsListsAreOffered() throws Exception {
        // The service reply is swapped so that one vehicle and one driver arrive as lists; each
        // must still appear at index 1 of its spinner.
        replyWith(ONE_EACH_AS_LISTS);
        AutoClaim claim = open(AutoClaim.class, P1);
        assertEquals("2019 Honda Civic", ((Spinner) claim.findViewById(R.id.spinnerInsVeh)).getItemAtPosition(1));
        assertEquals("Pat Jones", ((Spinner) claim.findViewById(R.id.spinnerDriver)).getItemAtPosition(1));
    }

    @Test
    public void claimLinkOpensTheClaimForThatPolicy() throws Exception {
        Activity claim = follow("uig://AutoClaim?polnum=" + P2);
        assertTrue(claim instanceof AutoClaim);
        // A different policy's vehicle list proves the link's polnum query, not a default, chose
        // the data.
        assertEquals("2012 Mazda MX-5", ((Spinner) claim.findViewById(R.id.spinnerInsVeh)).getItemAtPosition(2));
    }

    @Test
    public void claimMenuTakesPhotosForThePolicy() throws Exception {
        AutoClaim claim = open(AutoClaim.class, P1);
        shadowOf(claim).clickMenuItem(R.id.action_picture);
        assertEquals(P1, next(ImageUpload.class).getStringExtra("polnum"));
    }

    private static void takePhoto(Activity upload, int color) throws Exception {
        click(upload, R.id.btnTakePhoto);
        // The camera is started for a result; the test answers it with a 64x48 bitmap in the
        // "data" extra, the way the camera app returns a thumbnail.
        Intent camera = shadowOf(upload).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        // Different colours keep the two uploaded photos from being identical.
        photo.eraseColor(color);
        shadowOf(upload).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
    }

    @Test
    public void photosTakenThroughTheLinkReachTheService() throws Exception {
        Activity upload = follow("uig://ImageUpload?polnum=" + P1);
        assertTrue(upload instanceof ImageUpload);

        // Two capture-and-send rounds on one screen; the service ending with two photos shows each
        // capture is sent once and a new one can follow.
        takePhoto(upload, Color.RED);
        click(upload, R.id.btnUpload);
        assertEquals("Your photo has been sent.", alert());
        takePhoto(upload, Color.BLUE);
        click(upload, R.id.btnUpload);
        assertEquals("Your photo has been sent.", alert());

        JSONArray photos = policy(P1).getJSONArray("photos");
        assertEquals(2, photos.length());
    }

    @Test
    public void uploadWithoutAPhotoSendsNothing() throws Exception {
        ImageUpload upload = open(ImageUpload.class, P1);
        click(upload, R.id.btnUpload);
        assertEquals("Please take a photo first.", alert());
        // The empty-photo prompt starts no request, so the policy has no "photos" key at all.
        assertFalse(policy(P1).has("photos"));
    }
}
