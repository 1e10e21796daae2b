/*
 * Checks the screen shown outside every place. Its greeting carries bold, underlined, coloured
 * phrases, its two buttons open the map and the lobby proposal, and a position inside a place
 * opens that place's lobby. Styled labels are turned back into HTML with Html.toHtml so their
 * spans can be matched as text.
 */
package com.talronia.textenApp;

import static com.talronia.textenApp.TestServers.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.text.Html;
import android.text.Spanned;
import android.widget.TextView;

import middleware.MiddlewareServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NoLobbiesActivityTest {

	// the screen as the launch opens it outside every place
	static NoLobbiesActivity open(MiddlewareServer.User user) {
		return Robolectric.buildActivity(NoLobbiesActivity.class, extras(NoLobbiesActivity.class,
				"idConnectedUser", String.valueOf(user.id), "latUser", String.valueOf(OUTSIDE[0]), "longUser", String.valueOf(OUTSIDE[1]))).setup().get();
	}

	static String html(NoLobbiesActivity activity, int id) {
		// The label's text must be a Spanned; plain text would fail the cast.
		return Html.toHtml((Spanned) ((TextView) activity.findViewById(id)).getText());
	}

	@Test
	public void greetingHighlightsItsPhrasesAndButtonsOpenMapAndProposal() throws Exception {
		MiddlewareServer.User user = signUp("Stranger");
		NoLobbiesActivity activity = open(user);
		// Each phrase must be bold in the colour #1199FF, and the two in the message must also be
		// underlined.
		assertTrue(html(activity, R.id.lblHelloFull).contains("<b><span style=\"color:#1199FF;\">Fellow Textener,</span></b>"));
		assertTrue(html(activity, R.id.lblNoLobbiesMsg).contains("<b><u><span style=\"color:#1199FF;\">cannot use Texten</span></u></b>"));
		assertTrue(html(activity, R.id.lblNoLobbiesMsg2).contains("<b><u><span style=\"color:#1199FF;\">inside the campus !</span></u></b>"));

		activity.findViewById(R.id.btnGoMap).performClick();
		Intent map = nextActivity();
		assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
		// The map receives the same latitude the screen was opened with.
		assertEquals(String.valueOf(OUTSIDE[0]), map.getStringExtra("latUser"));
		activity.findViewById(R.id.btnGoPropose).performClick();
		Intent propose = nextActivity();
		assertEquals(ProposeLobbyActivity.class.getName(), propose.getComponent().getClassName());
		assertEquals(String.valueOf(user.id), propose.getStringExtra("idConnectedUser"));
	}

	@Test
	public void walkingIntoAPlaceOpensItsLobby() throws Exception {
		MiddlewareServer.User user = signUp("Arriving");
		open(user);
		walkTo(OUTSIDE);
		// An outside position first, then one at LIBRARY, which must open the Campus Library lobby
		// and set the hall to 122.
		walkTo(LIBRARY);
		Intent lobby = nextActivity();
		assertEquals(LobbiesActivity.class.getName(), lobby.getComponent().getClassName());
		assertEquals("Campus Library", lobby.getStringExtra("namePlace"));
		waitFor(() -> Integer.valueOf(122).equals(user.hall));
		noOtherActivity();

		// still outside when the squares come, the user goes on being followed
		NoLobbiesActivity activity = open(user);
		walkWhileUnreachable(OUTSIDE);
		walkTo(OUTSIDE);
		// The wait makes sure the squares have been fetched after the unreachable attempt before
		// the user walks in.
		waitFor(() -> activity.hasLookForSquares);
		walkTo(LIBRARY);
		assertEquals(LobbiesActivity.class.getName(), nextActivity().getComponent().getClassName());
	}
}
