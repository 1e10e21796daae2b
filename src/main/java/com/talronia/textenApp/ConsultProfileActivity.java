/*
 * Shows another user's profile, read only. onCreate reads the intent extras and starts a
 * background task that posts the consulted pseudo to the middleware. On success the task fills in
 * the nickname, the level with its score, the avatar and the level icon on the UI thread. A
 * missing answer, a nonzero error code or a JSON fault instead ends in one centred error toast.
 * The back view only finishes the activity.
 */
package com.talronia.textenApp;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

// Another user's public profile, read only
public class ConsultProfileActivity extends Activity {

	private static String texten_middleware = "https://api.example/middleware.php";

	JSONParser jParser = new JSONParser();
	Context currentContext;

	String idConnectedUser, idPlace, namePlace, pseudoConsultedUser;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The window feature has to be requested before any content is set, which is why this
		// comes before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_consult_profile);

		currentContext = this;
		// The launching intent must carry extras. Of these, only pseudoConsultedUser is sent in
		// the request.
		Bundle b = getIntent().getExtras();
		idConnectedUser = b.getString("idConnectedUser");
		idPlace = b.getString("idPlace");
		namePlace = b.getString("namePlace");
		pseudoConsultedUser = b.getString("pseudoConsultedUser");

		RelativeLayout backButton = (RelativeLayout) findViewById(R.id.fakeBackButton);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		new getUserViewByPseudo().execute();
	}

	/**
	 * Callers run on the background thread, so the toast is posted to the UI thread to be shown.
	 */
	void fireGlobalError() {
		runOnUiThread(new Runnable() {
			public void run() {
				String text = getResources().getString(R.string.errorAppGlobal);
				Toast toast = Toast.makeText(currentContext, text, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		});
	}

	// CLASS TO GET THE CONSULTED USER'S PUBLIC PROFILE
	class getUserViewByPseudo extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... args) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("target", "user"));
			params.add(new BasicNameValuePair("strFunction", "getUserViewByPseudo"));
			params.add(new BasicNameValuePair("pseudo", pseudoConsultedUser));

			// This runs in doInBackground because network I/O must stay off the main thread. A
			// null result means JSONParser failed to send the request or to parse the reply.
			JSONObject json = jParser.makeHttpRequest(texten_middleware, "POST", params);
			try {
				// A reply without an "error" key throws here and reaches the catch below, which
				// shows the same toast.
				if (json == null || json.getInt("error") != 0) {
					fireGlobalError();
					return null;
				}
				// All four fields are read before anything is posted, so a missing field throws
				// before the screen changes. The screen is updated completely or not at all.
				JSONObject user = json.getJSONObject("user");
				final String pseudo = user.getString("pseudo");
				final String nameAvatar = user.getString("nameAvatar");
				final String scoreUser = user.getString("scoreUser");
				final String labelLevel = user.getString("labelLevel");

				runOnUiThread(new Runnable() {
					public void run() {
						TextView lblNickname = (TextView) findViewById(R.id.lblNickname);
						lblNickname.setText(pseudo);

						TextView lblLevel = (TextView) findViewById(R.id.lblLevel);
						// For example, level "Cowboy" with score "60" shows "Cowboy (60 pts)".
						lblLevel.setText(labelLevel + " (" + scoreUser + " pts)");

						// This uses the same file-name-to-drawable mapping as the avatar picker,
						// so the avatar name must contain a dot.
						String nameFile = nameAvatar.substring(0, nameAvatar.lastIndexOf('.')).toLowerCase();
						ImageView avatarView = (ImageView) findViewById(R.id.imgAvatarProfile);
						avatarView.setImageDrawable(getResources().getDrawable(getResources().getIdentifier("drawable/" + nameFile, null, getPackageName())));

						ImageView levelImageView = (ImageView) findViewById(R.id.imgLevelProfile);
						// ProfileActivity.getLevelIconUri turns the level label into a resource
						// name, and getIdentifier resolves that name in this package.
						levelImageView.setImageDrawable(getResources().getDrawable(getResources().getIdentifier(ProfileActivity.getLevelIconUri(labelLevel), null, getPackageName())));
					}
				});
			} catch (JSONException e) {
				fireGlobalError();
			}
			// The result is never used, because all UI work goes through runOnUiThread.
			return null;
		}
	}
}
