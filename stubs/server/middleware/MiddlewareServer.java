// Stand-in for the app's middleware server (middleware.php), which can't be had here: a small HTTP
// server answering every call the app makes (POST form fields target and strFunction, then the call's
// own) from state kept while it runs, seeded from seed.json beside the photos it serves.
// Its main starts it with the chat server stand-in: see the README.
package middleware;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MiddlewareServer {

	// how far (in degrees) from the user the squares of a place are sent
	static final double PERIMETER = 0.05;
	// a room with no message for this long is closed
	public static final long ROOM_LIFETIME = 24 * 3600 * 1000L;
	// the score from which each level starts
	static final String[] LEVELS = {"Farmer", "Cowboy", "Sheriff", "Governor", "Legend"};
	static final int[] LEVEL_SCORES = {0, 50, 150, 400, 1000};
	static final int ROOM_POINTS = 5;
	static final int MESSAGE_POINTS = 1;

	public static class User {
		public int id, idAvatar, score;
		public String pseudo, mail, birthday, gcmId;
		public boolean male;
		public Integer hall, room;
		public final Map<Integer, Integer> unread = new HashMap<Integer, Integer>();
	}

	public static class Place {
		public int id;
		public String name;
		public final List<double[][]> squares = new ArrayList<double[][]>();
	}

	public static class Room {
		public int id, maxParticipant, idCreator;
		public Integer idPlace, idEvent;
		public String name, description, creationDate;
		public long lastActivity;
		public final Set<Integer> participants = new HashSet<Integer>();
		public final List<Message> messages = new ArrayList<Message>();
	}

	public static class Message {
		public int idUser;
		public String content, creationDate;
	}

	public final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	public final Map<Integer, Place> places = new LinkedHashMap<Integer, Place>();
	public final Map<Integer, JSONObject> events = new LinkedHashMap<Integer, JSONObject>();
	public final Map<Integer, JSONObject> avatars = new LinkedHashMap<Integer, JSONObject>();
	public final Map<Integer, Room> rooms = new LinkedHashMap<Integer, Room>();
	public final List<String[]> reports = new ArrayList<String[]>();
	public final List<String[]> proposedPlaces = new ArrayList<String[]>();
	private HttpServer http;

	public MiddlewareServer() throws IOException, JSONException {
		JSONObject seed = new JSONObject(new String(resource("seed.json"), StandardCharsets.UTF_8));
		JSONArray list = seed.getJSONArray("avatars");
		for (int i = 0; i < list.length(); i++) {
			avatars.put(list.getJSONObject(i).getInt("id"), list.getJSONObject(i));
		}
		list = seed.getJSONArray("places");
		for (int i = 0; i < list.length(); i++) {
			JSONObject p = list.getJSONObject(i);
			Place place = new Place();
			place.id = p.getInt("id");
			place.name = p.getString("name");
			JSONArray squares = p.getJSONArray("squares");
			for (int s = 0; s < squares.length(); s++) {
				double[][] corners = new double[4][];
				for (int c = 0; c < 4; c++) {
					JSONArray corner = squares.getJSONArray(s).getJSONArray(c);
					corners[c] = new double[] {corner.getDouble(0), corner.getDouble(1)};
				}
				place.squares.add(corners);
			}
			places.put(place.id, place);
		}
		list = seed.getJSONArray("events");
		for (int i = 0; i < list.length(); i++) {
			events.put(list.getJSONObject(i).getInt("id"), list.getJSONObject(i));
		}
		list = seed.getJSONArray("users");
		for (int i = 0; i < list.length(); i++) {
			JSONObject u = list.getJSONObject(i);
			addUser(u.getString("pseudo"), u.getString("mail")).male = u.getInt("male") == 1;
			userByPseudo(u.getString("pseudo")).idAvatar = u.getInt("idAvatar");
		}
		list = seed.getJSONArray("rooms");
		for (int i = 0; i < list.length(); i++) {
			JSONObject r = list.getJSONObject(i);
			Room room = addRoom(r.getString("name"), r.getInt("maxParticipant"), r.getString("description"),
					userByPseudo(r.getString("creator")), r.has("place") ? r.getInt("place") : null, r.has("event") ? r.getInt("event") : null);
			JSONArray messages = r.getJSONArray("messages");
			for (int m = 0; m < messages.length(); m++) {
				User author = userByPseudo(messages.getJSONArray(m).getString(0));
				room.participants.add(author.id);
				addMessage(room, author, messages.getJSONArray(m).getString(1));
				room.messages.get(m).creationDate = date(System.currentTimeMillis() - messages.getJSONArray(m).getLong(2) * 60000);
			}
		}
	}

	public void start(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::serve);
		http.start();
	}

	private void serve(HttpExchange exchange) throws IOException {
		byte[] body;
		String type = "application/json; charset=UTF-8";
		String path = exchange.getRequestURI().getPath();
		if (path.startsWith("/photos/")) {
			body = resource(path.substring(1));
			type = "image/png";
		} else {
			Map<String, String> form = new HashMap<String, String>();
			String query = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			for (String pair : query.split("&")) {
				String[] kv = pair.split("=", 2);
				if (kv.length == 2) {
					form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
				}
			}
			String host = exchange.getRequestHeaders().getFirst("Host");
			JSONObject answer;
			try {
				synchronized (this) {
					answer = call(form.get("target") + "/" + form.get("strFunction"), form, "http://" + host + "/photos/");
				}
			} catch (RuntimeException | JSONException e) {
				answer = fail();
			}
			body = answer.toString().getBytes(StandardCharsets.UTF_8);
		}
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	JSONObject call(String function, Map<String, String> f, String photos) throws JSONException {
		switch (function) {
		case "place/getAllSquaresInPerimeter": {
			double lat = Double.parseDouble(f.get("latUser")), lng = Double.parseDouble(f.get("longUser"));
			JSONArray squares = new JSONArray();
			int idSquare = 0;
			for (Place place : places.values()) {
				for (double[][] corners : place.squares) {
					idSquare++;
					double[] center = center(corners);
					if (Math.abs(center[0] - lat) > PERIMETER || Math.abs(center[1] - lng) > PERIMETER) {
						continue;
					}
					for (int c = 0; c < 4; c++) {
						squares.put(new JSONObject().put("idSquare", idSquare).put("idPoint", idSquare * 4 + c)
								.put("latitude", corners[c][0]).put("longitude", corners[c][1])
								.put("idPlace", place.id).put("namePlace", place.name));
					}
				}
			}
			return ok().put("squares", squares);
		}
		case "place/getAllPlacesAuto": {
			int idPlace = Integer.parseInt(f.get("idLobbyClassic"));
			JSONArray list = new JSONArray();
			for (JSONObject event : events.values()) {
				if ((event.optInt("idPlace") == idPlace || event.getInt("isLinkToAllLobbies") == 1)
						&& event.getInt("isActivated") == 1 && event.getInt("isArchived") == 0) {
					JSONObject e = new JSONObject(event.toString()).put("linkPhoto", photos + event.getString("photo"));
					e.remove("photo");
					e.remove("idPlace");
					list.put(e);
				}
			}
			return ok().put("places", list);
		}
		case "place/getEventById": {
			JSONObject event = events.get(Integer.parseInt(f.get("idEvent")));
			if (event == null) {
				return fail();
			}
			return ok().put("event", new JSONObject().put("name", event.getString("name"))
					.put("welcomeMessage", event.getString("welcomeMessage")).put("partnerName", event.getString("partnerName"))
					.put("partnerUrl", event.getString("partnerUrl")).put("linkPhoto", photos + event.getString("photo")));
		}
		case "place/getAllPlaces": {
			JSONArray list = new JSONArray();
			for (Place place : places.values()) {
				double[] center = center(place.squares.get(0));
				list.put(new JSONObject().put("name", place.name).put("latitude", center[0]).put("longitude", center[1]));
			}
			return ok().put("places", list);
		}
		case "room/addRoom2": {
			User creator = user(f.get("idCreator"));
			Integer idPlace = f.get("idPlace").equals("null") ? null : Integer.valueOf(f.get("idPlace"));
			Integer idEvent = f.get("id_lobby_auto").equals("null") ? null : Integer.valueOf(f.get("id_lobby_auto"));
			if (creator == null || f.get("name").isEmpty() || (idPlace == null ? !events.containsKey(idEvent) : !places.containsKey(idPlace))) {
				return fail();
			}
			Room room = addRoom(f.get("name"), Integer.parseInt(f.get("nbParticipants")), f.get("description"), creator, idPlace, idEvent);
			return ok().put("roomId", room.id);
		}
		case "room/getAllRoomsParticipated":
		case "room/getAllRooms":
		case "room/getAllRoomsParticipatedFromAutoLobby":
		case "room/getAllRoomsFromAutoLobby": {
			boolean fromEvent = function.endsWith("FromAutoLobby");
			boolean participated = function.contains("Participated");
			Integer id = Integer.valueOf(f.get(fromEvent ? "idPlaceAuto" : "idPlace"));
			int idUser = Integer.parseInt(f.get("idUser"));
			JSONArray list = new JSONArray();
			for (Room room : openRooms()) {
				if (!id.equals(fromEvent ? room.idEvent : room.idPlace) || room.participants.contains(idUser) != participated) {
					continue;
				}
				User creator = users.get(room.idCreator);
				JSONObject r = new JSONObject().put("id", room.id).put("name", room.name).put("description", room.description)
						.put("creationDate", room.creationDate).put("maxParticipant", room.maxParticipant)
						.put("nbPart", room.participants.size()).put("idCreator", room.idCreator)
						.put("pseudo", creator.pseudo).put("nameAvatar", avatars.get(creator.idAvatar).getString("nameAvatar"));
				if (participated) {
					Integer unread = users.get(idUser).unread.get(room.id);
					r.put("hasUnreadMsgs", unread == null ? 0 : unread);
				}
				list.put(r);
			}
			return ok().put("rooms", list);
		}
		case "room/getRoomById": {
			Room room = openRoom(f.get("idRoom"));
			if (room == null) {
				return fail();
			}
			return ok().put("room", new JSONObject().put("name", room.name).put("description", room.description)
					.put("idCreator", room.idCreator).put("nbPart", room.participants.size()));
		}
		case "message/getAllMessages": {
			Room room = openRoom(f.get("idRoom"));
			if (room == null) {
				return fail();
			}
			JSONArray list = new JSONArray();
			for (Message message : room.messages) {
				User author = users.get(message.idUser);
				JSONObject avatar = avatars.get(author.idAvatar);
				list.put(new JSONObject().put("pseudo", author.pseudo).put("content", message.content)
						.put("creationDate", message.creationDate).put("rgbColor", avatar.getString("rgbColor"))
						.put("textIsBlack", avatar.getInt("textIsBlack")).put("nameAvatar", avatar.getString("nameAvatar")));
			}
			// an empty room's answer has no messages
			return list.length() == 0 ? ok() : ok().put("messages", list);
		}
		case "message/addMessage": {
			Room room = openRoom(f.get("idRoom"));
			User author = user(f.get("idUser"));
			if (author == null) {
				return fail();
			}
			if (room == null) {
				return ok().put("stillExist", 0);
			}
			addMessage(room, author, f.get("content"));
			return ok().put("stillExist", 1);
		}
		case "user/getUserChatView": {
			User user = user(f.get("idUser"));
			Room room = openRoom(f.get("idRoom"));
			if (user == null || room == null) {
				return fail();
			}
			int nbMsg = 0;
			for (Message message : room.messages) {
				if (message.idUser == user.id) {
					nbMsg++;
				}
			}
			JSONObject avatar = avatars.get(user.idAvatar);
			return ok().put("user", new JSONObject().put("pseudo", user.pseudo).put("nbMsg", nbMsg)
					.put("nameAvatar", avatar.getString("nameAvatar")).put("rgbColorAvatar", avatar.getString("rgbColor"))
					.put("textIsBlack", avatar.getInt("textIsBlack")));
		}
		case "user/getUserFullView": {
			User user = user(f.get("idUser"));
			if (user == null) {
				return fail();
			}
			int level = level(user.score);
			return ok().put("user", new JSONObject().put("pseudo", user.pseudo).put("mail", user.mail)
					.put("male", user.male ? 1 : 0).put("birthday", user.birthday == null ? JSONObject.NULL : user.birthday)
					.put("scoreUser", user.score).put("labelLevel", LEVELS[level]).put("expectedScore", LEVEL_SCORES[level])
					.put("expectedScoreNext", LEVEL_SCORES[Math.min(level + 1, LEVELS.length - 1)])
					.put("nameAvatar", avatars.get(user.idAvatar).getString("nameAvatar")).put("idAvatar", user.idAvatar));
		}
		case "user/getUserViewByPseudo": {
			User user = userByPseudo(f.get("pseudo"));
			if (user == null) {
				return fail();
			}
			return ok().put("user", new JSONObject().put("pseudo", user.pseudo).put("scoreUser", user.score)
					.put("labelLevel", LEVELS[level(user.score)]).put("nameAvatar", avatars.get(user.idAvatar).getString("nameAvatar")));
		}
		case "user/updateFullUser": {
			User user = user(f.get("idUser"));
			if (user == null) {
				return fail();
			}
			if (taken(f.get("pseudo"), f.get("mail"), user)) {
				return ok().put("alreadyExist", 1);
			}
			user.pseudo = f.get("pseudo");
			user.mail = f.get("mail");
			user.male = f.get("sex").equals("1");
			user.birthday = f.get("birthday").equals("null") ? null : f.get("birthday");
			if (avatars.containsKey(Integer.valueOf(f.get("idAvatar")))) {
				user.idAvatar = Integer.parseInt(f.get("idAvatar"));
			}
			return ok().put("alreadyExist", 0);
		}
		case "user/addUser": {
			if (taken(f.get("pseudo"), f.get("mail"), null)) {
				return ok().put("alreadyExist", 1);
			}
			User created = addUser(f.get("pseudo"), f.get("mail"));
			created.gcmId = f.get("regId");
			return ok().put("alreadyExist", 0).put("idUser", created.id);
		}
		case "user/getAllAvatars": {
			JSONArray list = new JSONArray();
			for (JSONObject avatar : avatars.values()) {
				list.put(new JSONObject().put("id", avatar.getInt("id")).put("nameAvatar", avatar.getString("nameAvatar")));
			}
			return ok().put("avatars", list);
		}
		case "user/proposePlaceAuto": {
			String[] proposal = {f.get("namePlace"), f.get("streetPlace"), f.get("zipcodePlace"), f.get("cityPlace"), f.get("countryPlace"), f.get("idUser")};
			for (String field : proposal) {
				if (field == null || field.isEmpty()) {
					return fail();
				}
			}
			proposedPlaces.add(proposal);
			return ok();
		}
		case "user/reportUserIOS": {
			if (user(f.get("idConnectedUser")) == null || userByPseudo(f.get("pseudoReportedUser")) == null) {
				return fail();
			}
			reports.add(new String[] {f.get("idConnectedUser"), f.get("pseudoReportedUser"), f.get("msgReport")});
			return ok();
		}
		default:
			return session(function, f);
		}
	}

	// the calls that only record where a user stands
	private JSONObject session(String function, Map<String, String> f) throws JSONException {
		User user = user(f.get("idUser"));
		if (user == null) {
			return fail();
		}
		switch (function) {
		case "user/addUserHallSession":
		case "user/removeUserHallSessionAndAddNewOne":
			user.hall = Integer.valueOf(f.get("idHall"));
			return ok();
		case "user/removeUserHallSession":
			user.hall = null;
			return ok();
		case "user/updateUserGcmRegisterId":
			user.gcmId = f.get("regId");
			return ok();
		}
		Room room = openRoom(f.get("idRoom"));
		if (room == null) {
			return fail();
		}
		switch (function) {
		case "user/registerUserRoomSession":
			user.room = room.id;
			return ok();
		case "user/eraseUserRoomSession":
			if (Integer.valueOf(room.id).equals(user.room)) {
				user.room = null;
			}
			return ok();
		case "user/removeUnreadMessages":
			user.unread.remove(room.id);
			return ok();
		case "user/userParticipeToThisRoom":
			room.participants.add(user.id);
			return ok();
		}
		return fail();
	}

	public User addUser(String pseudo, String mail) {
		User user = new User();
		user.id = users.size() + 1;
		user.pseudo = pseudo;
		user.mail = mail;
		user.male = true;
		user.idAvatar = avatars.keySet().iterator().next();
		users.put(user.id, user);
		return user;
	}

	public Room addRoom(String name, int maxParticipant, String description, User creator, Integer idPlace, Integer idEvent) {
		Room room = new Room();
		room.id = rooms.size() + 1;
		room.name = name;
		room.maxParticipant = maxParticipant;
		room.description = description;
		room.idCreator = creator.id;
		room.idPlace = idPlace;
		room.idEvent = idEvent;
		room.lastActivity = System.currentTimeMillis();
		room.creationDate = date(room.lastActivity);
		rooms.put(room.id, room);
		creator.score += ROOM_POINTS;
		return room;
	}

	public void addMessage(Room room, User author, String content) {
		Message message = new Message();
		message.idUser = author.id;
		message.content = content;
		room.lastActivity = System.currentTimeMillis();
		message.creationDate = date(room.lastActivity);
		room.messages.add(message);
		author.score += MESSAGE_POINTS;
		// the other participants who are not in the room now have one more message to read
		for (int id : room.participants) {
			User other = users.get(id);
			if (id != author.id && !Integer.valueOf(room.id).equals(other.room)) {
				Integer unread = other.unread.get(room.id);
				other.unread.put(room.id, unread == null ? 1 : unread + 1);
			}
		}
	}

	List<Room> openRooms() {
		List<Room> open = new ArrayList<Room>();
		for (Room room : rooms.values()) {
			if (System.currentTimeMillis() - room.lastActivity < ROOM_LIFETIME) {
				open.add(0, room);
			}
		}
		return open;
	}

	Room openRoom(String id) {
		for (Room room : openRooms()) {
			if (String.valueOf(room.id).equals(id)) {
				return room;
			}
		}
		return null;
	}

	User user(String id) {
		for (User user : users.values()) {
			if (String.valueOf(user.id).equals(id)) {
				return user;
			}
		}
		return null;
	}

	public User userByPseudo(String pseudo) {
		for (User user : users.values()) {
			if (user.pseudo.equals(pseudo)) {
				return user;
			}
		}
		return null;
	}

	// another user already has this pseudo or this mail
	boolean taken(String pseudo, String mail, User self) {
		for (User user : users.values()) {
			if (user != self && (user.pseudo.equalsIgnoreCase(pseudo) || user.mail.equalsIgnoreCase(mail))) {
				return true;
			}
		}
		return false;
	}

	static int level(int score) {
		int level = 0;
		while (level + 1 < LEVEL_SCORES.length && score >= LEVEL_SCORES[level + 1]) {
			level++;
		}
		return level;
	}

	static double[] center(double[][] corners) {
		double lat = 0, lng = 0;
		for (double[] corner : corners) {
			lat += corner[0] / corners.length;
			lng += corner[1] / corners.length;
		}
		return new double[] {lat, lng};
	}

	static String date(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
	}

	static JSONObject ok() throws JSONException {
		return new JSONObject().put("error", 0).put("success", 1);
	}

	static JSONObject fail() {
		try {
			return new JSONObject().put("error", 1).put("success", 0);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	static byte[] resource(String name) throws IOException {
		InputStream in = MiddlewareServer.class.getClassLoader().getResourceAsStream(name);
		if (in == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	// Starts the middleware on the port given (18080 by default) and the chat server on port 7000
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
		new MiddlewareServer().start(port);
		new ChatServer().start(ChatServer.PORT);
		System.out.println("middleware on http://127.0.0.1:" + port + "/middleware.php, chat server on 127.0.0.1:" + ChatServer.PORT);
	}
}
