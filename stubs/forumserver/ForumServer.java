/*
 * Stand-in for the forum server, which can't be had here: a small HTTP server on this machine
 * that serves the forum in a data file (forum.json beside this file). It answers
 * GET /config with the forum's config, POST /signin {userName, password} with the member (403 for
 * an unknown name or a wrong password), and POST /signout {userName} with {signedOut}, true when
 * that member was signed in.
 */
package forumserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class ForumServer {

	private static final String DATA_FILE = "stubs/forumserver/forum.json";

	public final Set<String> signedIn = Collections.synchronizedSet(new HashSet<String>());
	private final JSONObject forum;
	private final HttpServer server;

	/** Serves the forum at the loopback port of url. */
	public ForumServer(String url) throws IOException, JSONException {
		forum = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(url).getPort()), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					answer(exchange);
				}
				catch (JSONException e) {
					send(exchange, 400, new JSONObject());
				}
			}
		});
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException, JSONException {
		String path = exchange.getRequestURI().getPath();
		if (path.equals("/config")) {
			send(exchange, 200, forum.getJSONObject("config"));
			return;
		}
		JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String userName = body.optString("userName", null);
		if (path.equals("/signin")) {
			JSONArray members = forum.getJSONArray("members");
			for (int i = 0; i < members.length(); i++) {
				JSONObject member = members.getJSONObject(i);
				if (member.getString("userName").equals(userName) && member.getString("password").equals(body.optString("password"))) {
					signedIn.add(userName);
					JSONObject user = new JSONObject(member.toString());
					user.remove("password");
					send(exchange, 200, user);
					return;
				}
			}
			send(exchange, 403, new JSONObject());
		}
		else if (path.equals("/signout")) {
			send(exchange, 200, new JSONObject().put("signedOut", signedIn.remove(userName)));
		}
		else {
			send(exchange, 404, new JSONObject());
		}
	}

	private static void send(HttpExchange exchange, int code, JSONObject body) throws IOException {
		byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(code, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
