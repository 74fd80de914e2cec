/*
 * Sign-in screen that passes an email and password to MainMenu as a two-element "credentials"
 * string-array extra. When a username and a password are both saved in preferences, MainMenu is
 * started straight from onCreate. The form is still built afterwards, so it is there when the user
 * comes back. Submitting checks only that both fields are non-empty; two text links open Forgot
 * and Registration. The options menu composes a feedback email carrying the screen name, device
 * and app version, and can show the version in a dialog.
 */
package com.alrevel.absolute;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

// Sign-in screen: MainMenu does the sign-in call with the credentials handed to it
public class Login extends Activity {
	private static final String TAG = "Login";
	Context context;
	EditText emailET;
	EditText passwordET;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;

		// Stored credentials sign in without the form
		String username = Utils.getFromPrefs(this, Utils.PREFS_LOGIN_USERNAME_KEY);
		String password = Utils.getFromPrefs(this, Utils.PREFS_LOGIN_PASSWORD_KEY);
		// getFromPrefs is compared with the text "NULL" for a missing entry, so both values must
		// be stored for the automatic sign-in; one alone shows only the form.
		if (!username.equals("NULL") && !password.equals("NULL")) {
			signIn(username, password);
		}

		setContentView(R.layout.login);

		emailET = (EditText) findViewById(R.id.email);
		passwordET = (EditText) findViewById(R.id.password);

		Button btnLogin = (Button) findViewById(R.id.btnLogin);
		btnLogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Both fields are checked before deciding, so an empty email and an empty password
				// get their "Required" marks together and no sign-in starts.
				boolean submit = true;
				String email = emailET.getText().toString();
				String password = passwordET.getText().toString();

				if (email.isEmpty()) {
					emailET.setError("Required");
					submit = false;
				}

				if (password.isEmpty()) {
					passwordET.setError("Required");
					submit = false;
				}

				if (submit) {
					signIn(email, password);
				}
			}
		});

		TextView linkToForgot = (TextView) findViewById(R.id.link_to_forgot);
		linkToForgot.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				startActivity(new Intent(getApplicationContext(), Forgot.class));
			}
		});

		TextView linkToRegister = (TextView) findViewById(R.id.link_to_register);
		linkToRegister.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				startActivity(new Intent(getApplicationContext(), Registration.class));
			}
		});
	}

	private void signIn(String email, String password) {
		// Email goes at index 0 and password at index 1 of the array carried by the "credentials"
		// extra.
		String[] credentials = {email, password};
		Intent intent = new Intent(getApplicationContext(), MainMenu.class);
		intent.putExtra("credentials", credentials);
		startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.login, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_sendFeedback) {
			// Fallback text so the feedback mail is still composed if the app's own package info
			// cannot be read.
			String versionName = "Version not found";
			try {
				versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) { }

			Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
			// Each part is passed through Uri.encode so spaces, parentheses and the blank lines in
			// the body survive inside the mailto URI.
			emailIntent.setData(Uri.parse("mailto:" +
					Uri.encode("android@insurer.example") +
					"?subject=" + Uri.encode("Feedback from Absolute App for Android") +
					"&body=" + Uri.encode("(Currently in " + getClass().getSimpleName() + " on " + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL + ", version " + versionName + ")\n\n")
					));
			// ACTION_SENDTO with a mailto URI is offered only to apps that handle email, and the
			// chooser lets the user pick among them.
			startActivity(Intent.createChooser(emailIntent, "Send mail..."));
		}

		if (item.getItemId() == R.id.action_version) {
			try {
				String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
				new AlertDialog.Builder(context)
				.setMessage("App Version: " + versionName)
				.setPositiveButton("OK", null)
				.show();
			} catch (PackageManager.NameNotFoundException e) { }
		}

		return super.onOptionsItemSelected(item);
	}
}
