/*
 * Checks the profile screen opened from a lobby: loading the user's details from the middleware,
 * choosing an avatar, saving changes, refusals from the server and from the screen, disconnecting,
 * and leaving the place. Tests change the server's user record before opening and read it back
 * after a save, so that record is both the input and the expected result. Views are read as text,
 * and drawables by the resource id Robolectric records they were created from.
 */
package com.talronia.textenApp;

import static com.talronia.textenApp.TestServers.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import middleware.MiddlewareServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

	// the profile as the lobby's Profile button opens it
	static ProfileActivity open(MiddlewareServer.User user) throws Exception {
		// Passes "from" = "lobbies" with the lobby's place, and returns only once loading is over
		// and the avatar list has its adapter, so later clicks act on loaded data.
		ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class, extras(ProfileActivity.class,
				"idConnectedUser", String.valueOf(user.id), "idPlace", "121", "namePlace", "Sample Place", "from", "lobbies")).setup().get();
		waitFor(() -> activity.findViewById(R.id.loadingView).getVisibility() == View.INVISIBLE
				&& ((ListView) activity.findViewById(R.id.avatarListView)).getAdapter() != null);
		return activity;
	}

	static String text(ProfileActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static int background(ProfileActivity activity, int id) {
		// Gives the resource id Robolectric's shadow recorded for the drawable behind the view.
		return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
	}

	@Test
	public void loadsTheUsersProfile() throws Exception {
		MiddlewareServer.User user = signUp("Profiled");
		user.male = false;
		// Stored as yyyy-mm-dd on the server and shown as dd/mm/yyyy, so "2001-03-02" appears as
		// "02/03/2001".
		user.birthday = "2001-03-02";
		user.score = 160;
		ProfileActivity activity = open(user);

		assertEquals("profiled@example.com", text(activity, R.id.inputMail));
		assertEquals("Profiled", text(activity, R.id.inputNickname));
		assertEquals("02/03/2001", text(activity, R.id.inputBirthday));
		assertEquals("Sheriff (160 pts)", text(activity, R.id.lblLevel));
		// 160 points gives Sheriff, and the next level is 240 points away, so it starts at 160 +
		// 240 = 400 points.
		assertEquals("(Next level in 240 pts)", text(activity, R.id.lblNextLevel));
		assertEquals(R.drawable.icon_sherrif, shadowOf(((ImageView) activity.findViewById(R.id.imgLevelProfile)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.blue2, shadowOf(((ImageView) activity.findViewById(R.id.imgAvatarProfile)).getDrawable()).getCreatedFromResId());
		// Female is selected: the right half of the sex selector is full and the left half empty.
		assertEquals(R.drawable.shape_select_right_full, background(activity, R.id.btnSexFemale));
		assertEquals(R.drawable.shape_select_left_empty, background(activity, R.id.btnSexMale));

		activity.findViewById(R.id.fakeBackButton).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void unreachableServerShowsTheErrorAndEndsTheLoading() throws Exception {
		MiddlewareServer.User user = signUp("Unplugged");
		// The whole open, wait included, runs while the server is unreachable; loading must still
		// end for open to return, and the error toast must appear.
		unreachable(() -> open(user));
		waitForToast("Something went wrong, please try again");
	}

	@Test
	public void pickAnAvatarThenValidateSavesTheProfile() throws Exception {
		MiddlewareServer.User user = signUp("Chooser");
		ProfileActivity activity = open(user);

		activity.findViewById(R.id.imgAvatarProfile).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.viewAvatarContainer).getVisibility());
		assertTrue(activity.findViewById(R.id.viewAvatar).getBackground() instanceof BitmapDrawable);
		ListView avatars = activity.findViewById(R.id.avatarListView);
		// The picker shows two rows; the second holds two avatars, and its first is avatar 5,
		// drawn as purple2.
		assertEquals(2, avatars.getAdapter().getCount());
		LinearLayout secondRow = (LinearLayout) avatars.getAdapter().getView(1, null, avatars);
		assertEquals(2, secondRow.getChildCount());
		secondRow.getChildAt(0).performClick();
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.viewAvatarContainer).getVisibility());
		assertEquals("5", text(activity, R.id.txtIdAvatar));
		assertEquals(R.drawable.purple2, shadowOf(((ImageView) activity.findViewById(R.id.imgAvatarProfile)).getDrawable()).getCreatedFromResId());

		activity.findViewById(R.id.btnSexFemale).performClick();
		// The chosen sex button's text turns white.
		assertEquals(activity.getResources().getColor(R.color.white), ((Button) activity.findViewById(R.id.btnSexFemale)).getCurrentTextColor());
		((EditText) activity.findViewById(R.id.inputNickname)).setText("Chosen");
		((EditText) activity.findViewById(R.id.inputMail)).setText("chosen@example.com");
		((EditText) activity.findViewById(R.id.inputBirthday)).setText("24/12/1999");
		activity.findViewById(R.id.btnValidate).performClick();

		waitForToast("Your profile has been saved");
		assertEquals("Chosen", user.pseudo);
		assertEquals("chosen@example.com", user.mail);
		// Typed as "24/12/1999", the birthday reaches the server as "1999-12-24".
		assertEquals("1999-12-24", user.birthday);
		assertEquals(5, user.idAvatar);
		assertEquals(false, user.male);
	}

	@Test
	public void takenNicknameIsRefused() throws Exception {
		MiddlewareServer.User user = signUp("Copycat");
		ProfileActivity activity = open(user);
		((EditText) activity.findViewById(R.id.inputNickname)).setText("Bruno");
		activity.findViewById(R.id.btnValidate).performClick();
		waitForToast("This mail or nickname is already used");
		// "Bruno" belongs to another user, so the save is refused and the server keeps the old
		// nickname.
		assertEquals("Copycat", user.pseudo);
	}

	@Test
	public void faultsAreMarkedOnTheirLines() throws Exception {
		MiddlewareServer.User user = signUp("Careless");
		ProfileActivity activity = open(user);
		((EditText) activity.findViewById(R.id.inputMail)).setText("careless@");
		((EditText) activity.findViewById(R.id.inputNickname)).setText("systemmsghandler");
		((EditText) activity.findViewById(R.id.inputBirthday)).setText("31/02/2001");
		activity.findViewById(R.id.btnValidate).performClick();

		waitForToast("The birthday must be written dd/mm/yyyy");
		assertEquals(View.VISIBLE, activity.findViewById(R.id.exclamationErrorMail).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.exclamationErrorNickname).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.exclamationErrorBirthday).getVisibility());
		assertEquals("careless@example.com", user.mail);
		// Nothing is saved: the server keeps the sign-up mail and has no birthday.
		assertNull(user.birthday);
	}

	@Test
	public void disconnectForgetsTheUserAndGoesHome() throws Exception {
		MiddlewareServer.User user = signUp("Quitter");
		user.hall = 121;
		ProfileActivity activity = open(user);
		activity.findViewById(R.id.btnDeconnect).performClick();

		assertEquals(HomeActivity.class.getName(), nextActivity().getComponent().getClassName());
		// The config file is left in place but empty, so its first line reads as null.
		assertNull(new BufferedReader(new InputStreamReader(activity.openFileInput("configUser.xml"))).readLine());
		// Disconnecting also clears the user's hall on the server.
		waitFor(() -> user.hall == null);

		// a new launch no longer knows the user
		Robolectric.buildActivity(LaunchActivity.class).setup();
		assertEquals(HomeActivity.class.getName(), nextActivity().getComponent().getClassName());
	}

	@Test
	public void leavingThePlaceOpensNoLobbies() throws Exception {
		MiddlewareServer.User user = signUp("Jogger");
		user.hall = 121;
		open(user);
		// The first outside position comes while the middleware is unreachable and must not count;
		// the next two must open the no-lobbies screen once only.
		walkWhileUnreachable(OUTSIDE);
		walkTo(OUTSIDE);
		walkTo(OUTSIDE);
		assertEquals(NoLobbiesActivity.class.getName(), nextActivity().getComponent().getClassName());
		waitFor(() -> user.hall == null);
		noOtherActivity();
	}
}
