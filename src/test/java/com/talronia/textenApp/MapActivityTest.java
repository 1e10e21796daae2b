/*
 * Opens the map screen for a user standing outside every place, waits for its loading view to
 * hide, then checks the markers and camera the activity put on the map, the back button, and that
 * walking into a place opens its lobby. The map is taken from the MapFragment with id map, whose
 * marker list holds the MarkerOptions the activity added.
 */
package com.talronia.textenApp;

import static com.talronia.textenApp.TestServers.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;

import middleware.MiddlewareServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {

	static MapActivity open(MiddlewareServer.User user) throws Exception {
		MapActivity activity = Robolectric.buildActivity(MapActivity.class, extras(MapActivity.class,
				"idConnectedUser", String.valueOf(user.id), "latUser", String.valueOf(OUTSIDE[0]), "longUser", String.valueOf(OUTSIDE[1]))).setup().get();
		waitFor(() -> activity.findViewById(R.id.loadingView).getVisibility() == View.INVISIBLE);
		return activity;
	}

	@Test
	public void showsTheUserAndEveryPlaceAroundTheUser() throws Exception {
		MiddlewareServer.User user = signUp("Mapper");
		user.idAvatar = 4;
		MapActivity activity = open(user);
		GoogleMap map = ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map)).getMap();

		List<MarkerOptions> markers = map.getMarkers();
		// The user's marker comes first at index 0, followed by as many markers as the server has
		// places.
		assertEquals(1 + start().places.size(), markers.size());
		assertEquals(OUTSIDE[0], markers.get(0).getPosition().latitude, 1e-9);
		assertNotNull(markers.get(0).getIcon().bitmap);
		// The user's marker is a bitmap built for the avatar set above, 65 pixels wide, while
		// place markers use the marker_icon resource.
		assertEquals(65, markers.get(0).getIcon().bitmap.getWidth());
		assertEquals("Sample Place", markers.get(1).getTitle());
		assertEquals(49.4600, markers.get(1).getPosition().latitude, 1e-9);
		assertEquals(R.drawable.marker_icon, markers.get(1).getIcon().resourceId);
		assertTrue(markers.stream().anyMatch(m -> "Paris Campus".equals(m.getTitle())));
		assertEquals(OUTSIDE[1], map.getCameraTarget().longitude, 1e-9);
		// The camera is centred on the user's position at zoom 12.
		assertEquals(12.0f, map.getZoom(), 0);

		activity.findViewById(R.id.fakeBackButton).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void walkingIntoAPlaceOpensItsLobby() throws Exception {
		MiddlewareServer.User user = signUp("Explorer");
		open(user);
		walkTo(SAMPLE_PLACE);
		// Two positions inside the place, yet only one lobby may open.
		walkTo(SAMPLE_PLACE);
		Intent lobby = nextActivity();
		assertEquals(LobbiesActivity.class.getName(), lobby.getComponent().getClassName());
		assertEquals("121", lobby.getStringExtra("idPlace"));
		waitFor(() -> Integer.valueOf(121).equals(user.hall));
		noOtherActivity();

		// still outside when the squares come, the user goes on being followed
		MapActivity activity = open(user);
		walkWhileUnreachable(OUTSIDE);
		walkTo(OUTSIDE);
		// hasLookForSquares must turn true after the outside position, so the squares were fetched
		// this time before the user walks in.
		waitFor(() -> activity.hasLookForSquares);
		walkTo(SAMPLE_PLACE);
		assertEquals(LobbiesActivity.class.getName(), nextActivity().getComponent().getClassName());
	}
}
