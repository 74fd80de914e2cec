/*
 * Captures a photo with the system camera app and sends it for one policy to the service's
 * uploadImage endpoint, as JPEG bytes Base64-encoded into a JSON body. The policy number comes
 * from the "polnum" extra or, when that is null or empty, from the "polnum" query parameter of the
 * launching URI. This lets both an explicit intent and a view link open the screen. The bitmap
 * field carries the photo from onActivityResult to the upload task and is cleared after a
 * successful send, so the same photo is not sent twice by accident.
 */
package com.alrevel.absolute;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

// Takes photos of the accident scene with the camera app and sends them with the policy's claim
public class ImageUpload extends Activity {
	private static final String TAG = "ImageUpload";
	/**
	 * Request code that onActivityResult checks to pick out the camera's reply from any other
	 * result.
	 */
	private static final int REQUEST_IMAGE_CAPTURE = 1;
	private ImageView imageView;
	/**
	 * Null until a capture succeeds and again after a successful upload; the upload button shows a
	 * prompt instead of sending while it is null.
	 */
	private Bitmap photo;
	private String polnum;
	private Context context;
	private ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;

		polnum = getIntent().getStringExtra("polnum");
		if (polnum == null || polnum.isEmpty()) {
			// For a link launch the number comes from the URI query, e.g. a URI ending in
			// "?polnum=X" yields X.
			Uri data = getIntent().getData();
			polnum = data.getQueryParameter("polnum");
		}

		setContentView(R.layout.imageupload);
		imageView = (ImageView) findViewById(R.id.imageView);

		Button takePhoto = (Button) findViewById(R.id.btnTakePhoto);
		takePhoto.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_IMAGE_CAPTURE);
			}
		});

		Button upload = (Button) findViewById(R.id.btnUpload);
		upload.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (photo == null) {
					new AlertDialog.Builder(context)
					.setMessage("Please take a photo first.")
					.setPositiveButton("OK", null)
					.show();
				} else {
					new UploadImage().execute();
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled capture or a reply without data is ignored, leaving any earlier photo and
		// preview in place.
		if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK && data != null) {
			// No EXTRA_OUTPUT is passed, so the camera app returns only a small thumbnail bitmap
			// in the "data" extra, and that thumbnail is what gets sent.
			photo = (Bitmap) data.getExtras().get("data");
			imageView.setImageBitmap(photo);
		}
	}

	@Override
	protected void onDestroy() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}

	private class UploadImage extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(context);
			progressDialog.setTitle("Please wait");
			progressDialog.setMessage("Sending photo...");
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(true);
			progressDialog.show();
		}

		@Override
		protected String doInBackground(Void... params) {
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			// Quality 90 of 100. The bytes stay in memory and are Base64-encoded with NO_WRAP
			// below, so the JSON string holds no line breaks.
			photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);

			JSONObject json = new JSONObject();
			try {
				json.put("as_policy", polnum);
				json.put("image", Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP));
				json.put("language", getString(R.string.language));
				// Returns the raw reply text. An IOException or JSONException becomes null, which
				// onPostExecute reports as a missing data connection.
				return new PostWsData().postUrl(getString(R.string.URL) + "/uploadImage", json);
			} catch (IOException | JSONException e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(String result) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			String message;
			if (result == null) {
				message = "Unable to send the photo. Please make sure you have a data connection.";
			} else {
				try {
					// optString yields an empty string when the reply has no "message" key, so
					// such a reply reaches the alert below with empty text instead of throwing.
					message = new JSONObject(result).optString("message");
				} catch (JSONException e) {
					message = getString(R.string.json_exception);
				}
			}

			// Only the exact text "OK" counts as success; any other message from the service is
			// shown to the user unchanged.
			if (message.equals("OK")) {
				// Ready for the next photo
				photo = null;
				imageView.setImageDrawable(null);
				message = "Your photo has been sent.";
			}
			new AlertDialog.Builder(context)
			.setMessage(message)
			.setPositiveButton("OK", null)
			.show();
		}
	}
}
