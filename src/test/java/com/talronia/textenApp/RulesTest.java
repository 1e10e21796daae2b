/*
 * Checks rules the screens hold in their own code. The place check is reached by reflection on
 * each screen: two squares are planted in its allSquare list and isAvailablePlace is called with
 * chosen points. Its answer reads found§idPlace§name. ProfileActivity's static nickname, mail and
 * birthday checks are called directly.
 */
package com.talronia.textenApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.location.Location;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	static Location at(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		return location;
	}

	// every screen keeps its own copy of the square check: a user is in a place inside its squares widened by 0.0002
	@Test
	public void everyScreenFindsThePlaceInsideItsSquaresAndTheirMargin() throws Exception {
		for (Class<? extends Activity> screen : Arrays.asList(LaunchActivity.class, LobbiesActivity.class, AutoLobbiesActivity.class,
				ChatActivity.class, ProfileActivity.class, NoLobbiesActivity.class, MapActivity.class, ProposeLobbyActivity.class)) {
			// get() without setup() only builds the activity and runs no lifecycle, so allSquare
			// must already be set when the object is constructed.
			Activity activity = Robolectric.buildActivity(screen).get();
			@SuppressWarnings("unchecked")
			ArrayList<Square> squares = (ArrayList<Square>) screen.getDeclaredField("allSquare").get(activity);
			// Square 1 spans latitudes 10.000 to 10.001 and longitudes 20.000 to 20.001.
			squares.add(new Square(1, new ArrayList<Points>(Arrays.asList(new Points(1, 10.000, 20.000), new Points(2, 10.000, 20.001),
					new Points(3, 10.001, 20.001), new Points(4, 10.001, 20.000))), "7", "Square place"));
			// Square 2 lies 0.001 further north. Even with both widened by 0.0002, the two squares
			// stay apart: 10.0012 against 10.0018.
			squares.add(new Square(2, new ArrayList<Points>(Arrays.asList(new Points(5, 10.002, 20.000), new Points(6, 10.002, 20.001),
					new Points(7, 10.003, 20.001), new Points(8, 10.003, 20.000))), "8", "Next place"));
			java.lang.reflect.Method check = screen.getMethod("isAvailablePlace", Location.class, boolean.class);

			// The centre of square 1.
			assertEquals(screen.getSimpleName(), "true§7§Square place", check.invoke(activity, at(10.0005, 20.0005), true));
			// Both coordinates are 0.00015 past an edge, which is within the 0.0002 margin.
			assertEquals(screen.getSimpleName(), "true§7§Square place", check.invoke(activity, at(9.99985, 20.00115), true));
			// 0.0003 south of the edge, beyond the margin.
			assertEquals(screen.getSimpleName(), "false§null§null", check.invoke(activity, at(9.9997, 20.0005), true));
			// 0.0003 east of the edge, beyond the margin.
			assertEquals(screen.getSimpleName(), "false§null§null", check.invoke(activity, at(10.0005, 20.0013), true));
			// Inside square 2, so its id and name come back and not those of square 1.
			assertEquals(screen.getSimpleName(), "true§8§Next place", check.invoke(activity, at(10.0025, 20.0005), true));
		}
	}

	@Test
	public void nicknamesMustNotHoldTheChatsSeparatorsNorItsSystemNames() {
		assertTrue(ProfileActivity.isValidNickname("Zoé-42"));
		// #/# and § are the separators of the chat server's frames and lines; the last three are
		// the chat's system names.
		for (String nickname : new String[] {"", "O'Neil", "a#/#b", "a§b", "system", "systemdatehandler", "systemmsghandler"}) {
			assertFalse(nickname, ProfileActivity.isValidNickname(nickname));
		}
	}

	@Test
	public void mailsAndBirthdaysAreChecked() {
		assertTrue(ProfileActivity.isValidEmail("someone@example.com"));
		assertFalse(ProfileActivity.isValidEmail("someone@"));
		assertFalse(ProfileActivity.isValidEmail(""));
		// Dates are day/month/year with slashes. The 2024 leap day passes, the 2023 one fails and
		// ISO order is rejected.
		assertTrue(ProfileActivity.isDateValid("29/02/2024"));
		assertFalse(ProfileActivity.isDateValid("29/02/2023"));
		assertFalse(ProfileActivity.isDateValid("2001-03-02"));
	}
}
