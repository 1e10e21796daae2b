/*
 * Drives the sign-up screen through Robolectric against the middleware that start() returns, and
 * checks the outcome on the server's user record, in the UserDetails preferences and in the
 * private file configUser.xml. The fill helper types a nickname and a mail and presses sign up.
 * Each test then waits for its own result: a new user who goes on through a second launch, a
 * refusal toast, or fault marks beside the fields.
 */
package com.talronia.textenApp;

import static com.talronia.textenApp.TestServers.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import middleware.MiddlewareServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	/**
	 * Calls start() first so the sign-up request has a server to reach; it clicks and returns
	 * without waiting.
	 */
	private HomeActivity fill(String nickname, String mail) throws Exception {
		start();
		HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.inputNickname)).setText(nickname);
		((EditText) activity.findViewById(R.id.inputMail)).setText(mail);
		activity.findViewById(R.id.btnSignUp).performClick();
		return activity;
	}

	@Test
	public void signUpWritesTheProfileAndTheLaunchGoesOn() throws Exception {
		// a fresh device: the first launch stores a push id before any user exists
		start();
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("UserDetails", Context.MODE_PRIVATE);
		Robolectric.buildActivity(LaunchActivity.class).setup();
		// The stored push id must exist before signing up, because the server's gcmId is compared
		// with this same value below.
		waitFor(() -> !prefs.getString(LaunchActivity.REG_ID, "").isEmpty());
		HomeActivity activity = fill("Newcomer", "newcomer@example.com");

		Intent next = nextActivity();
		assertEquals(LaunchActivity.class.getName(), next.getComponent().getClassName());
		MiddlewareServer.User user = start().userByPseudo("Newcomer");
		assertEquals("newcomer@example.com", user.mail);
		assertEquals(prefs.getString(LaunchActivity.REG_ID, ""), user.gcmId);
		BufferedReader config = new BufferedReader(new InputStreamReader(activity.openFileInput("configUser.xml")));
		// The first line of configUser.xml must be the server's id for the user, written as a
		// decimal string.
		assertEquals(String.valueOf(user.id), config.readLine());

		// the launch now knows the user and routes them by their location
		Robolectric.buildActivity(LaunchActivity.class, next).setup();
		locationManager();
		walkTo(SAMPLE_PLACE);
		assertEquals(LobbiesActivity.class.getName(), nextActivity().getComponent().getClassName());
		// 121 is the id of Sample Place, the place SAMPLE_PLACE lies in; joining its hall happens
		// after the lobby opens, hence the wait.
		waitFor(() -> Integer.valueOf(121).equals(user.hall));
	}

	@Test
	public void takenNicknameShowsToast() throws Exception {
		HomeActivity activity = fill("alice", "someone.else@example.com");
		waitForToast("This mail or nickname is already used");
		// A refused sign-up must leave no configUser.xml, the file a launch looks at to know the
		// user.
		assertFalse(activity.getFileStreamPath("configUser.xml").exists());
	}

	@Test
	public void faultsAreMarkedOnTheirLines() throws Exception {
		// Both fields are wrong at once, the nickname for its apostrophe and the mail for lacking
		// an @, so one click must mark both.
		HomeActivity activity = fill("sys'tem", "not a mail");
		waitFor(() -> activity.findViewById(R.id.exclamationErrorMail).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.exclamationErrorNickname).getVisibility());
		int red = activity.getResources().getColor(R.color.red);
		// Besides its mark, the line under the nickname field is painted with the red colour
		// resource as a ColorDrawable.
		assertEquals(red, ((ColorDrawable) activity.findViewById(R.id.lineInputNickname).getBackground()).getColor());

		((EditText) activity.findViewById(R.id.inputNickname)).setText("Fine");
		activity.findViewById(R.id.btnSignUp).performClick();
		// The second click clears only the nickname mark; the mail is still invalid, so no user
		// "Fine" may reach the server.
		waitFor(() -> activity.findViewById(R.id.exclamationErrorNickname).getVisibility() == View.INVISIBLE);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.exclamationErrorMail).getVisibility());
		assertEquals(null, start().userByPseudo("Fine"));
	}
}
