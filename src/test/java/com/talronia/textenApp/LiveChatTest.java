/*
 * Runs two chat screens on one middleware room to check that messages reach both sides, that each
 * user's message quota counts down in the input hint and ends by locking the input, and that
 * closing a chat stops its listening thread. List rows are read from the adapter as strings whose
 * fields are split by '§', starting with the sender's nickname or with "systemmsghandler" for
 * notices. The room, open, send and item helpers come from ChatActivityTest.
 */
package com.talronia.textenApp;

import static com.talronia.textenApp.ChatActivityTest.item;
import static com.talronia.textenApp.ChatActivityTest.send;
import static com.talronia.textenApp.TestServers.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;

import middleware.MiddlewareServer;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LiveChatTest {

	static boolean lastItemStartsWith(ChatActivity activity, String start) {
		ListView list = activity.findViewById(R.id.listMessages);
		// The newest row is at getCount() - 1; adapter items are cast to String, the form rows
		// take in this chat.
		return ((String) list.getAdapter().getItem(list.getAdapter().getCount() - 1)).startsWith(start);
	}

	// the chat threads listening to the chat server
	static int listening() {
		// Counts every live thread whose stack holds a frame of ChatActivity.CommunicationThread,
		// threads of other chats included, so callers compare with a baseline.
		return (int) Thread.getAllStackTraces().values().stream().filter(frames -> Arrays.stream(frames)
				.anyMatch(frame -> frame.getClassName().equals(ChatActivity.CommunicationThread.class.getName()))).count();
	}

	@Test
	public void leavingTheChatEndsItsListeningThread() throws Exception {
		MiddlewareServer.User user = signUp("Brief");
		MiddlewareServer.Room room = ChatActivityTest.room("Bruno");
		ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, extras(ChatActivity.class,
				"idConnectedUser", String.valueOf(user.id), "idPlace", "121", "namePlace", "Sample Place", "idRoom", String.valueOf(room.id),
				"nameRoom", room.name, "descrRoom", room.description, "idCreator", String.valueOf(room.idCreator), "nbPart", "0")).setup();
		int others = listening();
		waitFor(() -> listening() > others);
		chat.pause().stop().destroy();
		// The lifecycle runs through pause, stop and destroy, after which the count must fall back
		// to the baseline.
		waitFor(() -> listening() == others);
	}

	@Test
	public void messagesGoRoundTheRoomAndTheQuotaRunsOut() throws Exception {
		MiddlewareServer server = start();
		MiddlewareServer.User ann = signUp("Ann");
		MiddlewareServer.User ben = server.addUser("Ben", "ben@example.com");
		MiddlewareServer.Room room = ChatActivityTest.room("Bruno");
		// With the counts asserted below the quota works out at ten per user: Ben's seven earlier
		// messages leave him 3, and Ann's one send leaves her 9.
		for (int i = 0; i < 7; i++) {
			server.addMessage(room, ben, "Earlier " + i);
		}
		ChatActivity annChat = ChatActivityTest.open(ann, room);
		ChatActivity benChat = ChatActivityTest.open(ben, room);
		assertEquals(3, benChat.nbMsgLeft);

		send(annChat, "Hi Ben");
		// In Ben's list Ann's message lands second to last, followed by a "threeLeft" notice.
		waitFor(() -> lastItemStartsWith(benChat, "systemmsghandler§threeLeft"));
		ListView benList = benChat.findViewById(R.id.listMessages);
		assertTrue(item(benChat, benList.getAdapter().getCount() - 2).startsWith("Ann§"));
		assertTrue(item(benChat, benList.getAdapter().getCount() - 2).contains("§Hi Ben§"));
		waitFor(() -> lastItemStartsWith(annChat, "Ann§") && annChat.nbMsgLeft == 9);

		EditText benInput = benChat.findViewById(R.id.inputMsg);
		send(benChat, "Hi Ann");
		// The hint changes as soon as Ben sends, before the server's answer, and uses the singular
		// at one: "1 message left".
		assertEquals("Your message [2 messages left]", benInput.getHint().toString());
		waitFor(() -> benChat.nbMsgLeft == 2 && lastItemStartsWith(annChat, "Ben§"));
		assertTrue(lastItemStartsWith(benChat, "Ben§"));
		send(benChat, "Still here");
		assertEquals("Your message [1 message left]", benInput.getHint().toString());
		waitFor(() -> benChat.nbMsgLeft == 1);
		send(benChat, "Bye");
		// The third send uses up Ben's quota: an "allUsed" notice follows, input and send button
		// are disabled and the hint returns to "Message".
		waitFor(() -> lastItemStartsWith(benChat, "systemmsghandler§allUsed"));
		assertEquals(0, benChat.nbMsgLeft);
		assertFalse(benChat.findViewById(R.id.btnSend).isEnabled());
		assertFalse(benInput.isEnabled());
		assertEquals("Message", benInput.getHint().toString());
		waitFor(() -> lastItemStartsWith(annChat, "Ben§") && item(annChat, ((ListView) annChat.findViewById(R.id.listMessages)).getAdapter().getCount() - 1).contains("§Bye§"));
		// 7 earlier messages, plus Ann's one, plus Ben's three, gives the 11 stored in the room.
		waitFor(() -> room.messages.size() == 11);
	}
}
