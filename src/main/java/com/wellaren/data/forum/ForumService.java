/*
 * Talks to each module's forum over HTTP with JSON bodies, through one private request helper. A
 * caller first stores credentials with setCredentials, then calls loadForumConfig and loadUser,
 * which fill the ForumSession's forumConfig and user. signOut tells the server to end the sign-in
 * and turns any failure into false. The userName and password fields are shared by every module
 * the service knows.
 */
package com.wellaren.data.forum;

import com.wellaren.util.ErrorLogger;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

/**
 * Talks to the forum server of each module (plain HTTP, JSON) and holds the credentials that it
 * signs in with.
 */
public class ForumService {

	/**
	 * Set by setCredentials; null means no sign-in is attempted.
	 */
	public String userName;
	public String password;
	/**
	 * Keyed by module id; the constructor adds the only entry.
	 */
	private final Map<Long, ForumSession> sessions = new HashMap<Long, ForumSession>();

	public ForumService(long moduleId, String url) {
		sessions.put(moduleId, new ForumSession(moduleId, url));
	}

	/** The session of moduleId, or null for a module the settings don't have. */
	public ForumSession getSession(long moduleId) {
		return sessions.get(moduleId);
	}

	/**
	 * Sends GET <url>/config and swaps a fresh ForumConfig into the session. The swap happens only
	 * after every field is read, so a failed request leaves the old config in place.
	 */
	public void loadForumConfig(long moduleId) throws IOException, JSONException {
		ForumSession session = getSession(moduleId);
		JSONObject config = request(session, "config", null);
		ForumSession.ForumConfig forumConfig = new ForumSession.ForumConfig();
		// A missing key gives null rather than throwing, which callers treat as "not set".
		forumConfig.allowSignUp = config.optString("allowSignUp", null);
		forumConfig.allowPeople = config.optString("allowPeople", null);
		// A missing key reads as false, so an older server turns these features off.
		forumConfig.guestSearch = config.optBoolean("guestSearch");
		forumConfig.privateMessages = config.optBoolean("privateMessages");
		forumConfig.conversations = config.optBoolean("conversations");
		forumConfig.restricted = config.optBoolean("restricted");
		session.forumConfig = forumConfig;
	}

	/**
	 * Only the name is checked, so a name with a null password still counts as having credentials.
	 */
	public boolean hasCredentials() {
		return userName != null;
	}

	public void setCredentials(String userName, String password) {
		this.userName = userName;
		this.password = password;
	}

	/**
	 * Signs in with the credentials and sets the session's user. Without credentials the user
	 * stays null; a refused sign-in throws.
	 */
	public void loadUser(long moduleId) throws IOException, JSONException {
		if (userName == null) {
			return;
		}
		ForumSession session = getSession(moduleId);
		// POSTs {userName, password} to <url>/signin; a 403 from the server surfaces here as an
		// IOException from request.
		JSONObject member = request(session, "signin", new JSONObject().put("userName", userName).put("password", password));
		ForumSession.User user = new ForumSession.User();
		// userName and userId are required and throw JSONException if absent, leaving session.user
		// unchanged.
		user.userName = member.getString("userName");
		user.userId = member.getString("userId");
		user.avatarUrl = member.optString("avatarUrl", null);
		session.user = user;
	}

	/** Ends the sign-in at the server; true when the server confirmed it. */
	public boolean signOut(long moduleId) {
		try {
			// Any failure, including a refused request, a missing "signedOut" key or an unknown
			// module, is logged and returns false.
			return request(getSession(moduleId), "signout", new JSONObject().put("userName", userName)).getBoolean("signedOut");
		}
		catch (Exception e) {
			ErrorLogger.log(e);
			return false;
		}
	}

	/**
	 * Sends one request to session.url + "/" + path and parses the reply body as a JSON object. It
	 * is a GET when body is null and a JSON POST otherwise. Any status other than 200 throws
	 * IOException, naming the path and the code.
	 */
	private JSONObject request(ForumSession session, String path, JSONObject body) throws IOException, JSONException {
		HttpURLConnection connection = (HttpURLConnection) new URL(session.url + "/" + path).openConnection();
		try {
			if (body != null) {
				// setDoOutput switches HttpURLConnection from GET to POST.
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json");
				OutputStream out = connection.getOutputStream();
				out.write(body.toString().getBytes("UTF-8"));
				out.close();
			}
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException(path + " refused by the forum server: " + connection.getResponseCode());
			}
			InputStream in = connection.getInputStream();
			// The "\\A" delimiter matches only at input start, so next() returns the whole body as
			// one token.
			String text = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
			in.close();
			return new JSONObject(text);
		}
		finally {
			// Runs on success and on every exception, so no connection is left open.
			connection.disconnect();
		}
	}
}
