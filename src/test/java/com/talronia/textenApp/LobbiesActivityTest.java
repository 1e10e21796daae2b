/*
 * Opens a place's lobby screen with the user id, place id and place name as extras, waits for its
 * list to load, and checks the rows, the buttons leading away from it and the ways it reloads.
 * Rows are built straight from the adapter with getView, so they can be read and clicked without
 * scrolling. Rooms are added under a lock on the server object while the screen is live. Later
 * tests cover creating a room and its validation, reopening with "needReload" in place of a user
 * id, and new positions taking the user out of the place or into another one.
 */
package com.talronia.textenApp;

import static com.talronia.textenApp.TestServers.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import middleware.MiddlewareServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LobbiesActivityTest {

	/**
	 * Returns only after the first load, so callers can read rows at once.
	 */
	static LobbiesActivity open(MiddlewareServer.User user, String idPlace, String namePlace) throws Exception {
		LobbiesActivity activity = Robolectric.buildActivity(LobbiesActivity.class,
				extras(LobbiesActivity.class, "idConnectedUser", String.valueOf(user.id), "idPlace", idPlace, "namePlace", namePlace)).setup().get();
		waitForList(activity);
		return activity;
	}

	static ListAdapter waitForList(LobbiesActivity activity) throws Exception {
		ListView list = activity.findViewById(R.id.listAutoLobbies);
		// Loading counts as over once the adapter is set and the loading view is hidden; the
		// adapter read after the wait is returned, so a caller gets the current one after a
		// reload.
		waitFor(() -> list.getAdapter() != null && activity.findViewById(R.id.loadingView).getVisibility() == View.INVISIBLE);
		return list.getAdapter();
	}

	static View row(LobbiesActivity activity, int position) {
		ListView list = activity.findViewById(R.id.listAutoLobbies);
		// Builds a fresh row view on each call, with nothing to recycle.
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void listsEventsThenJoinedRoomsThenTheOthers() throws Exception {
		MiddlewareServer server = start();
		MiddlewareServer.User user = signUp("Lobbyist");
		MiddlewareServer.Room joined;
		synchronized (server) {
			MiddlewareServer.User alice = server.userByPseudo("Alice");
			// Alice creates the room in place 121 with room for 5, the user is added as a
			// participant and Alice posts, so for the user it is a joined room with an unread
			// message.
			joined = server.addRoom("Joined room", 5, "We talk", alice, 121, null);
			joined.participants.add(user.id);
			server.addMessage(joined, alice, "Still there?");
		}
		LobbiesActivity activity = open(user, "121", "Sample Place");

		// The place name is shown between double quotes.
		assertEquals("\"Sample Place\"", ((TextView) activity.findViewById(R.id.txtNameLobby)).getText().toString());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.layNoLobbies).getVisibility());
		// Rows 0 and 1 are the two events of place 121; the joined room follows at row 2.
		View event = row(activity, 0);
		assertEquals("Welcome Week", ((TextView) event.findViewById(R.id.lblNameAutoLobby)).getText().toString());
		assertEquals("Campus Radio", ((TextView) row(activity, 1).findViewById(R.id.lblNameAutoLobby)).getText().toString());
		View room = row(activity, 2);
		assertEquals("Joined room", ((TextView) room.findViewById(R.id.lblTitleRoom)).getText().toString());
		// "1/5" is participants over maximum: the one participant added above out of 5.
		assertEquals("1/5", ((TextView) room.findViewById(R.id.lblNbPart)).getText().toString());
		assertEquals("      by Alice", ((TextView) room.findViewById(R.id.lblByUser)).getText().toString());
		assertEquals(View.VISIBLE, room.findViewById(R.id.imgPointUserUnreadMsgs).getVisibility());
		assertEquals(View.INVISIBLE, room.findViewById(R.id.imgPointUserParticipate).getVisibility());
		// the rooms the user has not joined come last, without a dot
		View other = row(activity, waitForList(activity).getCount() - 1);
		assertEquals("Lunch together", ((TextView) other.findViewById(R.id.lblTitleRoom)).getText().toString());
		assertEquals(View.INVISIBLE, other.findViewById(R.id.imgPointUserParticipate).getVisibility());
		assertEquals(View.INVISIBLE, other.findViewById(R.id.imgPointUserUnreadMsgs).getVisibility());

		// The event's button opens the auto-lobbies screen with the event's own id "1" and its
		// photo link, not with the place id.
		event.findViewById(R.id.btnGoToAutoLobbies).performClick();
		Intent auto = nextActivity();
		assertEquals(AutoLobbiesActivity.class.getName(), auto.getComponent().getClassName());
		assertEquals("1", auto.getStringExtra("idPlaceAuto"));
		assertTrue(auto.getStringExtra("linkPhoto").endsWith("/photos/event1.png"));

		room.findViewById(R.id.btnGoToChat).performClick();
		// The chat receives the room's id and its creator's id as strings.
		Intent chat = nextActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(String.valueOf(joined.id), chat.getStringExtra("idRoom"));
		assertEquals(String.valueOf(joined.idCreator), chat.getStringExtra("idCreator"));
	}

	@Test
	public void placeWithoutRoomsShowsTheNoLobbiesPanel() throws Exception {
		LobbiesActivity activity = open(signUp("Reader"), "123", "Paris Campus");
		View note = activity.findViewById(R.id.layNoLobbies);
		assertEquals(View.VISIBLE, note.getVisibility());
		// Place 123 has no rooms, yet the list keeps one row and the panel shows.
		assertEquals(1, waitForList(activity).getCount());
		// the note stands below the list's rows, not over them
		ListView list = activity.findViewById(R.id.listAutoLobbies);
		// After layout the note must start below the top of the screen and at or under the list's
		// bottom edge.
		assertTrue(note.getTop() > 0 && list.getBottom() <= note.getTop());
	}

	@Test
	public void refreshHallBroadcastAndResumeReloadTheList() throws Exception {
		MiddlewareServer server = start();
		MiddlewareServer.User user = signUp("Refresher");
		LobbiesActivity activity = open(user, "122", "Campus Library");
		// Each of the three reloads below adds one room to place 122, so the count must rise by
		// exactly one each time.
		int rows = waitForList(activity).getCount();
		synchronized (server) {
			server.addRoom("Quiet corner", 4, "Shh", server.userByPseudo("Bruno"), 122, null);
		}
		activity.findViewById(R.id.btnRefresh).performClick();
		waitFor(() -> waitForList(activity).getCount() == rows + 1);
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.layNoLobbies).getVisibility());

		synchronized (server) {
			server.addRoom("Exam prep", 4, "Tomorrow", server.userByPseudo("Bruno"), 122, null);
		}
		activity.sendBroadcast(new Intent("com.talronia.textenApp.INTENT_HALL"));
		waitFor(() -> waitForList(activity).getCount() == rows + 2);

		// coming back to the lobby reloads it too
		activity.onPause();
		synchronized (server) {
			server.addRoom("Book club", 4, "Novels", server.userByPseudo("Bruno"), 122, null);
		}
		activity.onResume();
		waitFor(() -> waitForList(activity).getCount() == rows + 3);

		// a refresh the middleware doesn't answer tells so and ends the loading
		unreachable(() -> {
			// Both the click and the wait run while the middleware is unreachable; the loading
			// view must still hide for waitForList to return.
			activity.findViewById(R.id.btnRefresh).performClick();
			return waitForList(activity);
		});
		waitForToast("Something went wrong, please try again");
	}

	@Test
	public void createRoomOpensItsChat() throws Exception {
		MiddlewareServer.User user = signUp("Creator");
		LobbiesActivity activity = open(user, "121", "Sample Place");
		activity.findViewById(R.id.btnShowAddPanel).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.scrollNewRoom).getVisibility());
		((EditText) activity.findViewById(R.id.inputTitleRoom)).setText("Study group");
		((EditText) activity.findViewById(R.id.inputNbPart)).setText("10");
		((EditText) activity.findViewById(R.id.inputDescr)).setText("Maths tonight");
		activity.findViewById(R.id.btnCreateRoom).performClick();

		Intent chat = nextActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		// The room is found on the server by the id in the chat intent and must carry the typed
		// title, description and maximum, place 121 and the user as creator.
		MiddlewareServer.Room room = start().rooms.get(Integer.valueOf(chat.getStringExtra("idRoom")));
		assertEquals("Study group", room.name);
		assertEquals("Maths tonight", room.description);
		assertEquals(10, room.maxParticipant);
		assertEquals(Integer.valueOf(121), room.idPlace);
		assertEquals(user.id, room.idCreator);
		assertEquals(String.valueOf(user.id), chat.getStringExtra("idCreator"));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.scrollNewRoom).getVisibility());
	}

	@Test
	public void refusedRoomMarksEachFault() throws Exception {
		LobbiesActivity activity = open(signUp("Sloppy"), "121", "Sample Place");
		// Room count before the two refused attempts; neither may add a room.
		int rooms = start().rooms.size();
		activity.findViewById(R.id.btnShowAddPanel).performClick();
		((EditText) activity.findViewById(R.id.inputTitleRoom)).setText("A title far longer than thirty characters");
		((EditText) activity.findViewById(R.id.inputNbPart)).setText("11");
		((EditText) activity.findViewById(R.id.inputDescr)).setText(new String(new char[101]).replace('\0', 'x'));
		activity.findViewById(R.id.btnCreateRoom).performClick();
		// The marks are read only once the create button is enabled again.
		waitFor(() -> activity.findViewById(R.id.btnCreateRoom).isEnabled());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.exclamationErrorTitle).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.exclamationErrorNbPart).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.exclamationErrorDescr).getVisibility());

		((EditText) activity.findViewById(R.id.inputTitleRoom)).setText("");
		((EditText) activity.findViewById(R.id.inputNbPart)).setText("1");
		((EditText) activity.findViewById(R.id.inputDescr)).setText("");
		activity.findViewById(R.id.btnCreateRoom).performClick();
		// Second try: an empty title and 1 participant still fault, while an empty description
		// clears its mark; 10 participants were accepted in the creation test, and 11 and 1 are
		// refused.
		waitFor(() -> activity.findViewById(R.id.btnCreateRoom).isEnabled()
				&& activity.findViewById(R.id.exclamationErrorDescr).getVisibility() == View.INVISIBLE);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.exclamationErrorTitle).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.exclamationErrorNbPart).getVisibility());
		assertEquals(rooms, start().rooms.size());
	}

	@Test
	public void reopenedWithNeedReloadFindsUserAndPlaceAgain() throws Exception {
		MiddlewareServer.User user = signUp("Reopener");
		LobbiesActivity activity = Robolectric.buildActivity(LobbiesActivity.class,
				extras(LobbiesActivity.class, "idConnectedUser", "needReload")).setup().get();
		walkTo(LIBRARY);
		waitFor(() -> "\"Campus Library\"".equals(((TextView) activity.findViewById(R.id.txtNameLobby)).getText().toString()));
		waitForList(activity);
		assertEquals(String.valueOf(user.id), activity.idConnectedUser);
		// The position at LIBRARY gives Campus Library, id 122, which must end up in the
		// activity's fields.
		assertEquals("122", activity.idPlace);
	}

	@Test
	public void reopenedWithoutProfileGoesHome() throws Exception {
		start();
		// create() alone is enough: with no profile stored the screen leaves for home straight
		// away.
		Robolectric.buildActivity(LobbiesActivity.class, extras(LobbiesActivity.class, "idConnectedUser", "needReload")).create();
		assertEquals(HomeActivity.class.getName(), nextActivity().getComponent().getClassName());
	}

	@Test
	public void leavingThePlaceOpensNoLobbies() throws Exception {
		MiddlewareServer.User user = signUp("Leaver");
		user.hall = 121;
		open(user, "121", "Sample Place");
		// The first outside position comes while the middleware is unreachable and must not count;
		// the two that follow must open the no-lobbies screen just once.
		walkWhileUnreachable(OUTSIDE);
		walkTo(OUTSIDE);
		walkTo(OUTSIDE);
		assertEquals(NoLobbiesActivity.class.getName(), nextActivity().getComponent().getClassName());
		waitFor(() -> user.hall == null);
		noOtherActivity();
	}

	@Test
	public void walkingIntoAnotherPlaceOpensItsLobby() throws Exception {
		MiddlewareServer.User user = signUp("Walker");
		// Starting in hall 121 lets the test see the hall move to 122 when the user walks to
		// LIBRARY.
		user.hall = 121;
		open(user, "121", "Sample Place");
		walkTo(LIBRARY);
		Intent next = nextActivity();
		assertEquals(LobbiesActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("Campus Library", next.getStringExtra("namePlace"));
		waitFor(() -> Integer.valueOf(122).equals(user.hall));
	}
}
