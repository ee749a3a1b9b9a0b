/*
 * Stand-in for the app's back end, which can't be had: the survey panel's web service that
 * RestRequest posts to (every "surveyanalytics.welnebex.<name>" object path), and the two Facebook
 * graph calls the Facebook stand-in makes (friends list, batch wall post) under /graph.
 * Plain JDK HTTP server on 127.0.0.1. It starts from seed.json and keeps its state in memory;
 * every reply is computed from that state and the request. GET /state/<collection> reads a
 * collection back for checking.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {

	private static final String PREFIX = "surveyanalytics.welnebex.";

	private final HttpServer http;
	private final JSONObject db;

	/** An error the app gets as {"error": text}. */
	private static class Fail extends RuntimeException {
		Fail(String text) {
			super(text);
		}
	}

	private StubServer(HttpServer http, JSONObject db) {
		this.http = http;
		this.db = db;
	}

	/** Starts a server on 127.0.0.1; port 0 takes any free port. */
	public static StubServer start(int port) throws IOException {
		JSONObject db;
		try {
			db = new JSONObject(readSeed());
		} catch (JSONException e) {
			throw new IOException("Bad seed.json: " + e.getMessage());
		}
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		StubServer server = new StubServer(http, db);
		http.createContext("/", server::handle);
		http.start();
		return server;
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) throws IOException {
		StubServer server = start(Integer.getInteger("stubserver.port", 8642));
		System.out.println("Stub server running at http://127.0.0.1:" + server.getPort() + " (stop with Ctrl-C)");
	}

	/** seed.json as a class path resource (stubserver/seed.json), else the file beside this source. */
	private static String readSeed() throws IOException {
		InputStream in = StubServer.class.getResourceAsStream("seed.json");
		if (in == null) {
			in = new FileInputStream("stubs/server/stubserver/seed.json");
		}
		try (InputStream seed = in) {
			return new String(seed.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		int status = 200;
		String out;
		try {
			if (path.startsWith("/state/")) {
				JSONArray state = db.optJSONArray(path.substring(7));
				out = (state == null ? new JSONArray() : state).toString();
			} else if (path.startsWith("/graph")) {
				Map<String, String> params = form(ex.getRequestURI().getRawQuery());
				params.putAll(form(body));
				out = graph(path.substring(6), params);
			} else {
				String name = path.substring(1);
				name = name.startsWith(PREFIX) ? name.substring(PREFIX.length()) : name;
				out = call(name, body.trim().length() == 0 ? new JSONObject() : new JSONObject(body)).toString();
			}
		} catch (Fail e) {
			out = error(e.getMessage());
		} catch (JSONException e) {
			out = error("Bad request: " + e.getMessage());
		} catch (RuntimeException e) {
			status = 500;
			out = error("Server error: " + e);
		}
		byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}

	private static String error(String text) {
		try {
			return new JSONObject().put("error", text).toString();
		} catch (JSONException e) {
			return "{}";
		}
	}

	private JSONObject call(String name, JSONObject req) throws JSONException {
		switch (name) {
		case "login":
			return login(req);
		case "register":
			return register(req);
		case "surveys":
			return surveys(req, false);
		case "surveysNear":
			return surveys(req, true);
		case "submit":
			return submit(req, false);
		case "submitPartial":
			return submit(req, true);
		case "getTopics":
			member(req);
			return new JSONObject().put("topics", list("forumTopics"));
		case "postDiaryFeedComment":
			return postDiaryComment(req);
		case "postProfile":
			return postProfile(req);
		case "startUserDefinedLocationSurvey":
			return startLocationSurvey(req);
		case "getLicense":
			return member(req).getJSONObject("license");
		case "getPrimaryPanel":
			return primaryPanel(req);
		case "surveyStarted":
			return surveyStarted(req);
		case "getDiaryFeed":
			return diary(member(req));
		case "postDiaryFeed":
			return postDiary(req);
		case "getDiaryFeedComments":
			member(req);
			return new JSONObject().put("comments", diaryItem(req.getInt("topicID")).getJSONArray("comments"));
		case "inviteFriends":
			return inviteFriends(req);
		case "registerDevice":
			list("devices").put(new JSONObject().put("panelMemberID", member(req).getLong("panelMemberID"))
					.put("deviceRegistrationID", req.getString("deviceRegistrationID")).put("registeredOn", now()));
			return new JSONObject();
		case "submitHyperProfile":
			member(req);
			list("dataCollection").put(without(req).put("receivedOn", now()));
			return new JSONObject();
		case "getLocationAlerts":
			return locationAlerts(member(req).getLong("panelMemberID"));
		default:
			throw new Fail("Unknown method " + name);
		}
	}

	// ---- users

	private JSONObject login(JSONObject req) throws JSONException {
		JSONObject user = find("users", "email", req.optString("email"));
		if (user == null || !user.getString("password").equals(req.optString("password"))) {
			throw new Fail("Invalid email or password.");
		}
		return without(user, "password");
	}

	private JSONObject register(JSONObject req) throws JSONException {
		String email = req.optString("email").trim();
		if (email.length() == 0 || req.optString("password").length() == 0) {
			throw new Fail("Email and password are required.");
		}
		if (find("users", "email", email) != null) {
			throw new Fail("The email " + email + " is already registered.");
		}
		JSONObject user = without(req, "WelneBex-Client-Version");
		user.put("email", email);
		user.put("panelMemberID", nextId(list("users"), "panelMemberID"));
		user.put("license", new JSONObject(db.getJSONObject("newUserLicense").toString()));
		list("users").put(user);
		return without(user, "password");
	}

	/** The user named by the request's panelMemberID. */
	private JSONObject member(JSONObject req) throws JSONException {
		JSONObject user = find("users", "panelMemberID", req.optLong("panelMemberID"));
		if (user == null) {
			throw new Fail("Unknown panel member " + req.optString("panelMemberID"));
		}
		return user;
	}

	/** {"panel": the member's primary panel}, or {} when there is none. */
	private JSONObject primaryPanel(JSONObject req) throws JSONException {
		long member = member(req).getLong("panelMemberID");
		JSONArray panels = list("panels");
		for (int i = 0; i < panels.length(); i++) {
			JSONObject panel = panels.getJSONObject(i);
			JSONArray members = panel.getJSONArray("primaryFor");
			for (int j = 0; j < members.length(); j++) {
				if (members.getLong(j) == member) {
					return new JSONObject().put("panel", without(panel, "primaryFor"));
				}
			}
		}
		return new JSONObject();
	}

	/** Records the friends (names) the member invited. */
	private JSONObject inviteFriends(JSONObject req) throws JSONException {
		long member = member(req).getLong("panelMemberID");
		JSONArray friends = req.getJSONArray("friends");
		for (int i = 0; i < friends.length(); i++) {
			list("invites").put(new JSONObject().put("panelMemberID", member).put("name", friends.getString(i))
					.put("invitedOn", now()));
		}
		return new JSONObject().put("invited", friends.length());
	}

	private JSONObject postProfile(JSONObject req) throws JSONException {
		long member = member(req).getLong("panelMemberID");
		JSONArray responses = req.getJSONArray("responses");
		JSONArray answers = list("profileAnswers");
		for (int i = 0; i < responses.length(); i++) {
			JSONObject r = responses.getJSONObject(i);
			for (int j = answers.length() - 1; j >= 0; j--) {
				JSONObject old = answers.getJSONObject(j);
				if (old.getLong("panelMemberID") == member && old.getLong("profileID") == r.getLong("profileID")) {
					answers.remove(j);
				}
			}
			answers.put(new JSONObject(r.toString()).put("panelMemberID", member));
		}
		return new JSONObject().put("saved", responses.length());
	}

	// ---- surveys

	/**
	 * Open surveys and history for the member. History is what the member has submitted. A survey
	 * with a "near" place is only listed by surveysNear, when the posted position is inside its
	 * radius (metres); a survey with "onLocationAlert" is only listed after its location survey started.
	 */
	private JSONObject surveys(JSONObject req, boolean near) throws JSONException {
		long member = member(req).getLong("panelMemberID");
		JSONArray open = new JSONArray();
		JSONArray history = new JSONArray();
		JSONArray surveys = list("surveys");
		for (int i = 0; i < surveys.length(); i++) {
			JSONObject s = surveys.getJSONObject(i);
			long id = s.getLong("id");
			JSONObject place = s.optJSONObject("near");
			if (submitted(member, id)) {
				history.put(without(s, "near", "onLocationAlert"));
			} else if (s.optBoolean("onLocationAlert") && !locationSurveyStarted(member, id)) {
				continue;
			} else if (near ? place != null && distance(req.getDouble("latitude"), req.getDouble("longitude"),
					place.getDouble("latitude"), place.getDouble("longitude")) <= place.getDouble("radius") : place == null) {
				open.put(without(s, "near", "onLocationAlert"));
			}
		}
		return new JSONObject().put("surveys", open).put("history", history);
	}

	private boolean submitted(long member, long surveyId) throws JSONException {
		JSONArray subs = list("submissions");
		for (int i = 0; i < subs.length(); i++) {
			JSONObject s = subs.getJSONObject(i);
			if (!s.optBoolean("partial") && s.getLong("panelMemberID") == member && s.getLong("surveyID") == surveyId) {
				return true;
			}
		}
		return false;
	}

	private boolean locationSurveyStarted(long member, long surveyId) throws JSONException {
		JSONArray started = list("startedLocationSurveys");
		for (int i = 0; i < started.length(); i++) {
			JSONObject s = started.getJSONObject(i);
			if (s.getLong("panelMemberID") == member && s.getLong("surveyID") == surveyId) {
				return true;
			}
		}
		return false;
	}

	/** Metres between two positions (haversine). */
	private static double distance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** Stores the answers; a final submit moves the survey to the member's history. */
	private JSONObject submit(JSONObject req, boolean partial) throws JSONException {
		long member = member(req).getLong("panelMemberID");
		long surveyId = req.getLong("surveyID");
		if (find("surveys", "id", surveyId) == null) {
			throw new Fail("Unknown survey " + surveyId);
		}
		JSONArray responses = req.getJSONArray("responses");
		JSONObject sub = without(req, "WelneBex-Client-Version");
		sub.put("panelMemberID", member);
		sub.put("partial", partial);
		sub.put("receivedOn", now());
		list("submissions").put(sub);
		return new JSONObject().put("surveyID", surveyId).put("responses", responses.length());
	}

	private JSONObject surveyStarted(JSONObject req) throws JSONException {
		long member = member(req).getLong("panelMemberID");
		long surveyId = req.getLong("surveyID");
		if (find("surveys", "id", surveyId) == null) {
			throw new Fail("Unknown survey " + surveyId);
		}
		list("startedSurveys").put(new JSONObject().put("panelMemberID", member).put("surveyID", surveyId)
				.put("invitationID", req.optLong("invitationID")).put("startedOn", now()));
		return new JSONObject();
	}

	/** {"items": the member's location alerts}; a place's radius is in feet. */
	private JSONObject locationAlerts(long member) throws JSONException {
		JSONArray alerts = list("locationAlerts");
		JSONArray out = new JSONArray();
		for (int i = 0; i < alerts.length(); i++) {
			if (alerts.getJSONObject(i).getLong("panelMemberID") == member) {
				out.put(without(alerts.getJSONObject(i), "panelMemberID"));
			}
		}
		return new JSONObject().put("items", out);
	}

	/** Starts a member's location survey for one of the member's location alerts. */
	private JSONObject startLocationSurvey(JSONObject req) throws JSONException {
		long member = member(req).getLong("panelMemberID");
		JSONArray alerts = list("locationAlerts");
		for (int i = 0; i < alerts.length(); i++) {
			JSONObject a = alerts.getJSONObject(i);
			if (a.getLong("panelMemberID") == member && a.getJSONObject("place").getLong("id") == req.optLong("placeID")
					&& a.getLong("locationSurveyID") == req.optLong("locationSurveyID")) {
				list("startedLocationSurveys").put(new JSONObject().put("panelMemberID", member)
						.put("placeID", req.getLong("placeID")).put("locationSurveyID", req.getLong("locationSurveyID"))
						.put("surveyID", a.getLong("surveyID")).put("startedOn", now()));
				return new JSONObject().put("surveyID", a.getLong("surveyID"));
			}
		}
		throw new Fail("No location survey " + req.optLong("locationSurveyID") + " at place " + req.optLong("placeID"));
	}

	// ---- diary

	private JSONObject diaryItem(int id) throws JSONException {
		JSONObject item = find("diaryItems", "id", id);
		if (item == null) {
			throw new Fail("Unknown diary item " + id);
		}
		return item;
	}

	/** {"items": the member's diary, newest first, each with its comment count}. */
	private JSONObject diary(JSONObject user) throws JSONException {
		JSONArray items = list("diaryItems");
		JSONArray out = new JSONArray();
		for (int i = items.length() - 1; i >= 0; i--) {
			JSONObject item = items.getJSONObject(i);
			if (item.getLong("panelMemberID") == user.getLong("panelMemberID")) {
				out.put(without(item, "panelMemberID", "comments").put("commentCount", item.getJSONArray("comments").length()));
			}
		}
		return new JSONObject().put("items", out);
	}

	/** Adds a note to the member's diary and answers with the whole diary. */
	private JSONObject postDiary(JSONObject req) throws JSONException {
		JSONObject user = member(req);
		String text = req.optString("text").trim();
		if (text.length() == 0) {
			throw new Fail("The note is empty.");
		}
		String now = now();
		list("diaryItems").put(new JSONObject().put("id", nextId(list("diaryItems"), "id"))
				.put("panelMemberID", user.getLong("panelMemberID")).put("author", name(user)).put("text", text)
				.put("creationDate", now).put("timePosted", now.substring(0, 16)).put("comments", new JSONArray()));
		return diary(user);
	}

	/** Adds a comment to a diary item and answers with all its comments. */
	private JSONObject postDiaryComment(JSONObject req) throws JSONException {
		JSONObject user = member(req);
		JSONObject item = diaryItem(req.getInt("topicID"));
		JSONArray comments = item.getJSONArray("comments");
		int id = 0;
		JSONArray items = list("diaryItems");
		for (int i = 0; i < items.length(); i++) {
			id = Math.max(id, (int) nextId(items.getJSONObject(i).getJSONArray("comments"), "id"));
		}
		comments.put(new JSONObject().put("id", id).put("text", req.getString("text"))
				.put("sourceID", user.getLong("panelMemberID")).put("sourceName", name(user))
				.put("creationDate", now()));
		return new JSONObject().put("comments", comments);
	}

	// ---- Facebook graph stand-in

	/** GET me/friends (the friends list) and POST "" with a batch of wall posts. */
	private String graph(String path, Map<String, String> params) throws JSONException {
		String token = params.get("access_token");
		// Any non-empty token is accepted; the Graph API checks the token and rejects unknown or
		// expired ones.
		if (token == null || token.length() == 0) {
			return new JSONObject().put("error", new JSONObject().put("type", "OAuthException")
					.put("message", "An active access token must be used")).toString();
		}
		JSONArray friends = list("friends");
		if (path.equals("/me/friends")) {
			return new JSONObject().put("data", friends).toString();
		}
		if ((path.equals("") || path.equals("/")) && params.containsKey("batch")) {
			JSONArray batch = new JSONArray(params.get("batch"));
			JSONArray out = new JSONArray();
			for (int i = 0; i < batch.length(); i++) {
				JSONObject r = batch.getJSONObject(i);
				String friendId = r.optString("relative_url").split("/")[0];
				JSONObject friend = find("friends", "id", friendId);
				if (!"POST".equals(r.optString("method")) || friend == null) {
					out.put(new JSONObject().put("code", 404).put("body", error("No friend " + friendId)));
					continue;
				}
				JSONArray posts = list("wallPosts");
				String postId = friendId + "_" + (posts.length() + 1);
				posts.put(new JSONObject().put("id", postId).put("to", friendId).put("name", friend.getString("name"))
						.put("body", r.optString("body")));
				// Each batch reply has only code and body, while Graph API batch replies also
				// carry a headers list.
				out.put(new JSONObject().put("code", 200).put("body", new JSONObject().put("id", postId).toString()));
			}
			return out.toString();
		}
		return new JSONObject().put("error", new JSONObject().put("type", "GraphMethodException")
				.put("message", "Unsupported graph call " + path)).toString();
	}

	/** The fields of a query string or url-encoded form body. */
	private static Map<String, String> form(String query) {
		Map<String, String> fields = new HashMap<String, String>();
		if (query != null && query.length() > 0) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return fields;
	}

	// ---- state helpers

	/** A collection of the state, created empty on first use. */
	private JSONArray list(String name) {
		JSONArray array = db.optJSONArray(name);
		if (array == null) {
			array = new JSONArray();
			try {
				db.put(name, array);
			} catch (JSONException e) {
				throw new Fail(e.getMessage());
			}
		}
		return array;
	}

	/** The first element of a collection whose key has the given value (compared as text). */
	private JSONObject find(String collection, String key, Object value) throws JSONException {
		JSONArray array = list(collection);
		for (int i = 0; i < array.length(); i++) {
			JSONObject o = array.getJSONObject(i);
			if (o.has(key) && o.getString(key).equalsIgnoreCase(String.valueOf(value))) {
				return o;
			}
		}
		return null;
	}

	private static long nextId(JSONArray array, String key) throws JSONException {
		long max = 0;
		for (int i = 0; i < array.length(); i++) {
			max = Math.max(max, array.getJSONObject(i).optLong(key));
		}
		return max + 1;
	}

	/** A copy of o without the given keys. */
	private static JSONObject without(JSONObject o, String... keys) throws JSONException {
		JSONObject copy = new JSONObject(o.toString());
		for (String key : keys) {
			copy.remove(key);
		}
		return copy;
	}

	private static String name(JSONObject user) {
		return (user.optString("firstName") + " " + user.optString("lastName")).trim();
	}

	/** The date format the app's DiaryComment parses: one digit of the second's fraction. */
	private static String now() {
		long millis = System.currentTimeMillis();
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis)) + "." + millis % 1000 / 100;
	}
}
