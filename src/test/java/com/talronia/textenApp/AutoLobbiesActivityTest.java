/*
 * Robolectric tests of the automatic lobby screen for an event, run against the middleware test
 * server from TestServers. They cover the event header and room list, room creation with a
 * participant limit, reloads by button and by broadcast, the back button, reopening with a reload
 * flag, and walking into another place. openWelcomeWeek reaches the screen the way a user would,
 * through the lobby's first row.
 */
package com.talronia.textenApp;

import static com.talronia.textenApp.TestServers.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import middleware.MiddlewareServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AutoLobbiesActivityTest {

	// the auto lobby as the lobby's event row opens it
	static AutoLobbiesActivity openWelcomeWeek(MiddlewareServer.User user) throws Exception {
		// This opens the lobby of place 121. Row 0 is the event row, and its button launches the
		// auto lobby.
		LobbiesActivity lobby = LobbiesActivityTest.open(user, "121", "Sample Place");
		LobbiesActivityTest.row(lobby, 0).findViewById(R.id.btnGoToAutoLobbies).performClick();
		// The intent started by the click is then built as a real activity, so the screen gets
		// exactly the extras the lobby sent.
		Intent intent = nextActivity();
		// the lobby goes to the background and stops listening to the location
		lobby.onPause();
		AutoLobbiesActivity activity = Robolectric.buildActivity(AutoLobbiesActivity.class, intent).setup().get();
		waitForRooms(activity);
		return activity;
	}

	static ListView waitForRooms(AutoLobbiesActivity activity) throws Exception {
		// The loading view turning invisible marks the end of a load, and only then is the list
		// read.
		waitFor(() -> activity.findViewById(R.id.loadingView).getVisibility() == View.INVISIBLE);
		return activity.findViewById(R.id.listAutoLobbies);
	}

	@Test
	public void showsTheEventAndItsRooms() throws Exception {
		AutoLobbiesActivity activity = openWelcomeWeek(signUp("Eventgoer"));
		assertEquals("Welcome Week", ((TextView) activity.findViewById(R.id.lblTitleLobbyAuto)).getText().toString());
		assertEquals("Meet the new students all week long", ((TextView) activity.findViewById(R.id.lblDescrpLobbyAuto)).getText().toString());
		waitFor(() -> ((ImageView) activity.findViewById(R.id.imgLobbyAuto)).getDrawable() != null);

		ListView list = waitForRooms(activity);
		// The last row should be the event's room from the test data.
		View room = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		assertEquals("Welcome party", ((TextView) room.findViewById(R.id.lblTitleRoom)).getText().toString());
		// The no-rooms message stays hidden whenever the event has rooms.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.lblNoLobbiesMsg).getVisibility());
	}

	@Test
	public void createRoomInTheEventOpensItsChat() throws Exception {
		AutoLobbiesActivity activity = openWelcomeWeek(signUp("Organiser"));
		activity.findViewById(R.id.btnShowAddPanel).performClick();
		((EditText) activity.findViewById(R.id.inputTitleRoom)).setText("Big party");
		((EditText) activity.findViewById(R.id.inputNbPart)).setText("51");
		// A limit of 51 is refused and only the exclamation mark shows. The retry with 50 is
		// accepted and opens the chat, so 50 is the highest limit this test accepts.
		activity.findViewById(R.id.btnCreateRoom).performClick();
		waitFor(() -> activity.findViewById(R.id.exclamationErrorNbPart).getVisibility() == View.VISIBLE);

		((EditText) activity.findViewById(R.id.inputNbPart)).setText("50");
		activity.findViewById(R.id.btnCreateRoom).performClick();
		Intent chat = nextActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		// The new room, found on the server by the chat's idRoom extra, belongs to event 1 and has
		// no place id. The chat still receives place 121.
		MiddlewareServer.Room room = start().rooms.get(Integer.valueOf(chat.getStringExtra("idRoom")));
		assertEquals(Integer.valueOf(1), room.idEvent);
		assertEquals(null, room.idPlace);
		assertEquals(50, room.maxParticipant);
		assertEquals("121", chat.getStringExtra("idPlace"));
	}

	@Test
	public void refreshAndEventBroadcastReloadTheRooms() throws Exception {
		MiddlewareServer server = start();
		AutoLobbiesActivity activity = openWelcomeWeek(signUp("Listener"));
		int rows = waitForRooms(activity).getAdapter().getCount();
		// The server is locked because it answers the app's requests on another thread while rooms
		// are added here.
		synchronized (server) {
			server.addRoom("After party", 20, "Later", server.userByPseudo("Alice"), null, 1);
		}
		activity.findViewById(R.id.btnRefreshAuto).performClick();
		// Each reload must show exactly one more row than before, which proves the list was
		// fetched again.
		waitFor(() -> waitForRooms(activity).getAdapter().getCount() == rows + 1);

		synchronized (server) {
			server.addRoom("Brunch", 20, "Sunday", server.userByPseudo("Alice"), null, 1);
		}
		// This broadcast action triggers the same reload as the refresh button.
		activity.sendBroadcast(new Intent("com.talronia.textenApp.INTENT_EVENT"));
		waitFor(() -> waitForRooms(activity).getAdapter().getCount() == rows + 2);

		// a refresh the middleware doesn't answer tells so and ends the loading
		unreachable(() -> {
			activity.findViewById(R.id.btnRefreshAuto).performClick();
			return waitForRooms(activity);
		});
		// The toast text must match the app's error string exactly.
		waitForToast("Something went wrong, please try again");
	}

	@Test
	public void backReturnsToTheLobby() throws Exception {
		AutoLobbiesActivity activity = openWelcomeWeek(signUp("Returner"));
		// Back starts the lobby again with the place id instead of just finishing.
		activity.findViewById(R.id.fakeBackButton).performClick();
		Intent lobby = nextActivity();
		assertEquals(LobbiesActivity.class.getName(), lobby.getComponent().getClassName());
		assertEquals("121", lobby.getStringExtra("idPlace"));
	}

	@Test
	public void reopenedWithNeedReloadLoadsTheEventAgain() throws Exception {
		// Passing "needReload" as the connected user makes the activity recover the user and place
		// by itself after a location fix. The test then expects the real user id and the place
		// name to be filled in.
		MiddlewareServer.User user = signUp("Resumer");
		AutoLobbiesActivity activity = Robolectric.buildActivity(AutoLobbiesActivity.class,
				extras(AutoLobbiesActivity.class, "idConnectedUser", "needReload", "idPlaceAuto", "1")).setup().get();
		walkTo(SAMPLE_PLACE);
		waitFor(() -> "Welcome Week".equals(((TextView) activity.findViewById(R.id.lblTitleLobbyAuto)).getText().toString()));
		assertNotNull(waitForRooms(activity).getAdapter());
		assertEquals(String.valueOf(user.id), activity.idConnectedUser);
		assertEquals("Sample Place", activity.namePlace);
	}

	@Test
	public void walkingIntoAnotherPlaceOpensItsLobby() throws Exception {
		MiddlewareServer.User user = signUp("Wanderer");
		openWelcomeWeek(user);
		// The first fix arrives while the middleware is unreachable, then two fixes arrive at the
		// library. Only one lobby, for place 122, may open, and the server must record the user's
		// hall there.
		walkWhileUnreachable(LIBRARY);
		walkTo(LIBRARY);
		walkTo(LIBRARY);
		Intent next = nextActivity();
		assertEquals(LobbiesActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("122", next.getStringExtra("idPlace"));
		waitFor(() -> Integer.valueOf(122).equals(user.hall));
		noOtherActivity();
	}
}
