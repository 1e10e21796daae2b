/*
 * Checks how the launch screen routes a device. Without a stored profile it opens the home screen.
 * With a profile it waits for a precise position and opens either the lobby of the place holding
 * it or, outside every place, the no-lobbies screen, moving the user's hall on the server to
 * match. Other tests cover the GPS-off retry panel, the offline toast, push registration, app-link
 * data and the two shortcut buttons. Each test starts the middleware or signs up first, then
 * builds the activity and feeds it simulated positions.
 */
package com.talronia.textenApp;

import static com.talronia.textenApp.TestServers.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import middleware.MiddlewareServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

	@Test
	public void withoutProfileOpensHomeAfterThreeSeconds() throws Exception {
		start();
		Robolectric.buildActivity(LaunchActivity.class).setup();
		// At 2.5 seconds nothing may have started yet; nextActivity is then relied on to wait for
		// the home screen the test name places at three seconds.
		Thread.sleep(2500);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertEquals(HomeActivity.class.getName(), nextActivity().getComponent().getClassName());
	}

	@Test
	public void insidePlaceOpensItsLobbyAndJoinsItsHall() throws Exception {
		MiddlewareServer.User user = signUp("Launcher");
		Robolectric.buildActivity(LaunchActivity.class).setup();
		// a second fix on the squares' way asks for them no more, and opens the lobby no more
		walkTo(SAMPLE_PLACE);
		walkTo(SAMPLE_PLACE);

		Intent next = nextActivity();
		assertEquals(LobbiesActivity.class.getName(), next.getComponent().getClassName());
		// The lobby gets user id, place id and place name as string extras: 121 and "Sample Place"
		// for a position at SAMPLE_PLACE.
		assertEquals(String.valueOf(user.id), next.getStringExtra("idConnectedUser"));
		assertEquals("121", next.getStringExtra("idPlace"));
		assertEquals("Sample Place", next.getStringExtra("namePlace"));
		waitFor(() -> Integer.valueOf(121).equals(user.hall));
		// Shows that the second position in the same place opened no second screen.
		noOtherActivity();
	}

	@Test
	public void outsideEveryPlaceOpensNoLobbiesAndLeavesTheHall() throws Exception {
		MiddlewareServer.User user = signUp("Outsider");
		// The hall is set beforehand so the test can see the launch clear it once the user turns
		// out to be outside.
		user.hall = 121;
		Robolectric.buildActivity(LaunchActivity.class).setup();
		// squares that could not be had don't put the user outside: the next fix asks again
		walkWhileUnreachable(OUTSIDE);
		walkTo(OUTSIDE);

		Intent next = nextActivity();
		assertEquals(NoLobbiesActivity.class.getName(), next.getComponent().getClassName());
		// The no-lobbies screen receives the position's own latitude, the first element of
		// OUTSIDE, as a string.
		assertEquals(String.valueOf(OUTSIDE[0]), next.getStringExtra("latUser"));
		waitFor(() -> user.hall == null);
	}

	@Test
	public void imprecisePositionIsIgnored() throws Exception {
		signUp("Blurry");
		Robolectric.buildActivity(LaunchActivity.class).setup();
		// The extra 80 given with this position is what makes it imprecise here; such a position
		// must start no screen at all.
		walkTo(SAMPLE_PLACE, 80);
		Thread.sleep(500);
		waitFor(() -> true);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void gpsOffShowsRetryPanelAndRetryListensAgain() throws Exception {
		signUp("NoGps");
		LocationManager lm = locationManager();
		// GPS is turned off before the activity is built, so the retry panel already shows after
		// setup.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.scrollReloadGeo).getVisibility());

		activity.findViewById(R.id.btnRetry).performClick();
		// A retry while GPS is still off shows the panel again instead of listening for positions.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.scrollReloadGeo).getVisibility());

		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		activity.findViewById(R.id.btnRetry).performClick();
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.scrollReloadGeo).getVisibility());
		walkTo(SAMPLE_PLACE);
		assertEquals(LobbiesActivity.class.getName(), nextActivity().getComponent().getClassName());
	}

	@Test
	public void offlineShowsToast() throws Exception {
		signUp("Offline");
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is how the shadowed ConnectivityManager reports no connection.
		shadowOf(cm).setActiveNetworkInfo(null);
		Robolectric.buildActivity(LaunchActivity.class).setup();
		assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pushRegistrationKeepsTheIdAndSendsIt() throws Exception {
		MiddlewareServer.User user = signUp("Pushed");
		LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();

		waitFor(() -> user.gcmId != null);
		// The id the server received must equal the one kept under REG_ID in the UserDetails
		// preferences.
		assertEquals(user.gcmId, activity.getSharedPreferences("UserDetails", Context.MODE_PRIVATE).getString(LaunchActivity.REG_ID, ""));

		// a device already registered keeps its id
		String first = user.gcmId;
		Robolectric.buildActivity(LaunchActivity.class).setup();
		// The pause gives a second registration, if the launch made one, time to reach the server
		// before the ids are compared.
		Thread.sleep(300);
		waitFor(() -> true);
		assertEquals(first, user.gcmId);
	}

	@Test
	public void appLinkShowsItsTargetUrl() throws Exception {
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/open"));
		Bundle appLinkData = new Bundle();
		appLinkData.putString("target_url", "https://example.com/room/1");
		// The launch reads the "target_url" entry of the Bundle extra "al_applink_data" and shows
		// it in a toast; no user is signed up for this.
		link.putExtra("al_applink_data", appLinkData);
		Robolectric.buildActivity(LaunchActivity.class, link).setup();
		assertEquals("https://example.com/room/1", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shortcutsOpenTheSampleLobbyAndTheNoLobbiesScreen() throws Exception {
		MiddlewareServer.User user = signUp("Shortcut");
		LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();

		// This shortcut opens Sample Place with id 121 for the signed-up user without any position
		// being sent.
		activity.findViewById(R.id.btnGoToLobbies).performClick();
		Intent lobby = nextActivity();
		assertEquals(LobbiesActivity.class.getName(), lobby.getComponent().getClassName());
		assertEquals("121", lobby.getStringExtra("idPlace"));
		assertEquals("Sample Place", lobby.getStringExtra("namePlace"));
		assertEquals(String.valueOf(user.id), lobby.getStringExtra("idConnectedUser"));

		activity.findViewById(R.id.btnGoToMap).performClick();
		Intent noLobbies = nextActivity();
		assertEquals(NoLobbiesActivity.class.getName(), noLobbies.getComponent().getClassName());
		// With no position sent in this test, the map shortcut passes a fixed latitude.
		assertEquals("49.455879", noLobbies.getStringExtra("latUser"));
	}
}
