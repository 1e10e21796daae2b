/*
 * Robolectric tests of the chat screen against the test middleware and chat servers. They cover
 * history with a date line per day, sending against a message quota, an empty room's note, long
 * input, a closed room, reporting, opening profiles, clearing unread counts, leaving the place and
 * reloading after a reload flag. The helpers build rooms on the server, open the chat with the
 * extras a lobby row passes, and read list items or rendered rows.
 */
package com.talronia.textenApp;

import static com.talronia.textenApp.TestServers.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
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
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

	// the chat as a lobby's room row opens it
	static ChatActivity open(MiddlewareServer.User user, MiddlewareServer.Room room) throws Exception {
		// The extras mirror what a lobby room row sends, with nbPart set to the room's current
		// participant count.
		ChatActivity activity = Robolectric.buildActivity(ChatActivity.class, extras(ChatActivity.class,
				"idConnectedUser", String.valueOf(user.id), "idPlace", "121", "namePlace", "Sample Place",
				"idRoom", String.valueOf(room.id), "nameRoom", room.name, "descrRoom", room.description,
				"idCreator", String.valueOf(room.idCreator), "nbPart", String.valueOf(room.participants.size()))).setup().get();
		// The wait covers both the adapter existing and the loading view being hidden, so every
		// test starts on a loaded history.
		waitFor(() -> ((ListView) activity.findViewById(R.id.listMessages)).getAdapter() != null
				&& activity.findViewById(R.id.loadingView).getVisibility() == View.INVISIBLE);
		return activity;
	}

	/**
	 * The arguments after the creator come in pairs of author pseudo then text, so ("X", "X",
	 * "hi") gives one message by X. An odd count runs past the array's end. Each room is in place
	 * 121, has no event and allows 8 participants.
	 */
	static MiddlewareServer.Room room(String creator, String... pseudosAndMessages) throws Exception {
		MiddlewareServer server = start();
		synchronized (server) {
			MiddlewareServer.Room room = server.addRoom("Room of " + creator, 8, "About " + creator, server.userByPseudo(creator), 121, null);
			for (int i = 0; i < pseudosAndMessages.length; i += 2) {
				server.addMessage(room, server.userByPseudo(pseudosAndMessages[i]), pseudosAndMessages[i + 1]);
			}
			return room;
		}
	}

	static String item(ChatActivity activity, int position) {
		// Items are raw strings of §-separated fields, starting with the author pseudo or the
		// date-line marker.
		return (String) ((ListView) activity.findViewById(R.id.listMessages)).getAdapter().getItem(position);
	}

	static View row(ChatActivity activity, int position) {
		ListView list = activity.findViewById(R.id.listMessages);
		return list.getAdapter().getView(position, null, list);
	}

	static int bubbleColour(View row) {
		// This reads the solid fill colour of the message bubble's background shape.
		return ((GradientDrawable) row.findViewById(R.id.viewMsg).getBackground()).getColor().getDefaultColor();
	}

	static void send(ChatActivity activity, String text) {
		((EditText) activity.findViewById(R.id.inputMsg)).setText(text);
		activity.findViewById(R.id.btnSend).performClick();
	}

	@Test
	public void historyShowsADateLinePerDayAndSendingStoresTheMessage() throws Exception {
		MiddlewareServer.User user = signUp("Talker");
		MiddlewareServer.Room room = room("Alice", "Alice", "Yesterday's news", "Bruno", "Today's news");
		// The two messages get timestamps on different days, so the history must interleave two
		// date lines with them.
		room.messages.get(0).creationDate = "2026-12-01 10:00:00";
		room.messages.get(1).creationDate = "2026-12-02 09:30:00";
		ChatActivity activity = open(user, room);

		assertEquals("Room of Alice", ((TextView) activity.findViewById(R.id.titleRoomChat)).getText().toString());
		// The expected order is date line, first message, date line, second message, with each
		// date spelled out in full.
		assertTrue(item(activity, 0).startsWith("systemdatehandler§Tuesday, December 1, 2026§"));
		assertTrue(item(activity, 1).startsWith("Alice§2026-12-01 10:00:00§Yesterday's news§"));
		assertTrue(item(activity, 2).startsWith("systemdatehandler§Wednesday, December 2, 2026§"));
		assertEquals("Today's news", ((TextView) row(activity, 3).findViewById(R.id.contentMessage)).getText().toString());
		assertEquals("Bruno", ((TextView) row(activity, 3).findViewById(R.id.lblUserNickname)).getText().toString());
		// each bubble in its author's colour
		View alices = row(activity, 1);
		// Each author's bubble must get its own fixed colour.
		assertEquals(Color.rgb(46, 170, 80), bubbleColour(row(activity, 3)));
		assertEquals(Color.rgb(208, 2, 27), bubbleColour(alices));

		send(activity, "Hello there");
		// The hint changes right after the send, before the server answers, and one send lowers
		// the count by one, here to 9.
		assertEquals("Your message [9 messages left]", ((EditText) activity.findViewById(R.id.inputMsg)).getHint().toString());
		// The server stores the message asynchronously, so the test waits instead of asserting at
		// once.
		waitFor(() -> room.messages.size() == 3);
		assertEquals("Hello there", room.messages.get(2).content);
		assertEquals(user.id, room.messages.get(2).idUser);
		// the message comes back through the chat server and the quota counts down
		waitFor(() -> activity.nbMsgLeft == 9);
		assertTrue(item(activity, 4).startsWith("Talker§"));
		// the first message makes the user a participant of the room
		waitFor(() -> room.participants.contains(user.id));
	}

	@Test
	public void creatorsEmptyRoomShowsTheNoOneNoteAndAQuotaOfFifteen() throws Exception {
		MiddlewareServer.User user = signUp("Founder");
		MiddlewareServer.Room room = room("Founder");
		ChatActivity activity = open(user, room);

		// An empty room shows two rows, the second being the note that invites a first message.
		assertEquals(2, ((ListView) activity.findViewById(R.id.listMessages)).getAdapter().getCount());
		assertEquals("Nobody has written here yet: start the conversation!",
				((TextView) row(activity, 1).findViewById(R.id.contentMessage)).getText().toString());
		assertEquals(15, activity.nbMsgLeft);
		// the keyboard shrinks the screen: the hint tells the messages left, and goes back when it hides
		View screen = activity.findViewById(R.id.viewChat);
		EditText input = activity.findViewById(R.id.inputMsg);
		// Lowering the height with the same width mimics the keyboard opening, and restoring it
		// mimics the keyboard closing.
		screen.layout(0, 0, screen.getWidth(), screen.getHeight() - 300);
		assertEquals("Your message [15 messages left]", input.getHint().toString());
		screen.layout(0, 0, screen.getWidth(), screen.getHeight() + 300);
		assertEquals("Message", input.getHint().toString());
		send(activity, "First!");
		assertEquals("Your message [14 messages left]", ((EditText) activity.findViewById(R.id.inputMsg)).getHint().toString());
		waitFor(() -> activity.nbMsgLeft == 14);
		// the first message replaces the note
		assertTrue(item(activity, 1).startsWith("Founder§"));
	}

	@Test
	public void longNicknameAndLongMessageGoThroughTheChatServer() throws Exception {
		MiddlewareServer.User user = signUp("Maximilian-Alexander-Longname");
		ChatActivity activity = open(user, room("Bruno"));
		// The text is 16 characters of prefix plus 130 digits, 146 characters in all.
		String text = "A long message: " + "0123456789".repeat(13);
		send(activity, text);
		waitFor(() -> activity.nbMsgLeft == 9);
		// The full text between separators proves the message was not cut on its way through the
		// chat server.
		assertTrue(item(activity, 1).contains("§" + text + "§"));
	}

	@Test
	public void closedRoomSendsTheUserBackToTheLobby() throws Exception {
		MiddlewareServer.User user = signUp("Latecomer");
		MiddlewareServer.Room room = room("Bruno", "Bruno", "Anyone?");
		ChatActivity activity = open(user, room);
		// Moving the last activity back by a whole lifetime makes the server treat the room as
		// closed at the next send.
		room.lastActivity -= MiddlewareServer.ROOM_LIFETIME;
		send(activity, "Hello?");
		waitForToast("This room has been closed for inactivity");
		Intent lobby = nextActivity();
		assertEquals(LobbiesActivity.class.getName(), lobby.getComponent().getClassName());
		assertEquals("121", lobby.getStringExtra("idPlace"));
	}

	@Test
	public void longPressReportsTheMessage() throws Exception {
		MiddlewareServer.User user = signUp("Reporter");
		ChatActivity activity = open(user, room("Bruno", "Bruno", "Rude words"));
		// A long press on a message's text opens a confirm dialog, and its positive button sends
		// the report.
		row(activity, 1).findViewById(R.id.contentMessage).performLongClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		waitForToast("Thank you, the message has been reported");
		MiddlewareServer server = start();
		// Each report is an array of reporter id, author pseudo and message content.
		waitFor(() -> server.reports.stream().anyMatch(r -> r[0].equals(String.valueOf(user.id))));
		String[] report = server.reports.stream().filter(r -> r[0].equals(String.valueOf(user.id))).findFirst().get();
		assertEquals("Bruno", report[1]);
		assertEquals("Rude words", report[2]);
	}

	@Test
	public void othersAvatarOpensTheirPublicProfile() throws Exception {
		MiddlewareServer server = start();
		MiddlewareServer.User carla = server.addUser("Carla", "carla@example.com");
		// The test expects avatar id 3 to show as orange2 and a score of 60 to give the "Cowboy"
		// level and icon.
		carla.idAvatar = 3;
		MiddlewareServer.Room room = room("Carla", "Carla", "Hi all");
		carla.score = 60;
		ChatActivity activity = open(signUp("Curious"), room);
		row(activity, 1).findViewById(R.id.imgAvatar).performClick();

		Intent consult = nextActivity();
		assertEquals(ConsultProfileActivity.class.getName(), consult.getComponent().getClassName());
		assertEquals("Carla", consult.getStringExtra("pseudoConsultedUser"));
		ConsultProfileActivity profile = Robolectric.buildActivity(ConsultProfileActivity.class, consult).setup().get();
		waitFor(() -> ((TextView) profile.findViewById(R.id.lblNickname)).getText().length() > 0);
		assertEquals("Cowboy (60 pts)", ((TextView) profile.findViewById(R.id.lblLevel)).getText().toString());
		// The shadow reveals which drawable resource the image was created from.
		assertEquals(R.drawable.icon_cowboy, shadowOf(((ImageView) profile.findViewById(R.id.imgLevelProfile)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.orange2, shadowOf(((ImageView) profile.findViewById(R.id.imgAvatarProfile)).getDrawable()).getCreatedFromResId());
		profile.findViewById(R.id.fakeBackButton).performClick();
		assertTrue(profile.isFinishing());
	}

	@Test
	public void openingTheRoomClearsUnreadAndBackLeavesIt() throws Exception {
		MiddlewareServer.User user = signUp("Regular");
		MiddlewareServer.Room room = room("Alice");
		// The user is made a participant before the message arrives, so the server counts one
		// unread message for them.
		room.participants.add(user.id);
		start().addMessage(room, start().userByPseudo("Alice"), "News for you");
		assertEquals(Integer.valueOf(1), user.unread.get(room.id));

		ChatActivity activity = open(user, room);
		// Opening the chat must both clear that unread entry and record the room as the user's
		// current room.
		waitFor(() -> !user.unread.containsKey(room.id) && Integer.valueOf(room.id).equals(user.room));
		assertEquals(R.drawable.blue2, shadowOf(((ImageView) activity.findViewById(R.id.btnGoToMyProfileFromChat)).getDrawable()).getCreatedFromResId());

		TextView description = activity.findViewById(R.id.txtDescrRoom);
		// The description starts on one line, and a tap expands it to at most 10.
		assertEquals(1, description.getMaxLines());
		description.performClick();
		assertEquals(10, description.getMaxLines());

		activity.findViewById(R.id.btnGoToMyProfileFromChat).performClick();
		Intent profile = nextActivity();
		assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals("profile", profile.getStringExtra("from"));

		activity.findViewById(R.id.fakeBackButton).performClick();
		assertTrue(activity.isFinishing());
		// Pressing back must also clear the user's current room on the server.
		waitFor(() -> user.room == null);
	}

	@Test
	public void leavingThePlaceOpensNoLobbies() throws Exception {
		MiddlewareServer.User user = signUp("Stroller");
		// The user starts out in place 121. Leaving it must open NoLobbiesActivity once and clear
		// both hall and room.
		user.hall = 121;
		MiddlewareServer.Room room = room("Bruno");
		open(user, room);
		waitFor(() -> Integer.valueOf(room.id).equals(user.room));
		walkWhileUnreachable(OUTSIDE);
		walkTo(OUTSIDE);
		walkTo(OUTSIDE);
		assertEquals(NoLobbiesActivity.class.getName(), nextActivity().getComponent().getClassName());
		waitFor(() -> user.hall == null && user.room == null);
		noOtherActivity();
	}

	@Test
	public void reopenedWithNeedReloadLoadsTheRoomAgain() throws Exception {
		MiddlewareServer.User user = signUp("Returning");
		MiddlewareServer.Room room = room("Bruno", "Bruno", "Welcome back");
		ChatActivity activity = Robolectric.buildActivity(ChatActivity.class,
				extras(ChatActivity.class, "idConnectedUser", "needReload", "idRoom", String.valueOf(room.id))).setup().get();
		// The listener count is recorded before reloading, so the test can check that exactly one
		// new chat listener appears.
		int listening = LiveChatTest.listening();
		walkTo(SAMPLE_PLACE);
		waitFor(() -> activity.hasLookForSquares);
		// a fix while the room loads again doesn't load it once more
		walkTo(SAMPLE_PLACE);
		waitFor(() -> room.name.equals(((TextView) activity.findViewById(R.id.titleRoomChat)).getText().toString())
				&& ((ListView) activity.findViewById(R.id.listMessages)).getAdapter() != null);
		waitFor(() -> LiveChatTest.listening() > listening);
		// The pause gives any second listener time to show up before the count is checked.
		Thread.sleep(500);
		assertEquals(listening + 1, LiveChatTest.listening());
		assertEquals(String.valueOf(user.id), activity.idConnectedUser);
		assertEquals("Sample Place", activity.namePlace);
		assertTrue(item(activity, 1).startsWith("Bruno§"));
		assertFalse(activity.isFinishing());
	}
}
