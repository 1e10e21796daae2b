/*
 * Robolectric tests of the place-proposal screen, run against the shared middleware that
 * TestServers starts once. Each test signs up a new user and opens the screen at OUTSIDE through
 * open. It then fills and submits the form through fill, or feeds location fixes. Outcomes are
 * read from the middleware's proposedPlaces, filtered on the user id kept in the sixth element,
 * from the screen's error marks, and from the next activity the app starts.
 */
package com.talronia.textenApp;

import static com.talronia.textenApp.TestServers.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import middleware.MiddlewareServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProposeLobbyActivityTest {

	/**
	 * fill writes values[i] into INPUTS[i], and the first test expects the recorded proposal in
	 * this same order.
	 */
	static final int[] INPUTS = {R.id.inputNamePlace, R.id.inputStreetPlace, R.id.inputZipPlace, R.id.inputCityPlace, R.id.inputCountryPlace};
	/**
	 * MARKS[i] is the error mark of INPUTS[i]; the missing-field test compares them index by
	 * index.
	 */
	static final int[] MARKS = {R.id.exclamationErrorNamePlace, R.id.exclamationErrorStreetPlace, R.id.exclamationErrorZipPlace,
			R.id.exclamationErrorCityPlace, R.id.exclamationErrorCountryPlace};

	static ProposeLobbyActivity open(MiddlewareServer.User user) {
		// Extras travel as strings; setup() runs the activity through its lifecycle up to resumed,
		// so it is live when returned.
		return Robolectric.buildActivity(ProposeLobbyActivity.class, extras(ProposeLobbyActivity.class,
				"idConnectedUser", String.valueOf(user.id), "latUser", String.valueOf(OUTSIDE[0]), "longUser", String.valueOf(OUTSIDE[1]))).setup().get();
	}

	/**
	 * values needs at least INPUTS.length entries or this throws; the click comes only after all
	 * five fields are set.
	 */
	static void fill(ProposeLobbyActivity activity, String... values) {
		for (int i = 0; i < INPUTS.length; i++) {
			((EditText) activity.findViewById(INPUTS[i])).setText(values[i]);
		}
		activity.findViewById(R.id.btnProposePlace).performClick();
	}

	@Test
	public void proposingAPlaceSendsItsFiveFields() throws Exception {
		MiddlewareServer.User user = signUp("Proposer");
		ProposeLobbyActivity activity = open(user);
		fill(activity, "Gym", "1 Sports Street", "76000", "Rouen", "France");
		// Pumps the main looper until the thank-you toast shows, so the request has finished
		// before the server state is read.
		waitForToast("Thank you, your place has been proposed");
		// Filtering on the user id drops proposals left by other tests on the shared server; get()
		// fails if none was recorded.
		String[] proposal = start().proposedPlaces.stream().filter(p -> p[5].equals(String.valueOf(user.id))).findFirst().get();
		assertArrayEquals(new String[] {"Gym", "1 Sports Street", "76000", "Rouen", "France", String.valueOf(user.id)}, proposal);

		activity.findViewById(R.id.fakeBackButton).performClick();
		assertEquals(true, activity.isFinishing());
	}

	@Test
	public void eachMissingFieldIsMarked() throws Exception {
		MiddlewareServer.User user = signUp("Hasty");
		ProposeLobbyActivity activity = open(user);
		// Street, city and country are empty, so marks 1, 3 and 4 should show and marks 0 and 2
		// stay hidden.
		fill(activity, "Pool", "", "76000", "", "");
		// Marks are read only once the loading view is invisible.
		waitFor(() -> activity.findViewById(R.id.loadingView).getVisibility() == View.INVISIBLE);
		int[] expected = {View.INVISIBLE, View.VISIBLE, View.INVISIBLE, View.VISIBLE, View.VISIBLE};
		for (int i = 0; i < MARKS.length; i++) {
			assertEquals(expected[i], activity.findViewById(MARKS[i]).getVisibility());
		}
		// No proposal from this user may reach the server.
		assertEquals(0, start().proposedPlaces.stream().filter(p -> p[5].equals(String.valueOf(user.id))).count());
	}

	@Test
	public void walkingIntoAPlaceOpensItsLobby() throws Exception {
		MiddlewareServer.User user = signUp("Passerby");
		open(user);
		walkTo(SAMPLE_PLACE);
		walkTo(SAMPLE_PLACE);
		Intent lobby = nextActivity();
		assertEquals(LobbiesActivity.class.getName(), lobby.getComponent().getClassName());
		// The server records hall 121 for the user through a hall session call.
		waitFor(() -> Integer.valueOf(121).equals(user.hall));
		// Only the one lobby start is allowed.
		noOtherActivity();

		// still outside when the squares come, the user goes on being followed
		ProposeLobbyActivity activity = open(user);
		// The first fix comes while the middleware is unreachable, so no squares arrive, no thread
		// crashes and nothing opens.
		walkWhileUnreachable(OUTSIDE);
		walkTo(OUTSIDE);
		// A fix with the middleware back lets the screen fetch its squares.
		waitFor(() -> activity.hasLookForSquares);
		walkTo(SAMPLE_PLACE);
		assertEquals(LobbiesActivity.class.getName(), nextActivity().getComponent().getClassName());
	}
}
