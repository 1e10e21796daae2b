/*
 * Creates a profile for a user who has none. The sign-up button starts a background task that
 * checks the nickname and mail with ProfileActivity's rules and marks each bad field. Only when
 * both pass does it post them, with the stored push registration id, to the middleware. On success
 * the returned user id is written to a private file and LaunchActivity restarts in a fresh task.
 * Server errors, a taken nickname, JSON faults and file errors each end in a centred toast, and
 * the user stays on this screen.
 */
package com.talronia.textenApp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

// The screen of a user with no profile: gives them one on the server, then the launch goes on
public class HomeActivity extends Activity {

	private static String texten_middleware = "https://api.example/middleware.php";

	JSONParser jParser = new JSONParser();
	Context currentContext;

	EditText inputNickname, inputMail;
	RelativeLayout lineNickname, lineMail;
	TextView exclamationNickname, exclamationMail;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);

		currentContext = this;
		inputNickname = (EditText) findViewById(R.id.inputNickname);
		inputMail = (EditText) findViewById(R.id.inputMail);
		lineNickname = (RelativeLayout) findViewById(R.id.lineInputNickname);
		lineMail = (RelativeLayout) findViewById(R.id.lineInputMail);
		exclamationNickname = (TextView) findViewById(R.id.exclamationErrorNickname);
		exclamationMail = (TextView) findViewById(R.id.exclamationErrorMail);

		Button btnSignUp = (Button) findViewById(R.id.btnSignUp);
		btnSignUp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Each tap needs a new task, because an AsyncTask instance can only be executed
				// once.
				new addUser().execute();
			}
		});
	}

	/**
	 * Every failure path shares this helper. It takes a string resource id and shows the toast on
	 * the UI thread, because the caller is the background task.
	 */
	void fireToast(final int idText) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast toast = Toast.makeText(currentContext, getResources().getString(idText), Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		});
	}

	// CLASS TO CREATE THE USER'S PROFILE
	class addUser extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... args) {
			// The field values are read once here, so the same strings are both validated and
			// sent.
			String nicknameVal = inputNickname.getText().toString();
			String mailVal = inputMail.getText().toString();
			final boolean validNickname = ProfileActivity.isValidNickname(nicknameVal);
			final boolean validMail = ProfileActivity.isValidEmail(mailVal);

			// mark each fault on its line
			runOnUiThread(new Runnable() {
				public void run() {
					// Both lines are repainted on every attempt, so a field fixed since the last
					// try goes back to grey while a still-bad one stays red.
					lineNickname.setBackgroundResource(validNickname ? R.color.greyLineHeader : R.color.red);
					exclamationNickname.setVisibility(validNickname ? View.INVISIBLE : View.VISIBLE);
					lineMail.setBackgroundResource(validMail ? R.color.greyLineHeader : R.color.red);
					exclamationMail.setVisibility(validMail ? View.INVISIBLE : View.VISIBLE);
				}
			});
			// The task stops before any network call if either field is invalid, and the marks set
			// above stay visible.
			if (!validNickname || !validMail) {
				return null;
			}

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("target", "user"));
			params.add(new BasicNameValuePair("strFunction", "addUser"));
			params.add(new BasicNameValuePair("pseudo", nicknameVal));
			params.add(new BasicNameValuePair("mail", mailVal));
			// the push id that the launch stored before the user existed
			params.add(new BasicNameValuePair("regId", getSharedPreferences("UserDetails", Context.MODE_PRIVATE).getString(LaunchActivity.REG_ID, "")));

			JSONObject json = jParser.makeHttpRequest(texten_middleware, "POST", params);
			try {
				// The error code is tested first, so "alreadyExist" is read only on a good answer.
				// If either key is missing, the code throws into the JSONException catch.
				if (json == null || json.getInt("error") != 0) {
					fireToast(R.string.errorAppGlobal);
				} else if (json.getInt("alreadyExist") != 0) {
					fireToast(R.string.errorIdAlreadyUse);
				} else {
					// the other screens read the user's id from this file
					FileOutputStream fos = openFileOutput("configUser.xml", Context.MODE_PRIVATE);
					// The file's whole content is just the id's bytes in the default charset.
					// MODE_PRIVATE replaces any earlier file.
					fos.write(json.getString("idUser").getBytes());
					fos.close();

					Intent intent = new Intent(HomeActivity.this, LaunchActivity.class);
					// NEW_TASK together with CLEAR_TASK empties the back stack, so Back cannot
					// return to the sign-up screen.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
					finish();
				}
			} catch (JSONException e) {
				fireToast(R.string.errorAppGlobal);
			} catch (IOException e) {
				fireToast(R.string.errorAppGlobal);
			}
			return null;
		}
	}
}
